/*
 * Lists the backups held in the cloud and lets the user restore one of them or delete all of them.
 * onCreate registers with EventBus and then requests the list through CloudBackup. The answer
 * arrives as a CloudBackupBackupsEvent on the main thread and replaces the contents of the list
 * behind the adapter. Tapping an entry asks for confirmation and then requests that named backup.
 * The delete menu entry asks for confirmation and requests deletion, after which a
 * CloudBackupBackupsDeletedEvent empties the list. The registration is removed in onDestroy.
 */
package ch.huber.storagemanager.activities.cloudbackup;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.adapters.CloudBackupBackupsArrayAdapter;
import ch.huber.storagemanager.cloudbackup.CloudBackup;
import ch.huber.storagemanager.cloudbackup.CloudBackupModel;
import ch.huber.storagemanager.events.CloudBackupBackupsDeletedEvent;
import ch.huber.storagemanager.events.CloudBackupBackupsEvent;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;

import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CloudBackupBackupsListActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private ListView listView;
    private TextView emptyList;
    /**
     * The adapter is built on this same list instance, so the list is changed in place and never
     * reassigned. The click listener's get(position) reads exactly the entries the ListView shows.
     */
    private List<CloudBackupModel> backups = new ArrayList<>();
    private CloudBackupBackupsArrayAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_backup_backups_list);

        refViews();
        initToolbar();
        initList();
        initAdapter();
        setListeners();

        // Registration comes before getCloudBackupBackups, so an event posted in reply to that
        // request can already reach onEvent.
        EventBus.getDefault().register(this);

        getCloudBackupBackups();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    private void refViews() {
        toolbar = findViewById(R.id.cloud_backup_backups_list_toolbar);
        listView = findViewById(R.id.cloud_backup_backups_list);
        emptyList = findViewById(R.id.cloud_backup_backups_list_empty);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    private void initList() {
        // The empty view is visible whenever backups is empty, which includes the time before the
        // first list event arrives.
        listView.setEmptyView(emptyList);
    }

    private void initAdapter() {
        adapter = new CloudBackupBackupsArrayAdapter(this, backups);
        listView.setAdapter(adapter);
    }

    private void setListeners() {
        listView.setOnItemClickListener(new ItemClickedListener());
    }

    /**
     * The parameter shadows the field, hence the this prefix. Clearing and refilling the adapter's
     * own list keeps it in sync, whereas assigning a new list to the field would leave the adapter
     * showing the old entries.
     */
    private void refreshAdapter(List<CloudBackupModel> backups) {
        this.backups.clear();
        this.backups.addAll(backups);
        adapter.notifyDataSetChanged();
    }

    private void getCloudBackupBackups() {
        // action 5: list backups
        CloudBackup.launchCloudBackupActivity(this, 5);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_cloud_backup_backups_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.cloud_backup_backups_list_optionsmenu_delete) {
            delete();
        }

        return true;
    }

    /**
     * Asks before restoring. Yes passes the backup's name as a third argument, so CloudBackup gets
     * that specific backup rather than only an action. No merely closes the dialog.
     */
    private void restore(CloudBackupModel cloudBackupModel) {
        final LovelyStandardDialog dialog = new LovelyStandardDialog(this);
        dialog.setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_restore_white)
                .setTitle(R.string.restore)
                .setMessage(getMessage(cloudBackupModel.getName()))
                .setPositiveButton(R.string.yes, v -> {
                    // action 2: download the selected backup
                    CloudBackup.launchCloudBackupActivity(this, 2, cloudBackupModel.getName());
                })
                .setNegativeButton(R.string.no, v -> {
                    dialog.dismiss();
                });
        dialog.show();
    }

    private String getMessage(String backupName) {
        // Backup names are parsed with the pattern yyyyMMddHHmmss, so a fourteen-digit name
        // becomes milliseconds and is shown through getDateTimeLong. The fixed locale keeps the
        // parsing independent of the device language.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

        try {
            backupName = DateTimeFormatHelper.getDateTimeLong(dateFormat.parse(backupName).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return getString(R.string.do_you_want_to_import_the_backup_from, backupName);
    }

    private void delete() {
        final LovelyStandardDialog dialog = new LovelyStandardDialog(this);
        dialog.setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_delete_white)
                .setTitle(R.string.delete)
                .setMessage(getString(R.string.delete_all_backup_files) + "?")
                .setPositiveButton(R.string.yes, v -> {
                    // action 6: delete all backups
                    CloudBackup.launchCloudBackupActivity(this, 6);
                })
                .setNegativeButton(R.string.no, v -> {
                    dialog.dismiss();
                });
        dialog.show();
    }



    /**
     * Class
     */
    private class ItemClickedListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Position indexes the same list the adapter displays, so it picks the tapped backup
            // directly.
            CloudBackupModel cloudBackupModel = backups.get(position);
            restore(cloudBackupModel);

        }
    }


    /**
     * Events
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CloudBackupBackupsEvent event) {
        // ThreadMode.MAIN delivers this on the UI thread, which lets refreshAdapter touch the
        // adapter and ListView without switching threads.
        List<CloudBackupModel> backups = event.getBackups();
        refreshAdapter(backups);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CloudBackupBackupsDeletedEvent event) {
        // The list is emptied locally without asking for a new listing, so the display relies on
        // this event meaning that all backups are gone.
        refreshAdapter(new ArrayList<>());
    }
}
