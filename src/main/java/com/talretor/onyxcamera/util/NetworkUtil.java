/*
 * Checks for internet access on a new background thread by resolving a host name, and reports the
 * result through the stored callback on that same background thread. The callback is kept in a
 * shared field, so a second call before the first lookup finishes sends both results to the newer
 * callback.
 */
package com.talretor.onyxcamera.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import timber.log.Timber;

public class NetworkUtil {

    private InternetAvailableCallback internetAvailableCallback;

    public interface InternetAvailableCallback {
        void onInternetAvailable(boolean isAvailable, Exception exception);
    }

    public void isInternetAvailable(InternetAvailableCallback internetAvailableCallback) {
        this.internetAvailableCallback = internetAvailableCallback;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                checkInternetConnectivity();
            }
        });
        thread.start();
    }

    private void checkInternetConnectivity() {
        try {
            InetAddress ipAddr = InetAddress.getByName("google.com");
            if (!ipAddr.equals("")) {
                internetAvailableCallback.onInternetAvailable(true, null);
            }
        } catch (UnknownHostException exception) {
            Timber.e(exception, "Internet not available.");
            internetAvailableCallback.onInternetAvailable(false, exception);
        }
    }

}
