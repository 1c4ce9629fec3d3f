package com.talretor.onyxcamera.licensing;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Bound service. A client sends MSG_VALIDATE_LICENSE with replyTo set and gets back
 * MSG_VALIDATE_LICENSE, with arg1 1 for valid and 0 otherwise.
 */
public class LicenseService extends Service implements AsyncLicenseRequest.LicenseValidationCallback {

    /**
     * Command to the service to validate the license
     */
    public static final int MSG_VALIDATE_LICENSE = 1;
    public static final int MSG_INCREMENT_USAGE_COUNT = 2;

    /**
     * Keeps track of all current registered clients.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    private AsyncLicenseRequest.LicenseValidationCallback licenseValidationCallback;
    private LicenseService licenseService;

    @Override
    public void onCreate() {
        licenseService = this;
        licenseValidationCallback = this;
    }

    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onLicenseValidated(boolean licenseStatusIsValid, String licenseServerErrorMessage) {
        // Every registered client receives every result, not only the one that asked. A client is
        // removed only when sending fails, so a replyTo registered twice gets each result twice.
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                // The error message is not forwarded; clients see only arg1.
                mClients.get(i).send(Message.obtain(null, MSG_VALIDATE_LICENSE, (licenseStatusIsValid) ? 1 : 0, 0));
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_VALIDATE_LICENSE:
                    // The reply target is registered before the request starts, so the result has
                    // somewhere to go.
                    mClients.add(msg.replyTo);
                    AsyncLicenseRequest asyncLicenseRequest = new AsyncLicenseRequest(licenseValidationCallback);
                    // The service itself serves as the Context for the key lookup and the request.
                    asyncLicenseRequest.doLicenseValidation(licenseService, new LicenseSharedPrefs().getLicenseKey(licenseService));
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
