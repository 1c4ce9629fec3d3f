/*
 * Asks LicenseService for a license check and passes the answer to a LicenseStatusCallback kept in
 * the fragment's arguments. onCreate builds a Messenger over a local Handler and binds to the
 * service. Once connected, it sends a validate message with that Messenger as replyTo, and the
 * service's reply (arg1 1 for valid, 0 for invalid) becomes one callback call. onStop releases the
 * binding.
 */
package com.talretor.onyxcamera.licensing;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import com.talretor.onyxcamera.R;

public class LicenseStatusFragment extends Fragment {

    private static final String LICENSE_STATUS_CALLBACK = "license_status_callback";

    /**
     * Captured in onCreate and used later by the handler and the connection callbacks.
     */
    private Activity activity;
    /** Whether the License Service is currently bound. */
    private boolean serviceBound = false;
    /** Used to send/receive messages to/from the License Service */
    private Messenger clientMessenger;

    public interface LicenseStatusCallback {
        /**
         * The second parameter carries a display message; it is empty when the license is valid.
         */
        void onLicenseStatusRequested(boolean licenseStatusValid, String context);
    }

    /**
     * The callback must also implement Parcelable, since it is cast to one to be stored in the
     * arguments Bundle.
     */
    public static LicenseStatusFragment newInstance(LicenseStatusCallback onLicenseStatusRequested) {
        LicenseStatusFragment licenseStatusFragment = new LicenseStatusFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable(LICENSE_STATUS_CALLBACK, (Parcelable) onLicenseStatusRequested);
        licenseStatusFragment.setArguments(bundle);

        return licenseStatusFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        Handler licenseStatusInboundHandler = new Handler() {
            public void handleMessage(Message msg) {

                // The callback is read from the arguments again for each reply.
                LicenseStatusCallback licenseStatusCallback = (LicenseStatusCallback) getArguments().getParcelable(LICENSE_STATUS_CALLBACK);

                // Only 0 means invalid; any other arg1 is reported as valid.
                if (msg.arg1 == 0) {
                    licenseStatusCallback.onLicenseStatusRequested(false, activity.getResources().getString(R.string.license_is_not_valid));
                } else {
                    licenseStatusCallback.onLicenseStatusRequested(true, "");
                }
            }
        };

        clientMessenger = new Messenger(licenseStatusInboundHandler);

        Intent licenseServiceIntent = new Intent(activity, LicenseService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected is called
        // later, not during this call.
        activity.bindService(licenseServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceBound = true;

            // what = 1 equals LicenseService.MSG_VALIDATE_LICENSE, the only message the service's
            // handler acts on.
            Message message = Message.obtain(null, 1, 0, 0);

            // The service adds this replyTo to its clients and sends the result back through it.
            message.replyTo = clientMessenger;

            try {
                Messenger messenger = new Messenger(service);
                messenger.send(message);

            } catch (RemoteException e) {
                e.printStackTrace();
                // If the send fails, the result is reported as invalid with a connection message.
                LicenseStatusCallback licenseStatusCallback = (LicenseStatusCallback) getArguments().getParcelable(LICENSE_STATUS_CALLBACK);
                licenseStatusCallback.onLicenseStatusRequested(false, activity.getResources().getString(R.string.unable_to_connect_to_license_service));
            }
        }

        // Only the Messenger is cleared; serviceBound stays true, so onStop still unbinds.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            clientMessenger = null;
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        if (serviceConnection != null) {
            // Unbinds only after a connection has been made, then resets the flag so a second
            // onStop does nothing.
            if (serviceBound) {
                activity.unbindService(serviceConnection);
                serviceBound = false;
            }
        }
    }
}
