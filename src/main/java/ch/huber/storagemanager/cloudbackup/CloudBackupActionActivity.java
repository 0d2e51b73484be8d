/*
 * Runs one cloud backup action and then closes. onCreate reads the action code and the optional
 * backup name from the intent, picks the service from Settings and opens a store named after it,
 * then starts a background task. The task fires STARTED, calls runAction, which dispatches to one
 * method per code, and catches any exception. Back on the UI thread it fires FINISHED with either
 * the error or the result text, shows a toast when there is text, and finishes unless a version
 * mismatch has left a dialog open. Logins live in Settings, one entry per service.
 */
package ch.huber.storagemanager.cloudbackup;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.cloudbackup.stub.LocalCloudStore;
import ch.huber.storagemanager.events.CloudBackupStateEvent;
import ch.huber.storagemanager.events.Event;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.backup.Backup;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.settings.Settings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Carries out one cloud backup action, started by CloudBackup.launchCloudBackupActivity, for the
 * service chosen in the settings, and finishes. It has no layout. The progress goes out as
 * CloudBackupStateEvents, the result is shown as a toast.
 */
public class CloudBackupActionActivity extends AppCompatActivity {
    /**
     * 0 when the intent has no action extra; runAction then returns null, so only STARTED and a
     * FINISHED event with null text go out and the activity finishes.
     */
    private int action;
    /**
     * Null means "newest"; download overwrites it with the name it picks.
     */
    private String name;
    private CloudBackupService cloudBackupService;
    private LocalCloudStore cloudStore;
    /**
     * Set when the downloaded backup needs a newer app version. The dialog shown then finishes
     * this activity itself.
     */
    private boolean differentVersions = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every field runAction reads is set here, before the task starts.
        action = getIntent().getIntExtra(CloudBackup.EXTRA_ACTION, 0);
        name = getIntent().getStringExtra(CloudBackup.EXTRA_NAME);
        cloudBackupService = Settings.getCloudBackupService(this);
        // Locale.ENGLISH makes the lower-casing independent of the device language, so DROPBOX
        // always gives "dropbox".
        cloudStore = new LocalCloudStore(this, cloudBackupService.name().toLowerCase(Locale.ENGLISH));

