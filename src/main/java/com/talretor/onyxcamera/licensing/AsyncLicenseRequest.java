/*
 * Checks a license key against a remote licensing service and reports the result through one
 * LicenseValidationCallback. Both public entry points build a URL from the remote-config base (or
 * the built-in default) plus an encoded query of key, device ID and usage count. They then start a
 * new thread that checks connectivity through NetworkUtil and, when online, runs JSONAsyncTask.
 * The task reads data.license_status and data.cycle.interval from the response and stores the
 * status and the next sync time in LicenseSharedPrefs before calling the callback. The context
 * field is set by each entry point and read later from the network code and the task.
 */
package com.talretor.onyxcamera.licensing;

import android.content.Context;
import android.os.AsyncTask;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.config.remoteconfig.RemoteConfigHelper;
import com.talretor.onyxcamera.licensing.util.GenerateUDID;
import com.talretor.onyxcamera.licensing.util.LicenseStatus;
import com.talretor.onyxcamera.licensing.util.LicenseUtil;
import com.talretor.onyxcamera.util.NetworkUtil;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class AsyncLicenseRequest {

    /**
     * Default base used when remote config gives no URL; it ends in "?" so the encoded query can
     * be appended directly.
     */
    private final static String LICENSE_VALIDATION_URL = "https://licensing.vendor.example/api/v1/validate?";
    /**
     * Receives the result from the task, from the offline branch, and from the zero-usage shortcut
     * in incrementLicenseUsage.
     */
    private LicenseValidationCallback licenseValidationCallback;
    /**
     * Holds the context from whichever entry point ran last; the offline message and the task's
     * preference writes use it later on other threads.
     */
    private Context context;

    public AsyncLicenseRequest(LicenseValidationCallback licenseValidationCallback) {
        this.licenseValidationCallback = licenseValidationCallback;
    }

    /**
     * Sends a usage count of zero, so this call only checks the key and reports no usage.
     */
    public void doLicenseValidation(Context c, String licenseKey) {
        context = c;
        // Until the server answers VALID the key counts as invalid, so a check that fails leaves
        // it to be checked again at the next setup.
        new LicenseSharedPrefs().setLastLicenseStatusResult(c, "false");
        runAsyncTaskOnNewThread(getUrl(c, licenseKey, 0));
    }

    /**
     * Reports the usage counted since the last sync: a stored "3" sends a count of 3, while "0" or
     * an empty value makes no network call.
     */
    public void incrementLicenseUsage(Context c, String licenseKey) {
        context = c;
        String count = new LicenseSharedPrefs().getCurrentUsageCount(c);
        // An empty stored count is treated as zero.
        int currentUsageCount = (StringUtils.isNotEmpty(count) ?
                        Integer.valueOf(count) : 0);

        // Only contact the licensing service when there is usage to report;
        // otherwise report success right away
        if (currentUsageCount > 0) {
            runAsyncTaskOnNewThread(getUrl(c, licenseKey, currentUsageCount));
        } else {
            // This call is synchronous, so the callback runs on the caller's thread before this
            // method returns.
            licenseValidationCallback.onLicenseValidated(true, null);
        }
    }

    private String getUrl(Context c, String licenseKey, int currentUsageCount) {
        String licensingUrl = RemoteConfigHelper.getLicensingUrl(c);
        if (licensingUrl == null) {
            licensingUrl = LICENSE_VALIDATION_URL;
        }
        String encodedQuery = LicenseUtil.encodeLicenseQuery(licenseKey, GenerateUDID.getID(c),
                currentUsageCount, "false");
        // Plain concatenation, so a remote-config URL must carry its own separator, as the
        // default's trailing "?" does.
        return licensingUrl + encodedQuery;
    }

    /**
     * Returns at once; the connectivity check and the task launch happen on the new thread.
     */
    private void runAsyncTaskOnNewThread(final String urlString) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                checkInternetAccess(urlString);
            }
        });
        thread.start();
    }

    private void checkInternetAccess(final String urlString) {
        NetworkUtil networkUtil = new NetworkUtil();

        networkUtil.isInternetAvailable(new NetworkUtil.InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internetIsAvailable, Exception e) {
                if (internetIsAvailable) {
                    try {
                        // If execute throws, the exception is caught below and reported as an
                        // invalid result with the exception's message.
                        new JSONAsyncTask().execute(urlString);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        licenseValidationCallback.onLicenseValidated(false, ex.getMessage());
                    }
                } else {
                    // When offline, the result is reported as invalid with a localized message,
                    // using the context stored by the entry point.
                    licenseValidationCallback.onLicenseValidated(false, context.getString(R.string.internet_not_available_for_licensing));
                }
            }
        });
    }

    /**
     * An inner class, so it can read the enclosing request's context and callback.
     */
    public class JSONAsyncTask extends AsyncTask<String, Void, Boolean> {

        public static final int READ_TIMEOUT = 5000;
        public static final int CONNECTION_TIMEOUT = 5000;
        final String DATA = "data";
        final String LICENSE_STATUS = "license_status";
        /**
         * Set only when an IOException or JSONException is caught, so it stays null after a
         * non-successful HTTP status, which returns false with no message.
         */
        private String errorMessage = null;

        @Override
        protected Boolean doInBackground(String... params) {

            // Starts false, so every path that does not reach a VALID status returns false.
            boolean licenseStatusIsValid = false;

            String urlString = params[0]; // URL to call

            OkHttpClient client = new OkHttpClient();

            try {
                Request request = new Request.Builder()
                        .url(urlString)
                        .build();

                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    // Reads the whole body as UTF-8, then closes it.
                    String jsonResponseString = response.body().source().readUtf8();
                    response.body().close();
                    // Parse the jsonResponseString into JSONObject
                    if (jsonResponseString != null) {

                        JSONObject responseJSONObject = new JSONObject(jsonResponseString);
                        // getJSONObject and getString throw JSONException when a key is missing;
                        // the exception is caught below.
                        JSONObject dataJSONObject = responseJSONObject.getJSONObject(DATA);
                        String licenseStatus = dataJSONObject.getString(LICENSE_STATUS);

                        LicenseSharedPrefs licenseSharedPrefs = new LicenseSharedPrefs();

                        if (LicenseStatus.VALID.toString().equalsIgnoreCase(licenseStatus)) {

                            // Store the license status result in the preferences
                            licenseStatusIsValid = true;
                            licenseSharedPrefs.setLastLicenseStatusResult(context, "true");
                        } else {
                            // Only a "VALID" status counts as a valid license
                            licenseStatusIsValid = false;
                            licenseSharedPrefs.setLastLicenseStatusResult(context, "false");
                            Timber.e("License not VALID " + dataJSONObject.toString());
                        }

                        // The status is stored before cycle is parsed, so a missing cycle or
                        // interval still returns the parsed status, together with a JSONException
                        // message.
                        JSONObject cycleJSONObject = dataJSONObject.getJSONObject("cycle");
                        int intervalTime = cycleJSONObject.getInt("interval");

                        // Set the new interval sync time value for the next sync attempt
                        int nextUpdateTime = (int) (System.currentTimeMillis() / 1000L + intervalTime);
                        licenseSharedPrefs.setNextSyncTime(context, nextUpdateTime);
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                errorMessage = "IOException while doing JSONAsyncTask";
            } catch (JSONException e) {
                e.printStackTrace();
                errorMessage = "JSONException while doing JSONAsyncTask";
            }

            return licenseStatusIsValid;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The callback is checked for null here only.
            if (licenseValidationCallback != null) {
                licenseValidationCallback.onLicenseValidated(result, errorMessage);
            }
        }
    }

    public interface LicenseValidationCallback {
        void onLicenseValidated(boolean licenseStatusIsValid, String errorMessage);
    }

}
