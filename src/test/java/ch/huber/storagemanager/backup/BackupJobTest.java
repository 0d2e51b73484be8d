/*
 * Drives the automatic backup job under Robolectric without a real scheduler. The settings
 * screen's checkbox schedules or cancels the job, and runTheJob then executes the pending request
 * as the platform would. Results are checked on disk in the documents folder, in the stored
 * timestamp and in the notification count. The second test shows that a missing path or auto
 * backup turned off makes the run fail and leaves no file and no timestamp.
 */
package ch.huber.storagemanager.backup;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import androidx.preference.CheckBoxPreference;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.settings.SettingsActivity;
import ch.huber.storagemanager.activities.settings.SettingsFragment;
import ch.huber.storagemanager.jobs.BackupJob;
import ch.huber.storagemanager.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackupJobTest extends BackupTestCase {

    @Test
    public void scheduledFromTheSettingsTheJobWritesABackupIntoTheBackupPath() {
        // The tree points at files/documents/backups, the folder listed after the run.
        Uri tree = documentsTree("backups");
        Settings.setBackupPath(context, tree.toString());
        addTwoProductsAndACustomer();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        CheckBoxPreference autoBackup = ((SettingsFragment) settings.get().getSupportFragmentManager().findFragmentById(R.id.settings_fragment)).findPreference("auto_backup");

        // The first click turns auto backup on and, as the next assertion checks, schedules the
        // job.
        autoBackup.performClick();
        assertTrue(BackupJob.isJobRunning());
        assertEquals(Job.Result.SUCCESS, runTheJob());

        String[] files = new File(context.getFilesDir(), "documents/backups").list();
        assertEquals(1, files.length);
        // Exactly one file, named backup, then fourteen digits, then .zip.
        assertTrue(files[0].matches("backup\\d{14}\\.zip"));
        assertTrue(Settings.getAutoBackupTimestamp(context) > 0);
        assertEquals(1, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // A second click turns auto backup off and cancels the job.
        autoBackup.performClick();
        assertFalse(BackupJob.isJobRunning());
    }

    @Test
    public void withAnEmptyPathOrAutoBackupOffTheJobFails() {
        // No backup path has been set in this test, so this run sees an empty path.
        Settings.setAutoBackup(context, true);
        BackupJob.scheduleJob();
        assertEquals(Job.Result.FAILURE, runTheJob());

        Settings.setBackupPath(context, documentsTree("backups").toString());
        Settings.setAutoBackup(context, false);
        // The same request is scheduled again because one periodic run has already been used up.
        BackupJob.scheduleJob(); // a periodic job runs once a period: this is the next one
        assertEquals(Job.Result.FAILURE, runTheJob());

        // Neither failed run created a file or recorded a backup time.
        assertEquals(0, new File(context.getFilesDir(), "documents/backups").list().length);
        assertEquals(0, Settings.getAutoBackupTimestamp(context));
    }

    /** Runs the scheduled backup as android-job's platform services do when it is due. */
    private Job.Result runTheJob() {
        // Takes the first request tagged for the backup job, so one must already be scheduled.
        JobRequest scheduled = JobManager.instance().getAllJobRequestsForTag(BackupJob.TAG).iterator().next();
        JobProxy.Common common = new JobProxy.Common(context, new JobCat("BackupJobTest"), scheduled.getJobId());
        // Runs the job on the test thread and returns its Result directly, with no wait for a
        // platform scheduler.
        return common.executeJobRequest(common.getPendingRequest(true, true), null);
    }
}
