/*
 * A fragment that, when created, schedules the license sync job to run once any network is
 * present, then tells the callback stored in its arguments. Create it through newInstance, because
 * onCreate reads that argument unconditionally. The callback runs as soon as the job is scheduled,
 * not when the job itself runs.
 */
package com.talretor.onyxcamera.licensing.scheduling;

import android.app.Fragment;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * Schedules the license sync job to run whenever a network is available, then reports back
 * through the callback held in its arguments.
 */
public class NetworkConnectivityFragment extends Fragment {

    private static final String NETWORK_CONNECTIVITY_CALLBACK = "network_connectivity_callback";
    public static final int LICENSE_SYNC_JOB_ID = 1;

    public interface NetworkConnectivityCallback {
        void onNetworkConnectivityJobScheduled();
    }

    /**
     * The callback must also implement Parcelable, or the cast below throws ClassCastException.
     */
    public static NetworkConnectivityFragment newInstance(NetworkConnectivityCallback networkConnectivityCallback) {
        NetworkConnectivityFragment fragment = new NetworkConnectivityFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(NETWORK_CONNECTIVITY_CALLBACK, (Parcelable) networkConnectivityCallback);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fixed LICENSE_SYNC_JOB_ID means that creating the fragment again replaces the
        // pending job instead of adding a second one, since JobScheduler keys jobs by id.
        JobInfo jobInfo = new JobInfo.Builder(LICENSE_SYNC_JOB_ID, new ComponentName(getActivity(), NetworkSchedulerService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        JobScheduler jobScheduler = (JobScheduler) getActivity().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(jobInfo);

        // The callback comes back out of the Bundle rather than from a field, so it is whatever
        // Parcelable newInstance stored.
        NetworkConnectivityCallback callback = (NetworkConnectivityCallback) getArguments().getParcelable(NETWORK_CONNECTIVITY_CALLBACK);
        callback.onNetworkConnectivityJobScheduled();
    }
}