        new CloudBackupThread().execute();
    }

    /**
     * Runs the action. Returns the text of the result, or null when there is nothing to show.
     */
    private String runAction() throws Exception {
        switch (action) {
            case 1:
                return upload();
            case 2:
                return download();
            case 3:
                return signIn();
            case 4:
                return signOut();
            case 5:
                return listBackups();
            case 6:
                return deleteBackups();
            default:
                return null;
        }
    }

    private String upload() throws Exception {
        // Checked before the backup file is built, so nothing is created or uploaded without a
        // stored login.
        checkLogin();
        File backupFile = Backup.createBackupFile(this);
        // The backup is named by its timestamp, which the backups list shows as a date.
        cloudStore.upload(backupFile, new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(Calendar.getInstance().getTime()));
        // Reached only when upload returned without throwing, so a failed upload leaves the last
        // upload time unchanged.
        Settings.setCloudBackupLastUpload(this, System.currentTimeMillis());
        return getString(R.string.export_successful);
    }

    /**
     * Without a name the newest backup is restored.
     */
    private String download() throws Exception {
        checkLogin();
        if (name == null) {
            List<String> names = cloudStore.list();
            if (names.isEmpty()) {
                throw new Exception(getString(R.string.no_file_found));
            }
            // The last name in the list is taken as the backup to restore.
            name = names.get(names.size() - 1);
        }
        File backupFile = new File(FileHandler.getExternalFilesDir(this), Backup.ZIP_FILE_NAME);
        cloudStore.download(name, backupFile);
        // A false result sets differentVersions and returns null, so the activity stays open for
        // the dialog, no success toast is shown, and the last download time is not stored.
        if (!Backup.putBackupFile(this, backupFile)) {
            differentVersions = true;
            Backup.showAppDownloadDialog(this);
            return null;
        }
        Settings.setCloudBackupLastDownload(this, System.currentTimeMillis());
        return getString(R.string.import_was_successful);
    }

    private String signIn() {
        String login = cloudStore.signIn();
        // The returned login is stored for the chosen service and shown, as in "<service>:
        // <login>".
        setLogin(login);
        return CloudBackupService.getTextOfCloudBackupService(this, cloudBackupService) + ": " + login;
    }

    private String signOut() {
        // Clearing the login makes every later checkLogin throw until the next sign in.
        setLogin(null);
        return CloudBackupService.getTextOfCloudBackupService(this, cloudBackupService) + ": " + getString(R.string.disabled);
    }

    private String listBackups() throws Exception {
        checkLogin();
        List<CloudBackupModel> backups = new ArrayList<>();
        for (String backupName : cloudStore.list()) {
            backups.add(new CloudBackupModel(backupName));
        }
        // The list goes out as an event; null means no toast.
        Event.fireCloudBackupBackupsEvent(backups);
        return null;
    }

    private String deleteBackups() throws Exception {
        checkLogin();
        for (String backupName : cloudStore.list()) {
            // Deletes one backup at a time; an exception stops the loop with the rest still
            // stored, and the deleted event is not fired.
            cloudStore.delete(backupName);
        }
        Event.fireCloudBackupBackupsDeletedEvent();
        return null;
    }

    /**
     * The cloud actions need a stored login for the chosen service.
     */
    private void checkLogin() throws Exception {
        if (getLogin() == null) {
            // This message ends up in the error toast as "<error>: <service>: <permission
            // denied>".
            throw new Exception(CloudBackupService.getTextOfCloudBackupService(this, cloudBackupService) + ": " + getString(R.string.permission_denied));
        }
    }

    private String getLogin() {
        // UNDEFINED falls to null, so with no service chosen every action that calls checkLogin
        // fails.
        switch (cloudBackupService) {
            case DROPBOX:
                return Settings.getDropboxLogin(this);
            case GOOGLEDRIVE:
                return Settings.getGoogledriveLogin(this);
            case ONEDRIVE:
                return Settings.getOneDriveLogin(this);
            case BOX:
                return Settings.getBoxLogin(this);
            default:
                return null;
        }
    }

    private void setLogin(String login) {
        // UNDEFINED matches no case, so nothing is stored, but signIn and signOut still return
        // their text.
        switch (cloudBackupService) {
            case DROPBOX:
                Settings.setDropboxLogin(this, login);
                break;
            case GOOGLEDRIVE:
                Settings.setGoogledriveLogin(this, login);
                break;
            case ONEDRIVE:
                Settings.setOneDriveLogin(this, login);
                break;
            case BOX:
                Settings.setBoxLogin(this, login);
                break;
        }
    }



    /**
     * Runs the action on a background thread and finishes the activity afterwards
     */
    private class CloudBackupThread extends AsyncTask<Void, Void, String> {
        /**
         * Written on the background thread and read in onPostExecute, which runs on the UI thread
         * after doInBackground has returned.
         */
        private Exception exception = null;

        @Override
        protected String doInBackground(Void... params) {
            // Fired from the background thread, carrying the service's display name.
            Event.fireCloudBackupStateEvent(CloudBackupStateEvent.CloudBackupState.STARTED, CloudBackupService.getTextOfCloudBackupService(CloudBackupActionActivity.this, cloudBackupService));
            try {
                return runAction();
            } catch (Exception e) {
                e.printStackTrace();
                // The message is kept for onPostExecute; null tells it there is no result text.
                exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(String text) {
            super.onPostExecute(text);
            if (exception != null) {
                String error = getString(R.string.error) + ": " + exception.getMessage();
                Event.fireCloudBackupStateEvent(CloudBackupStateEvent.CloudBackupState.FINISHED, error);
                ToastHelper.showToastError(CloudBackupActionActivity.this, error);
            } else {
                Event.fireCloudBackupStateEvent(CloudBackupStateEvent.CloudBackupState.FINISHED, text);
                // List, delete, an unknown code and a version mismatch all give null text:
                // FINISHED still fires, but no toast is shown.
                if (text != null) ToastHelper.showToastSuccess(CloudBackupActionActivity.this, text);
            }
            // When differentVersions is set the dialog's activity must stay alive, so it is left
            // open.
            if (!differentVersions) finish();
        }
    }
}
