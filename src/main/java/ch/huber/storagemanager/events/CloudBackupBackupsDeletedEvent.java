/*
 * Marker event with no payload, posted by Event.fireCloudBackupBackupsDeletedEvent; subscribers
 * react to its type alone.
 */
package ch.huber.storagemanager.events;

public class CloudBackupBackupsDeletedEvent {
    public CloudBackupBackupsDeletedEvent() {}
}
