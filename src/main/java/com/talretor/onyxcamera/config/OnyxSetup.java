/*
 * Runs the checks that must pass before a configured Onyx reports itself ready, and reports the
 * outcome through two callbacks. doOnyxSetup runs an AsyncTask whose background step starts a
 * license job, starts the camera permission check, checks the license key format and then the
 * license status, and on Lollipop or later adds a headless fragment that schedules a licensing
 * check. The permission and license checks finish later, through headless fragments or a network
 * probe, and each one then calls areAllChecksDone. That method signals success at most once, after
 * both checks have finished and the license is valid.
 */
package com.talretor.onyxcamera.config;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.config.remoteconfig.RemoteConfigClient;
import com.talretor.onyxcamera.licensing.LicenseJobHelper;
import com.talretor.onyxcamera.licensing.LicenseSharedPrefs;
import com.talretor.onyxcamera.licensing.LicenseStatusFragment;
import com.talretor.onyxcamera.licensing.scheduling.NetworkConnectivityFragment;
import com.talretor.onyxcamera.licensing.util.LicenseUtil;
import com.talretor.onyxcamera.ui.util.RequestCameraPermissionUtil;
import com.talretor.onyxcamera.util.NetworkUtil;

import timber.log.Timber;

public class OnyxSetup {

    /**
     * This field is static, so each new OnyxSetup overwrites it, and errors from any task still
     * running go to the callback of the most recently built instance.
     */
    private static OnyxSetupErrorCallback onyxSetupErrorCallback;
    /**
     * areAllChecksDone does not read this flag; only onRemoteConfigRequested sets it.
     */
    private volatile boolean remoteConfigIsRequested = false;
    private volatile boolean permissionIsRequested = false;
    /**
     * This flag is static and is only ever set to true here, so once any task has reported a
     * license status it stays true for later instances in the same process.
     */
    private volatile static boolean licenseStatusIsRequested = false;
    private OnyxSetupCallback onyxSetupCallback;
    private OnyxConfiguration onyxConfig;
    private Activity activity;
    private Fragment permissionsFragment;
    private Fragment licenseStatusFragment;
    private Fragment networkConnectivityFragment;

    OnyxSetup(OnyxConfiguration onyxConfig, OnyxSetupCallback onyxSetupCallback,
              OnyxSetupErrorCallback onyxSetupErrorCallback) {
        this.activity = onyxConfig.getConfigActivity();
        this.onyxConfig = onyxConfig;
        this.onyxSetupCallback = onyxSetupCallback;
        OnyxSetup.onyxSetupErrorCallback = onyxSetupErrorCallback;
    }

    void doOnyxSetup() {

        OnyxAsyncSetupTask onyxAsyncSetupTask = new OnyxAsyncSetupTask();

        try {
            // get() blocks the caller until doInBackground returns. That happens once the checks
            // have been started, not once they have finished, because their results arrive later
            // through callbacks. Any exception thrown by execute() or get() is reported as
            // ONYX_CONFIGURATION_FAILURE.
            onyxAsyncSetupTask.execute().get();
        } catch (Exception e) {
            e.printStackTrace();
            Timber.e(e.getMessage());
            onyxSetupErrorCallback.onOnyxError(OnyxConfiguration.ErrorCallback.Error.ONYX_CONFIGURATION_FAILURE,
                    e.getMessage(), e);
        }
    }

    private class OnyxAsyncSetupTask extends AsyncTask<Object, Object, Void> implements RemoteConfigClient.RemoteConfigCallback,
            PermissionsFragment.PermissionsCallback, LicenseStatusFragment.LicenseStatusCallback,
            NetworkConnectivityFragment.NetworkConnectivityCallback, Parcelable {

        /**
         * Set in doInBackground so that the anonymous internet-check callback, where this refers
         * to the callback itself, can pass the task to LicenseStatusFragment.
         */
        private OnyxAsyncSetupTask onyxAsyncSetupTask;
        private boolean licenseStatusIsValid;
        private boolean setupIsDone;

        public OnyxAsyncSetupTask(){}

        @Override
        protected Void doInBackground(Object... voids) {

            LicenseJobHelper licenseJobHelper = new LicenseJobHelper();
            licenseJobHelper.startLicenseJob(activity, null, null);

            onyxAsyncSetupTask = this;

            // permissionIsRequested is per instance and starts false, so every new setup runs the
            // permission check.
            if (!permissionIsRequested)
                doPermissionsCheck();

            // Make sure the license key is in the right format
            if (!LicenseUtil.isLicenseFormatCorrect(onyxConfig.getLicenseKey())) {
                // A malformed key skips license validation. licenseStatusIsValid then stays false,
                // so areAllChecksDone never reports success for this task.
                onyxSetupErrorCallback.onOnyxError(OnyxConfiguration.ErrorCallback.Error.LICENSING_FAILURE,
                        activity.getString(R.string.license_key_malformed), null);
            } else {
                doLicenseStatusValidation();
            }

            // The licensing check is scheduled whether or not the key or license check passed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scheduleLicensingCheck();
            }

            return null;
        }

        private void scheduleLicensingCheck() {
            networkConnectivityFragment = NetworkConnectivityFragment.newInstance(this);
            activity.getFragmentManager().beginTransaction().add(networkConnectivityFragment,
                    "NetworkConnectivityFragment").commitAllowingStateLoss();
        }

        @Override
        public void onNetworkConnectivityJobScheduled() {
            activity.getFragmentManager().beginTransaction().remove(networkConnectivityFragment).commitAllowingStateLoss();
        }

        private void doRemoteConfigCheck() {
            new RemoteConfigClient(onyxConfig.getConfigActivity().getApplicationContext(),
                    onyxConfig, onyxSetupErrorCallback, this);
        }

