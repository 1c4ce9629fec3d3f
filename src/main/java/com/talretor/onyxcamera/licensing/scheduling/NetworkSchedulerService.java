/*
 * Runs the license job when the system scheduler starts this service, then reports the job
 * finished with a reschedule request. A stop from the system is not rescheduled, and plain start
 * commands are not restarted.
 */
package com.talretor.onyxcamera.licensing.scheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.talretor.onyxcamera.licensing.LicenseJob;
import com.talretor.onyxcamera.licensing.LicenseJobHelper;

public class NetworkSchedulerService extends JobService implements LicenseJob.OnJobFinished {

    @Override
    public boolean onStartJob(JobParameters params) {
        LicenseJobHelper licenseJobHelper = new LicenseJobHelper();
        licenseJobHelper.startLicenseJob(getApplicationContext(), params, this);
        onJobFinished(params);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onJobFinished(JobParameters params) {

        // Passing true asks the scheduler to reschedule, so each finished run queues another.
        jobFinished(params, true);
    }


}
