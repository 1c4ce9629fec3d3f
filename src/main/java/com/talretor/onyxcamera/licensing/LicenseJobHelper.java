/*
 * Starts a LicenseJob only after NetworkUtil reports Internet access. When offline, it logs the
 * exception and returns without creating a job.
 */
package com.talretor.onyxcamera.licensing;

import android.app.job.JobParameters;
import android.content.Context;

import com.talretor.onyxcamera.util.NetworkUtil;

import timber.log.Timber;

public class LicenseJobHelper {

    /**
     * jobParameters and onJobFinished may be null; they are passed to LicenseJob unchanged.
     */
    public void startLicenseJob(Context context, JobParameters jobParameters, LicenseJob.OnJobFinished onJobFinished) {
        checkInternetAccess(context, jobParameters, onJobFinished);
    }

    private void checkInternetAccess(final Context context,
                                     final JobParameters jobParameters,
                                     final LicenseJob.OnJobFinished onJobFinished) {

        NetworkUtil networkUtil = new NetworkUtil();
        networkUtil.isInternetAvailable(new NetworkUtil.InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internetIsAvailable, Exception e) {
                if (internetIsAvailable) {
                    LicenseJob licenseJob = new LicenseJob(context, jobParameters, onJobFinished);
                    licenseJob.syncLicenseInfo();
                    // Runs after syncLicenseInfo returns, which can be before the sync result
                    // arrives, or after it when there is no usage to report.
                    Timber.d("Good! Connected to Internet");
                } else {
                    Timber.e(e,"Not connected to the Internet");
                }
            }
        });
    }

}
