/*
 * Sends a bitmap to a remote liveness service and hands the returned confidence to a callback.
 * doLivenessCheck stores the image in a shared field, then a new thread resolves the service URL
 * from remote config and launches the inner task. The task's background step posts the image as
 * PNG and parses the reply. The confidence sits in a field between the background step and
 * onPostExecute, which reports it, or -1.0 on any failure. Because the bitmap is held in one
 * field, a second check started before the first task compresses it replaces the image the first
 * one sends.
 */
package com.talretor.onyxcamera.liveness;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.talretor.onyxcamera.config.remoteconfig.RemoteConfigHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class AsyncLivenessRequest {

    /**
     * Used when remote config yields no liveness URL.
     */
    private final static String LIVENESS_URL = "https://liveness-api.example/testing/predict";

    private Bitmap bitmap;

    /**
     * Written by the background step and read by onPostExecute. It keeps its last value across
     * checks, so only the boolean result decides whether it is reported.
     */
    double livenessConfidence = 0.0;
    private LivenessCallback livenessCallback;

    public AsyncLivenessRequest(LivenessCallback livenessCallback) {
        this.livenessCallback = livenessCallback;
    }

    /**
     * Perform the liveness check for this image and notify the callback
     * when result is fetched.
     *
     * @param context context used to look up the liveness URL
     * @param offerToCheckLiveness image to check
     */
    public void doLivenessCheck(Context context, Bitmap offerToCheckLiveness) {
        this.bitmap = offerToCheckLiveness;
        runAsyncTaskOnNewThread(context);
    }

    private void runAsyncTaskOnNewThread(Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String livenessUrl = RemoteConfigHelper.getLivenessUrl(context);
                if (livenessUrl == null) {
                    // Default
                    livenessUrl = LIVENESS_URL;
                }
                try {
                    // If launching the task throws, the callback receives -1.0 from this worker
                    // thread rather than from onPostExecute.
                    new JSONAsyncTask().execute(livenessUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                    livenessCallback.onLivenessResult(-1.0);
                }
            }
        });
        thread.start();
    }

    /**
     * Do post request for checking liveness.
     */
    public class JSONAsyncTask extends AsyncTask<String, Void, Boolean> {

        public final MediaType PNG = MediaType.get("image/png; charset=utf-8");

        final String LIVENESS = "liveness";

        // Connection timeout in milliseconds
        public static final int CONNECTION_TIMEOUT = 5000;

        // Read timeout in milliseconds
        public static final int READ_TIMEOUT = 5000;

        @Override
        protected Boolean doInBackground(String... urls) {
            boolean result = false;

            // Only the first URL passed to execute is used.
            String livenessQueryUrl = urls[0];
            OkHttpClient client = new OkHttpClient();

            // Compression happens in the background, reading the bitmap field set by
            // doLivenessCheck.
            byte[] postBody = convertBitmapToByteArray();

            try {
                RequestBody body = RequestBody.create(PNG, postBody);
                Request r = new Request.Builder().url(livenessQueryUrl).post(body).build();
                Response response = client.newCall(r).execute();


                // A non-success status leaves result false, so the callback gets -1.0.
                if (response.isSuccessful()) {
                    String jsonData = response.body().source().readUtf8();
                    response.body().close();
                    if (jsonData != null) {
                        JSONObject jObject  = new JSONObject(jsonData);
                        // The reply must be a JSON object with a numeric liveness field; a missing
                        // or non-numeric field raises JSONException and the result stays false.
                        livenessConfidence = jObject.getDouble(LIVENESS);
                        result = true;
                    }
                } else {
                    response.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
                Timber.e("IOException while doing JSONAsyncTask");
            } catch (JSONException e) {
                e.printStackTrace();
                Timber.e("JSONException while doing JSONAsyncTask");
            }

            return result;
        }

        /**
         * Convert the bitmap to byte array.
         *
         * @return byte array
         */
        private byte[] convertBitmapToByteArray() {
            ByteArrayOutputStream stream=new ByteArrayOutputStream();
            // Quality 100 is passed, but PNG is lossless, so the value does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG,100,stream);
            return stream.toByteArray();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (livenessCallback != null) {
                // A request that failed reports -1.0, which the callback takes as a failure.
                livenessCallback.onLivenessResult(result ? livenessConfidence : -1.0);
            }
        }
    }


    public interface LivenessCallback {
        void onLivenessResult(double confidence);
    }
}
