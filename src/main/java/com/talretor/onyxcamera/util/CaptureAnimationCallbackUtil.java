/*
 * Builds a capture callback that, on each change of capture state, switches to the activity's UI
 * thread and adds or removes a centered ProgressBar tagged with SPINNER_TAG. The
 * fragment_container layout is inflated into the content view only when it is not already there,
 * and a spinner is managed in that container while it is shown. A second spinner goes into
 * parentConstraintLayout whenever mittLayout is present. The tag is what lets a later call find
 * and remove the spinner an earlier call added.
 */
package com.talretor.onyxcamera.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.ui.OnyxFragment;

public class CaptureAnimationCallbackUtil {

    /**
     * The tag is how a spinner is found again, and a view already carrying it blocks a second add,
     * so repeated true calls leave one spinner per container.
     */
    private static final String SPINNER_TAG = "onyxLoadingSpinner";

    public OnyxFragment.CaptureAnimationCallback createCaptureAnimationCallback(final Activity activity) {

        return new OnyxFragment.CaptureAnimationCallback() {
            @Override
            public void onCapturing(boolean isCapturing) {
                CaptureAnimationCallbackUtil.this.runOnUiThread(activity, isCapturing);
            }
        };
    }

    private void runOnUiThread(final Activity activity, final boolean isCapturing) {
        // A null activity makes the whole call do nothing, with no spinner added or removed.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The cast expects the content view to be a FrameLayout, which also matches
                    // the FrameLayout params the spinner is added with.
                    FrameLayout decor = (FrameLayout) activity.findViewById(android.R.id.content);
                    // Passing decor as the root attaches the inflated layout to the content view
                    // and returns decor itself; the layout is attached only while none is there.
                    View container = decor.findViewById(R.id.fragment_container) != null
                            ? decor : View.inflate(activity, R.layout.fragment_container, decor);
                    // isShown is false if the container or any ancestor is not visible, so a
                    // hidden container gets neither a new spinner nor the removal of an old one.
                    if (container.isShown()) {
                        showSpinner(container);
                    }
                    if (activity.findViewById(R.id.mittLayout) != null) {
                        // This view is cast to ViewGroup inside showSpinner, so it must exist
                        // whenever mittLayout does.
                        showSpinner(activity.findViewById(R.id.parentConstraintLayout));
                    }


                }

                /**
                 * Shows a spinning indicator in the middle of the container while capturing, and
                 * takes it away after.
                 */
                private void showSpinner(View container) {
                    View spinner = container.findViewWithTag(SPINNER_TAG);
                    // Adding only when none is found and removing only when one is found means a
                    // repeated call with the same state has no further effect.
                    if (isCapturing && spinner == null) {
                        ProgressBar progressBar = new ProgressBar(activity);
                        progressBar.setTag(SPINNER_TAG);
                        ((ViewGroup) container).addView(progressBar, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    } else if (!isCapturing && spinner != null) {
                        ((ViewGroup) spinner.getParent()).removeView(spinner);
                    }
                }
            });
        }
    }
}
