/*
 * Checks whether the camera permission is held and asks a fragment to request it; the answer
 * arrives in that fragment's onRequestPermissionsResult under REQUEST_CAMERA_PERMISSION.
 * ErrorDialog shows a message stored in its arguments bundle.
 */
package com.talretor.onyxcamera.ui.util;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Checks and asks for the camera permission.
 */
public class RequestCameraPermissionUtil {

    /**
     * Callers match the result's request code against this to recognise the camera request.
     */
    public static final int REQUEST_CAMERA_PERMISSION = 1;

    public boolean areCameraPermissionsGranted(Context context) {
        return context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestCameraPermission(Fragment fragment) {
        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    /**
     * Tells the user why the camera is needed.
     */
    public static class ErrorDialog extends DialogFragment {

        private static final String ARG_MESSAGE = "message";

        /**
         * The message goes into the arguments, not a field, because the framework re-creates
         * dialog fragments through the empty constructor and restores only their arguments.
         */
        public static ErrorDialog newInstance(String message) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The OK button has no listener, so pressing it only dismisses the dialog.
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
