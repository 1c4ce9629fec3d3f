/*
 * On each broadcast it receives, checks for Internet access and, when online, starts a license job
 * through LicenseJobHelper with no JobParameters and no finish callback. When offline, it only
 * logs the exception.
 */
package com.talretor.onyxcamera.licensing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talretor.onyxcamera.util.NetworkUtil;

import timber.log.Timber;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        checkInternetAccess(context);
    }

    private void checkInternetAccess(final Context context) {
        NetworkUtil networkUtil = new NetworkUtil();
        networkUtil.isInternetAvailable(new NetworkUtil.InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean isInternetAvailable, Exception e) {
                if (isInternetAvailable) {
                    LicenseJobHelper licenseJobHelper = new LicenseJobHelper();
                    // Passing nulls is allowed, because LicenseJob checks onJobFinished for null
                    // before calling it; LicenseJobHelper checks connectivity a second time.
                    licenseJobHelper.startLicenseJob(context, null, null);
                } else {
                    Timber.e(e, "Internet not available for license job.");
                }
            }
        });
    }
}
