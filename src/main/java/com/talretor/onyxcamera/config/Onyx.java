package com.talretor.onyxcamera.config;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.ui.OnyxFragment;

import timber.log.Timber;

/**
 * Entry object created by OnyxConfigurationBuilder. It takes the setup result and setup errors
 * through the OnyxSetup callbacks, and then hosts the capture fragment. The app only gets this
 * instance through OnyxCallback.onConfigured.
 */
public class Onyx implements OnyxSetup.OnyxSetupCallback, OnyxSetup.OnyxSetupErrorCallback {

    private static final String ONYX_FRAGMENT_TAG = "onyxFragment";
    private OnyxConfiguration onyxConfig;
    private OnyxFragment onyxFragment;
    private boolean onyxFragmentCreated;

    protected Onyx() {
    }

    /**
     * The config is stored first because showSpinner and the later callbacks read it from the
     * field. If the license key or any of the three callbacks is null, validation throws a
     * RuntimeException with a localized message, and setup never starts.
     */
    void doSetup(OnyxConfiguration onyxConfig) {

        this.onyxConfig = onyxConfig;

        if (onyxConfig.showLoadingSpinner())
            showSpinner();

        validateOnyxConfig(onyxConfig);

        OnyxSetup onyxSetup = new OnyxSetup(onyxConfig, this, this);
        onyxSetup.doOnyxSetup();
    }

    private boolean timberDebugTreeNotPlanted() {
        boolean notPlanted = true;
        for (Timber.Tree tree : Timber.forest()) {
            if (tree instanceof Timber.DebugTree) {
                notPlanted = false;
            }
        }

        return notPlanted;
    }

    private void validateOnyxConfig(OnyxConfiguration onyxConfig) {

        if (onyxConfig.getLicenseKey() == null)
            throw new RuntimeException(onyxConfig.getConfigActivity().getString(R.string.license_key_not_set));

        if (onyxConfig.getSuccessCallback() == null)
            throw new RuntimeException(onyxConfig.getConfigActivity().getString(R.string.successcallback_not_set));

        if (onyxConfig.getErrorCallback() == null)
            throw new RuntimeException(onyxConfig.getConfigActivity().getString(R.string.errorcallback_not_set));

        if (onyxConfig.getOnyxCallback() == null)
            throw new RuntimeException(onyxConfig.getConfigActivity().getString(R.string.onyxcallback_not_set));
    }

    private void showSpinner() {
        onyxConfig.getCaptureAnimationCallback().onCapturing(true);
    }

    private void stopSpinner() {
        onyxConfig.getCaptureAnimationCallback().onCapturing(false);
    }

    /**
     * This creates and adds an Onyx fragment to the activity passed in.
     * Unless manual capture is used, capture is started right away.
     *
     * @param activityForRunningConfiguredOnyx The Activity that has been configured to run Onyx.
     */
    public void create(Activity activityForRunningConfiguredOnyx) {
        // The activity and this instance are stored on the config before the fragment is built,
        // because OnyxFragmentBuilder takes only the config.
        onyxConfig.setActivityForRunningConfiguredOnyx(activityForRunningConfiguredOnyx);
        onyxConfig.setConfiguredOnyx(this);

        createOnyxFragment();
        addOnyxFragmentToLayout();

        // Call create from the UI thread. There, runOnUiThread runs the add at once, so
        // onyxFragmentCreated is already set when capture() checks it. From another thread the add
        // is posted, and capture() can report ONYX_CONFIGURATION_FAILURE instead.
        if (!onyxConfig.useManualCapture()) {
            capture();
        }
    }

    /**
     * Creates an Onyx fragment using the OnyxFragmentBuilder
     */
    private void createOnyxFragment() {
        onyxFragment = new OnyxFragmentBuilder(onyxConfig).build();
    }

