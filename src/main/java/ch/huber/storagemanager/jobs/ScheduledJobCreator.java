package ch.huber.storagemanager.jobs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

/**
 * Create a scheduled job
 */
public class ScheduledJobCreator implements JobCreator {

    /**
     * Create the scheduled job
     * @param tag   The tag of the job to create
     * @return  The created job
     */
    @Nullable
    @Override
    public Job create(@NonNull String tag) {
        // Only BackupJob.TAG yields a job. Any other tag returns null, so nothing runs for it.
        switch(tag){
            case BackupJob.TAG:
                return new BackupJob();
                default: return null;
        }
    }
}
