/*
 * Job service whose start cancels the scheduled job AppUpdates.JOB and returns false, telling the
 * scheduler no work continues. On stop or destroy, it sets the cancelled flag and interrupts the
 * worker thread when those fields are set.
 */
package com.evnovio.app;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;

import java.util.concurrent.atomic.AtomicBoolean;

public final class UpdateJobService extends JobService {
    private Thread worker;
    private AtomicBoolean cancelled;

    @Override public boolean onStartJob(JobParameters params) {
        getSystemService(JobScheduler.class).cancel(AppUpdates.JOB);
        return false;
    }

    @Override public boolean onStopJob(JobParameters params) {
        if (cancelled != null) cancelled.set(true);
        if (worker != null) worker.interrupt();
        return false;
    }

    @Override public void onDestroy() {
        if (cancelled != null) cancelled.set(true);
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }
}
