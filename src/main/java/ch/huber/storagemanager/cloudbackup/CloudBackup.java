package ch.huber.storagemanager.cloudbackup;

import android.content.Context;
import android.content.Intent;

/**
 * Starts CloudBackupActionActivity, which carries out one cloud backup action for the service
 * chosen in the settings and finishes.
 * Actions: 1 upload, 2 download (the newest backup, or the one named), 3 sign in, 4 sign out,
 * 5 list the backups, 6 delete all backups.
 */
public class CloudBackup {
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_NAME = "name";

    public static void launchCloudBackupActivity(Context context, int action) {
        launchCloudBackupActivity(context, action, null);
    }

    public static void launchCloudBackupActivity(Context context, int action, String name) {
        Intent i = new Intent(context, CloudBackupActionActivity.class);
        i.putExtra(EXTRA_ACTION, action);
        i.putExtra(EXTRA_NAME, name);
        context.startActivity(i);
    }
}
