package ch.huber.storagemanager.cloudbackup;

import android.content.Context;

/**
 * The cloud services a backup can go to. The int value is what Settings stores.
 */
public enum CloudBackupService {
    UNDEFINED(0), DROPBOX(1), GOOGLEDRIVE(2), ONEDRIVE(3), BOX(4);

    private int value;

    CloudBackupService(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Reverse lookup from the stored int. Unknown values map to UNDEFINED.
     */
    public static CloudBackupService getCloudBackupService(int value) {
        for (CloudBackupService s : CloudBackupService.values()) {
            if (s.value == value) {
                return s;
            }
        }
        return UNDEFINED;
    }

    /**
     * The display name of a service. UNDEFINED gives an empty text.
     */
    public static String getTextOfCloudBackupService(Context context, CloudBackupService cloudBackupService) {
        switch (cloudBackupService) {
            case DROPBOX:
                return "Dropbox";
            case GOOGLEDRIVE:
                return "Google Drive";
            case ONEDRIVE:
                return "OneDrive";
            case BOX:
                return "Box";
            default:
                return "";
        }
    }
}