    /**
     * Adds an Onyx fragment to the activity for running the configured Onyx.
     * This puts the Onyx UI on the screen.
     */
    private void addOnyxFragmentToLayout() {

        // All fragment work runs on the UI thread and is skipped if the activity is already
        // destroyed.
        onyxConfig.getActivityForRunningConfiguredOnyx().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!onyxConfig.getActivityForRunningConfiguredOnyx().isDestroyed()) {
                    // If an Onyx UI frag is already on the screen, remove it and create a new one.
                    if (onyxConfig.getActivityForRunningConfiguredOnyx().getFragmentManager().findFragmentByTag(ONYX_FRAGMENT_TAG) != null) {
                        // removeOnyxFragment removes the fragment shown under the tag, which
                        // create() has already replaced in onyxFragment.
                        removeOnyxFragment();
                        createOnyxFragment();
                    }

                    addOnyxFragment();
                }
            }

            private void removeOnyxFragment() {
                if (!onyxConfig.getActivityForRunningConfiguredOnyx().isDestroyed()) {
                    FragmentTransaction fragmentTransaction = onyxConfig.getActivityForRunningConfiguredOnyx().getFragmentManager().beginTransaction();
                    fragmentTransaction.remove(onyxConfig.getActivityForRunningConfiguredOnyx().getFragmentManager().findFragmentByTag(ONYX_FRAGMENT_TAG));
                    fragmentTransaction.commit();
                    // Running the removal now frees the tag before the new fragment is added under
                    // the same tag.
                    onyxConfig.getActivityForRunningConfiguredOnyx().getFragmentManager().executePendingTransactions();
                }
            }

            private void addOnyxFragment() {
                if (!onyxConfig.getActivityForRunningConfiguredOnyx().isDestroyed()) {
                    RelativeLayout.LayoutParams relativeLayoutParamsMatchParent = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                    // Inflate the layout holding the fragment container
                    View activityLayout = onyxConfig.getActivityForRunningConfiguredOnyx().getLayoutInflater().inflate(R.layout.fragment_container, null);

                    // Add the layout (with the fragment container) into the activity's content
                    onyxConfig.getActivityForRunningConfiguredOnyx().addContentView(activityLayout, relativeLayoutParamsMatchParent);

                    // Add the Onyx UI fragment to the newly added layout
                    FragmentTransaction fragmentTransaction = onyxConfig.getActivityForRunningConfiguredOnyx().getFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.fragment_container, onyxFragment, ONYX_FRAGMENT_TAG);
                    fragmentTransaction.commit();
                    onyxConfig.getActivityForRunningConfiguredOnyx().getFragmentManager().executePendingTransactions();
                    // Set only after the add has run, and capture() checks this flag.
                    onyxFragmentCreated = true;
                }
            }
        });
    }

    /**
     * Starts image capture by the Onyx UI.
     * If set by the developer, you may capture using an auto-trigger or manually.
     */
    public void capture() {
        // Calling capture() before create() reports an error through the error callback instead of
        // throwing.
        if (onyxFragment != null && onyxFragmentCreated) {
            if (onyxConfig.useManualCapture()) {
                onyxFragment.startOneShotManualCapture();
            } else {
                onyxFragment.startOneShotAutoCapture();
            }
        } else {
            onOnyxError(OnyxConfiguration.ErrorCallback.Error.ONYX_CONFIGURATION_FAILURE,
                    onyxConfig.getConfigActivity().getString(R.string.call_onyx_create_first), null);
        }
    }

    @Override
    public void onOnyxIsSetup(boolean onyxIsSetup) {

        // The spinner is stopped here only if it was enabled, but onOnyxError and onOnyxSuccess
        // stop it regardless. When onyxIsSetup is false, nothing else happens.
        if (onyxConfig.showLoadingSpinner())
            stopSpinner();

        if (onyxIsSetup)
            onyxConfig.getOnyxCallback().onConfigured(this);
    }

    @Override
    public void onOnyxError(OnyxConfiguration.ErrorCallback.Error error, String errorMessage, Exception exception) {
        stopSpinner();
        onyxConfig.getErrorCallback().onError(new OnyxError(error, errorMessage, exception));
    }

    public void onOnyxSuccess(OnyxResult onyxResult) {
        stopSpinner();
        onyxConfig.getSuccessCallback().onSuccess(onyxResult);
    }

    /**
     * @return OnyxConfiguration
     */
    public OnyxConfiguration getOnyxConfig() {
        return onyxConfig;
    }
}
