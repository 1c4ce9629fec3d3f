/*
 * Runs one license sync for a scheduled job. It asks AsyncLicenseRequest to report the stored
 * usage count for the stored key and acts as that request's callback. When the result arrives it
 * logs success and, if an OnJobFinished was given, hands the JobParameters back so the caller can
 * end the job.
 */
package com.talretor.onyxcamera.licensing;

import android.app.job.JobParameters;
import android.content.Context;

import timber.log.Timber;

public class LicenseJob implements AsyncLicenseRequest.LicenseValidationCallback {

    private Context context;
    private JobParameters jobParameters;
    private OnJobFinished onJobFinished;
    private LicenseSharedPrefs licenseSharedPrefs;

    public LicenseJob(Context context, JobParameters jobParameters, OnJobFinished onJobFinished) {
        this.context = context;
        this.jobParameters = jobParameters;
        this.onJobFinished = onJobFinished;
        this.licenseSharedPrefs = new LicenseSharedPrefs();
    }

    public void syncLicenseInfo() {
        AsyncLicenseRequest asyncLicenseRequest = new AsyncLicenseRequest(this);
        // The stored key and usage count are read from LicenseSharedPrefs at the moment of the
        // call.
        asyncLicenseRequest.incrementLicenseUsage(context, licenseSharedPrefs.getLicenseKey(context));
    }

    @Override
    public void onLicenseValidated(boolean licenseStatusIsValid, String errorMessage) {

        if (licenseStatusIsValid) {
            Timber.d("License info successfully synced.");
        }

        // Runs for valid and invalid results alike; onJobFinished can be null, as when
        // NetworkChangeReceiver starts the job.
        if (onJobFinished != null) {
            onJobFinished.onJobFinished(jobParameters);
        }
    }

    public interface OnJobFinished {
        void onJobFinished(JobParameters jobParameters);
    }

}
