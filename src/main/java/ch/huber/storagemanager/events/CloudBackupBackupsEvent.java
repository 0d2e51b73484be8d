/*
 * Carries a list of cloud backup models through the event bus. The list reference is stored and
 * returned exactly as passed, with no copy.
 */
package ch.huber.storagemanager.events;

import ch.huber.storagemanager.cloudbackup.CloudBackupModel;

import java.util.List;

public class CloudBackupBackupsEvent {
    private List<CloudBackupModel> backups;

    public CloudBackupBackupsEvent(List<CloudBackupModel> backups) {
        this.backups = backups;
    };

    public List<CloudBackupModel> getBackups () {
        return this.backups;
    }
}