        @Override
        public void onRemoteConfigRequested() {
            remoteConfigIsRequested = true;
            areAllChecksDone();
        }

        private void doPermissionsCheck() {
            // adds in permissions fragment
            // if Marshmallow and permissions aren't granted,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !new RequestCameraPermissionUtil().areCameraPermissionsGranted(activity)) {
                permissionsFragment = PermissionsFragment.newInstance(this);
                activity.getFragmentManager().beginTransaction().add(permissionsFragment, "PermissionsFragment").commit();
            } else {
                onPermissionsRequested();
            }
        }

        @Override
        public void onPermissionsRequested() {
            // This is set however the permission request ended, since the callback carries no
            // result. The flag means the check finished, not that access was granted.
            permissionIsRequested = true;
            if (permissionsFragment != null)
                activity.getFragmentManager().beginTransaction().remove(permissionsFragment).commit();
            areAllChecksDone();
        }

        private void doLicenseStatusValidation() {
            checkLicenseStatus();
        }

        private void checkLicenseStatus() {
            final LicenseSharedPrefs licenseSharedPrefs = new LicenseSharedPrefs();

            // If the license key is unchanged and the last response wasn't invalid,
            // send callback for valid license key
            if (!licenseSharedPrefs.lastResponseStatusWasInvalid(activity) &&
                    onyxConfig.getLicenseKey().equalsIgnoreCase(licenseSharedPrefs.getLicenseKey(activity))) {
                // Fast path with no network: if the stored key matches and the last response was
                // not invalid, the license counts as valid. The match ignores case, so a
                // configured "ABC-1" matches a stored "abc-1".
                onLicenseStatusRequested(true, "");
            } else {
                // Otherwise check the license status via LicenseStatusFragment if internet is available
                checkInternetAccess(licenseSharedPrefs);
            }
        }

        private void checkInternetAccess(final LicenseSharedPrefs licenseSharedPrefs) {
            // The result comes back through a callback, so the rest of this method runs after
            // doInBackground may already have returned.
            new NetworkUtil().isInternetAvailable(new NetworkUtil.InternetAvailableCallback() {
                @Override
                public void onInternetAvailable(boolean isAvailable, Exception e) {
                    if (isAvailable) {
                        // Start the LicenseStatusFragment to verify the license status
                        licenseStatusFragment = LicenseStatusFragment.newInstance(onyxAsyncSetupTask);
                        // The key is stored before its status is known, so a later
                        // checkLicenseStatus compares against this key.
                        licenseSharedPrefs.setLicenseKey(activity, onyxConfig.getLicenseKey());
                        activity.getFragmentManager().beginTransaction().add(licenseStatusFragment, "LicenseStatusFragment").commitAllowingStateLoss();
                    } else {
                        String message = activity.getString(R.string.internet_not_available_for_licensing);
                        // With no internet, the license is treated as invalid, which raises a
                        // LICENSING_FAILURE carrying this message.
                        onLicenseStatusRequested(false, message);
                        Timber.e(message);
                    }
                }
            });
        }

        @Override
        public void onLicenseStatusRequested(boolean licenseStatusIsValid, String message) {
            this.licenseStatusIsValid = licenseStatusIsValid;
            // The flag is set even for an invalid license. That records that a status arrived, and
            // licenseStatusIsValid alone decides success.
            licenseStatusIsRequested = true;

            if (!licenseStatusIsValid) {
                // Invalid licenses are reported here, and areAllChecksDone is still called, but it
                // will not report success.
                onyxSetupErrorCallback.onOnyxError(OnyxConfiguration.ErrorCallback.Error.LICENSING_FAILURE, message, null);
            }

            // Remove the license status fragment once the status is known
            if (licenseStatusFragment != null && activity != null) {
                activity.getFragmentManager().beginTransaction().remove(licenseStatusFragment).commitAllowingStateLoss();
            }
            areAllChecksDone();
        }

        /**
         * Synchronized because the checks finish on different threads. Setup succeeds once, when
         * the license is valid and the permission check has finished. The remote-config flag plays
         * no part.
         */
        private synchronized void areAllChecksDone() {
            // Example: the license check returns valid first while the permission flag is still
            // false, so nothing happens. When onPermissionsRequested runs later, all the
            // conditions hold and onOnyxIsSetup(true) fires once.
            if (!setupIsDone && licenseStatusIsValid && licenseStatusIsRequested &&
                    permissionIsRequested) {
                setupIsDone = true;
                onyxSetupCallback.onOnyxIsSetup(true);
            }
        }

        public final Parcelable.Creator<OnyxAsyncSetupTask> CREATOR =
                new Parcelable.Creator<OnyxAsyncSetupTask>() {
                    @Override
                    public OnyxAsyncSetupTask createFromParcel(Parcel in) {
                        return new OnyxAsyncSetupTask(in);
                    }

                    @Override
                    public OnyxAsyncSetupTask[] newArray(int size) {
                        return new OnyxAsyncSetupTask[size];
                    }

                };

        /**
         * Only mData is read back from the parcel. None of the setup state or flags is restored,
         * so a task rebuilt from a parcel starts with fresh fields.
         */
        private OnyxAsyncSetupTask(Parcel in) {
            mData = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(mData);
        }

        private int mData;
    }

    /**
     * Onyx implements this interface. In this class it is only ever called with true.
     */
    interface OnyxSetupCallback {
        void onOnyxIsSetup(boolean onyxIsSetup);
    }

    /**
     * Used for every setup failure: configuration, malformed key and licensing errors.
     */
    public interface OnyxSetupErrorCallback {
        void onOnyxError(OnyxConfiguration.ErrorCallback.Error error, String errorMessage, Exception exception);
    }
}
