/*
 * Makes a backup on a daily schedule and copies it into the backup folder chosen in the settings.
 * Scheduling, cancelling and status checks all go through the job library by TAG, and that same
 * TAG is what a JobCreator matches to build this job. Each run checks the settings first, then
 * builds the backup file, writes it into a new document, stores the run time and shows a
 * notification.
 */
package ch.huber.storagemanager.jobs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.MainActivity;
import ch.huber.storagemanager.helper.backup.Backup;
import ch.huber.storagemanager.helper.documents.DocumentsHelper;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.settings.Settings;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.exception.ZipException;

/**
 * Backup Job
 */
public class BackupJob extends Job {

    /**
     * Displayed LogFile-Tag
     */
    public static final String TAG = "BackupJob";

    /**
     * What is the job doing
     * @param params The job parameter
     * @return  Result what happened
     */
    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        // An empty path means no folder was chosen, so the run stops before any file is created.
        if(Settings.getBackupPath(getContext()).isEmpty()){
            Log.e("!!BACKUP LAGERMANAGER!!", getContext().getString(R.string.empty_path) + getContext().getString(R.string.please_define_a_path_in_the_app_settings));
            return Result.FAILURE;
        }

        // The job can still be scheduled while auto backup is switched off; such runs end here
        // without a backup.
        if(!Settings.isAutoBackup(getContext())){
            Log.e("!!BACKUP LAGERMANAGER!!", "AutoBackup disabled.");
            return Result.FAILURE;
        }

        try {
            // The stored path is a URI string that DocumentsHelper uses as the parent folder for
            // the new document.
            Uri backupDirectory = Uri.parse(Settings.getBackupPath(getContext()));
            File backup = Backup.createBackupFile(getContext());
            String uniqueFileName = Backup.getUniqueFileName();

            // The local backup file must exist before this point, because alterDocument copies its
            // content into the document just created under the unique name.
            DocumentFile documentFileBackup = DocumentsHelper.createDocument(getContext(), backupDirectory, uniqueFileName);
            DocumentsHelper.alterDocument(getContext(), documentFileBackup.getUri(), backup);

            Log.e("!!BACKUP LAGERMANAGER!!",  getContext().getString(R.string.backup_saved_value, uniqueFileName));
            // Only reached when the copy succeeded, so the stored timestamp marks the last backup
            // that worked.
            Settings.setAutoBackupTimestamp(getContext(), System.currentTimeMillis());

            showNotification();
        } catch (ZipException e) {
            // On a zip or IO error only a log line is written, with no timestamp and no
            // notification.
            Log.e("!!BACKUP LAGERMANAGER!!", getContext().getString(R.string.backup_error_backup_cannot_exported) + " (" + e.getMessage() + ")");
        } catch (IOException e) {
            Log.e("!!BACKUP LAGERMANAGER!!", getContext().getString(R.string.backup_error_backup_cannot_exported) + " ( " + e.getMessage() + ")");
        }

        // Reached after success and after a caught exception alike, so the scheduler sees SUCCESS
        // in both cases.
        return Result.SUCCESS;
    }

    /**
     * Schedule the job
     * @return the Job ID
     */
    public static int scheduleJob(){
        Log.e("!!BACKUP LAGERMANAGER!!", "Job started!");
        JobRequest jobRequest;
        // setUpdateCurrent(true) replaces a pending request with the same tag, so calling this
        // again keeps one daily request instead of adding another.
        jobRequest = new JobRequest.Builder(TAG)
                .setPeriodic(TimeUnit.DAYS.toMillis(1)) // 24h
                .setUpdateCurrent(true)
                .build();
        return jobRequest.schedule();
    }

    /**
     * Cancel the job
     */
    public static void cancelJob(){
        Log.e("!!BACKUP LAGERMANAGER!!", "Job stopped!");
        JobManager.instance().cancelAllForTag(TAG);
    }

    /**
     * Is the job running
     * @return True - is running, False - not running
     */
    public static boolean isJobRunning(){
        // True while at least one request with this tag is scheduled, whether or not a run is in
        // progress.
        return JobManager.instance().getAllJobRequestsForTag(TAG).size() > 0;
    }

    /**
     * Show a notification after the job
     */
    private void showNotification(){
        // Switch to the activity MainActivity
        Intent contentIntent = new Intent(getContext(), MainActivity.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels are required from Android 8.0 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("jobNotification", "Job Notification", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Job Notification");
            // Creating a channel that already exists with this id does nothing, so calling this on
            // every run is harmless.
            nm.createNotificationChannel(channel);
        }

        PendingIntent contentPendingIntent = PendingIntent.getActivity(getContext(), 0, contentIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(getContext(), "jobNotification")
                .setSmallIcon(R.drawable.backup_notification)
                .setContentTitle(getContext().getString(R.string.backup))
                .setContentText(getContext().getString(R.string.completed) + ": " + DateTimeFormatHelper.getDateTimeLong(System.currentTimeMillis()))
                .setContentIntent(contentPendingIntent)
                .setAutoCancel(true)
                .build();
        // The fixed id 0 makes each new backup notification replace the previous one.
        nm.notify(0, notification);
    }
}
