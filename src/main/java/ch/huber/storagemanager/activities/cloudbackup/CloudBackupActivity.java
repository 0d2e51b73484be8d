/*
 * Shows the chosen cloud backup service and the times of the last download and upload, and starts
 * a download or upload through CloudBackup when the matching button is pressed. Views are looked
 * up once in onCreate. The shown values are read from Settings again in onResume, so a new
 * timestamp written after a backup run appears when the screen comes back to the front. The
 * options menu opens the list of stored backups.
 */
package ch.huber.storagemanager.activities.cloudbackup;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.cloudbackup.CloudBackup;
import ch.huber.storagemanager.cloudbackup.CloudBackupService;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.settings.Settings;

public class CloudBackupActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView cloudBackupService;
    private TextView lastDownload;
    private TextView lastUpload;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_backup);

        // refViews has to run before initToolbar, because setSupportActionBar uses the toolbar
        // field that refViews assigns.
        refViews();
        initToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshing here rather than in onCreate means the labels are re-read every time the
        // screen is shown, including after returning from a backup run.
        updateLastDownloadUpload();
    }

    private void refViews() {
        toolbar = findViewById(R.id.cloud_backup_toolbar);
        cloudBackupService = findViewById(R.id.cloud_backup_service_value);
        lastDownload = findViewById(R.id.cloud_backup_last_download_value);
        lastUpload = findViewById(R.id.cloud_backup_last_upload_value);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    /**
     * The View argument is not used; only the action number handed to CloudBackup selects the
     * download.
     */
    public void downloadClicked(View v) {
        // action 2: download
        CloudBackup.launchCloudBackupActivity(this, 2);
    }

    public void uploadClicked(View v) {
        // action 1: upload
        CloudBackup.launchCloudBackupActivity(this, 1);
    }

    private void updateLastDownloadUpload() {
        cloudBackupService.setText(CloudBackupService.getTextOfCloudBackupService(this, Settings.getCloudBackupService(this)));

        // A stored timestamp of 0 or less counts as never done, so the TextView keeps its layout
        // text instead of showing a formatted date.
        if (Settings.getCloudBackupLastDownload(this) > 0)
            lastDownload.setText(DateTimeFormatHelper.getDateTimeLong(Settings.getCloudBackupLastDownload(this)));

        if (Settings.getCloudBackupLastUpload(this) > 0)
            lastUpload.setText(DateTimeFormatHelper.getDateTimeLong(Settings.getCloudBackupLastUpload(this)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_cloud_backup, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.cloud_backup_optionsmenu_backups) {
            launchCloudBackupBackupsListActivity();
        }

        // Returns true for every item, so any item, matched or not, is reported as handled.
        return true;
    }

    private void launchCloudBackupBackupsListActivity() {
        Intent i = new Intent(this, CloudBackupBackupsListActivity.class);
        startActivity(i);
    }
}
