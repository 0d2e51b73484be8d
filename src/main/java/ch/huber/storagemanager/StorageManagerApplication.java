package ch.huber.storagemanager;

import android.app.Application;

import ch.huber.storagemanager.jobs.ScheduledJobCreator;

import com.evernote.android.job.JobManager;

/**
 * Registers the creator of the scheduled jobs (the daily backup) with android-job.
 */
public class StorageManagerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        JobManager.create(this).addJobCreator(new ScheduledJobCreator());
    }
}
