package ch.huber.storagemanager.cloudbackup;

/**
 * One backup in the cloud. The name is its yyyyMMddHHmmss timestamp.
 */
public class CloudBackupModel {
    private String name;

    public CloudBackupModel(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
