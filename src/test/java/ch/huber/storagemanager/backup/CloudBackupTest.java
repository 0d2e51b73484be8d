/*
 * Drives the cloud backup screens end to end: signing in and out from the settings screen,
 * uploading, listing the uploaded backups, importing one, deleting them all, and downloading at
 * startup. Each of these user actions starts a separate CloudBackupActionActivity. The run helper
 * takes that started intent, builds the action activity from it and passes the main looper until
 * the activity finishes. Results are read from toasts, screen labels, the data string of
 * BackupTestCase, the stored settings and the backup files under the app's files directory in
 * cloud/dropbox. A started intent must be taken with getNextStartedActivity before run is called.
 * Screens are paused and resumed so that they read again the settings an action changed.
 */
package ch.huber.storagemanager.backup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import org.apache.commons.io.FileUtils;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.MainActivity;
import ch.huber.storagemanager.activities.cloudbackup.CloudBackupActivity;
import ch.huber.storagemanager.activities.cloudbackup.CloudBackupBackupsListActivity;
import ch.huber.storagemanager.activities.settings.SettingsActivity;
import ch.huber.storagemanager.activities.settings.SettingsFragment;
import ch.huber.storagemanager.cloudbackup.CloudBackupActionActivity;
import ch.huber.storagemanager.helper.backup.Backup;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CloudBackupTest extends BackupTestCase {

    /**
     * A full round trip: two uploads of different data, a restore of the older upload, a delete of
     * all backups, then sign-out.
     */
    @Test
    public void signInUploadTwiceListRestoreTheFirstDeleteSignOut() throws Exception {
        addTwoProductsAndACustomer();
        settings("cloud_backup_login");
        // The toast shows the login read back from the settings, so the sign-in action has stored
        // one.
        assertEquals("Dropbox: " + Settings.getDropboxLogin(context), ShadowToast.getTextOfLatestToast());

        ActivityController<CloudBackupActivity> cloud = Robolectric.buildActivity(CloudBackupActivity.class).setup();
        assertEquals("Dropbox", text(cloud.get(), R.id.cloud_backup_service_value));
        upload(cloud);
        // Both uploads would otherwise fall into the same second and get the same name, and the
        // list below would hold one entry instead of two.
        Thread.sleep(1100); // the backups are named by their second
        changeTheData();
        upload(cloud);
        // The upload helper resumed the screen, so the label shows a time instead of the "-"
        // placeholder.
        assertNotEquals("-", text(cloud.get(), R.id.cloud_backup_last_upload_value));

        shadowOf(cloud.get()).clickMenuItem(R.id.cloud_backup_optionsmenu_backups);
        // The list screen is built from the intent that the menu click started, so it receives
        // whatever extras the cloud screen put in.
        CloudBackupBackupsListActivity list = Robolectric.buildActivity(CloudBackupBackupsListActivity.class, shadowOf(cloud.get()).getNextStartedActivity()).setup().get();
        // Opening the list starts an action that fetches the backups; it has to finish before the
        // adapter is counted.
        run(shadowOf(list).getNextStartedActivity());
        ListView backups = list.findViewById(R.id.cloud_backup_backups_list);
        assertEquals(2, backups.getAdapter().getCount());

        // Position 0 holds the upload taken before changeTheData, as the data check after the
        // import shows.
        backups.performItemClick(null, 0, 0);
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("Do you want to import the backup from"));
        yes();
        run(shadowOf(list).getNextStartedActivity());
        assertEquals("Import was successful", ShadowToast.getTextOfLatestToast());
        // The deleted product is back and the customer has its first name again, which is the
        // state of the first upload.
        assertEquals("Nail, Screw, Muster AG", dataNow());
        // Pausing and resuming makes the cloud screen read the last download time again.
        cloud.pause().resume();
        assertNotEquals("-", text(cloud.get(), R.id.cloud_backup_last_download_value));

        // Deleting asks for confirmation, and confirming starts one more action that clears the
        // list.
        shadowOf(list).clickMenuItem(R.id.cloud_backup_backups_list_optionsmenu_delete);
        yes();
        run(shadowOf(list).getNextStartedActivity());
        assertEquals(0, backups.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.cloud_backup_backups_list_empty).getVisibility());
        // An empty listing shows that every backup file is gone; if the folder itself were
        // missing, list() would return null and this line would throw.
        assertEquals(0, new File(context.getFilesDir(), "cloud/dropbox").list().length);

        settings("cloud_backup_logout");
        assertEquals("Dropbox: Disabled", ShadowToast.getTextOfLatestToast());
        assertNull(Settings.getDropboxLogin(context));
    }

    /**
     * Two backups are placed straight into the cloud folder under timestamp names, and the later
     * name holds the changed data. The startup download has to pick that later one.
     */
    @Test
    public void downloadAtStartRestoresTheNewestBackup() throws Exception {
        // Storing a login directly skips the sign-in through the settings screen.
        Settings.setDropboxLogin(context, "me@dropbox");
        File cloud = new File(context.getFilesDir(), "cloud/dropbox");
        addTwoProductsAndACustomer();
        // createBackupFile writes out the current database; the copy under a timestamp name then
        // counts as an uploaded backup.
        FileUtils.copyFile(Backup.createBackupFile(context), new File(cloud, "20260101080000"));
        changeTheData();
        FileUtils.copyFile(Backup.createBackupFile(context), new File(cloud, "20260102080000"));
        // Removing one product makes the local data differ from both backups, so any restore
        // becomes visible.
        DBProduct.delete(context, DBProduct.query(context, null, null, null).get(0));
        Settings.setCloudBackupDownloadAtStartup(context, true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With download at startup switched on, opening the main screen starts the action
        // activity.
        run(shadowOf(main).getNextStartedActivity());

        // The result equals the data of the later-named backup, not the earlier one.
        assertEquals("Screw, Other Ltd", dataNow());
        assertTrue(Settings.getCloudBackupLastDownload(context) > 0);
    }

    /**
     * With no login stored, Upload, Download and the list screen each end in a permission error
     * toast and leave no trace behind.
     */
    @Test
    public void withoutSignInTheCloudActionsFail() throws Exception {
        CloudBackupActivity cloud = Robolectric.buildActivity(CloudBackupActivity.class).setup().get();
        for (String clicked : new String[]{"Upload", "Download"}) {
            // The same screen is reused for both buttons; each click starts a fresh action that is
            // run to its end.
            button(cloud.getWindow().getDecorView(), clicked).performClick();
            run(shadowOf(cloud).getNextStartedActivity());
            assertEquals("Error: Dropbox: Permission denied", ShadowToast.getTextOfLatestToast());
        }
        CloudBackupBackupsListActivity list = Robolectric.buildActivity(CloudBackupBackupsListActivity.class).setup().get();
        run(shadowOf(list).getNextStartedActivity());
        assertEquals("Error: Dropbox: Permission denied", ShadowToast.getTextOfLatestToast());

        // Zero means no upload or download was ever recorded.
        assertEquals(0, Settings.getCloudBackupLastUpload(context));
        assertEquals(0, Settings.getCloudBackupLastDownload(context));
        // The failed actions never create the cloud folder.
        assertFalse(new File(context.getFilesDir(), "cloud").exists());
        assertEquals(View.VISIBLE, list.findViewById(R.id.cloud_backup_backups_list_empty).getVisibility());
    }

    /** Clicks a preference of the settings screen and runs the cloud backup action it starts. */
    private void settings(String key) throws Exception {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Idling lets the preference fragment attach before it is looked up by id.
        shadowOf(Looper.getMainLooper()).idle();
        ((SettingsFragment) settings.get().getSupportFragmentManager().findFragmentById(R.id.settings_fragment)).findPreference(key).performClick();
        settings.pause().stop(); // the action's screen comes in front
        // The preference click started the action, and run takes its intent.
        run(shadowOf(settings.get()).getNextStartedActivity());
    }

    /**
     * Clicks Upload, runs the action, expects the success toast, and resumes the screen so its
     * labels show the new state.
     */
    private void upload(ActivityController<CloudBackupActivity> cloud) throws Exception {
        button(cloud.get().getWindow().getDecorView(), "Upload").performClick();
        run(shadowOf(cloud.get()).getNextStartedActivity());
        assertEquals("Export successful", ShadowToast.getTextOfLatestToast());
        cloud.pause().resume();
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the caller can then take the started intent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the started cloud backup action until it finishes. */
    private static void run(Intent action) throws Exception {
        // Fails at once if the last screen started anything other than the action activity.
        assertEquals(CloudBackupActionActivity.class.getName(), action.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(CloudBackupActionActivity.class, action).setup().get();
        // waitFor tries up to 1000 times with 10 ms pauses, about ten seconds, before the test
        // fails.
        waitFor(activity::isFinishing);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Button button(View view, String text) {
        // Searches the views depth first for a Button whose text equals the given one;
        // contentEquals compares it as a CharSequence.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = button(((ViewGroup) view).getChildAt(i), text);
                if (button != null) return button;
            }
        }
        // Null when no button matches, so a caller's performClick would then throw.
        return null;
    }
}
