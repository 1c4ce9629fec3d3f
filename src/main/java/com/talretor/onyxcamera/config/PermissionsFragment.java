/*
 * Asks for the camera permission when the fragment resumes without it and reports back once the
 * system answers. The callback given to newInstance is stored in the arguments bundle, so it must
 * also implement Parcelable. onRequestPermissionsResult reads it back from there. A granted answer
 * is passed on to the hosting activity and a denied one shows an error dialog; either way the
 * callback runs if this fragment made the request.
 */
package com.talretor.onyxcamera.config;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.ui.util.RequestCameraPermissionUtil;

public class PermissionsFragment extends Fragment {
    public static final String PERMISSIONS_CALLBACK = "permissions_callback";
    /**
     * Set once a request is issued, so later resumes never ask again for this instance, including
     * the resume after the system dialog closes.
     */
    private boolean mRequestedCameraPermissions = false;
    /**
     * Cached so that onResume stops querying once the permission is known to be held.
     */
    private boolean mCameraPermissionGranted = false;

    public interface PermissionsCallback {
        void onPermissionsRequested();
    }

    public static PermissionsFragment newInstance(PermissionsCallback permissionsCallback) {
        PermissionsFragment fragment = new PermissionsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(PERMISSIONS_CALLBACK, (Parcelable) permissionsCallback);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onResume() {
        super.onResume();

        if (!mCameraPermissionGranted) {
            mCameraPermissionGranted = new RequestCameraPermissionUtil().areCameraPermissionsGranted(getActivity());

            if (!mRequestedCameraPermissions) {
                // Runtime requests exist only from API 23 (M). Below that nothing is requested,
                // this flag stays false and the callback never runs.
                if (!mCameraPermissionGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    new RequestCameraPermissionUtil().requestCameraPermission(this);
                    mRequestedCameraPermissions = true;
                }
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == RequestCameraPermissionUtil.REQUEST_CAMERA_PERMISSION) {
            // Only a single result that counts as granted passes; an empty results array goes to
            // the error branch.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getActivity().onRequestPermissionsResult(requestCode, permissions, grantResults);
                    mCameraPermissionGranted = true;
                }
            } else {
                // Show error dialog. It goes to the activity, as setup removes this fragment once
                // the request is answered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    RequestCameraPermissionUtil.ErrorDialog.newInstance(getString(R.string.request_camera_permission)).show(getFragmentManager(), "dialog");
                }
            }
        }

        // This part runs for any request code. The callback therefore fires whether the camera
        // permission was granted or denied, as long as onResume issued the request.
        PermissionsCallback permissionsCallback = (PermissionsCallback) getArguments().getParcelable(PERMISSIONS_CALLBACK);
        if (permissionsCallback != null) {
            if (mRequestedCameraPermissions) {
                // Execute permissions callback method, if permissions requested by this fragment.
                permissionsCallback.onPermissionsRequested();
            }
        }
    }
}
