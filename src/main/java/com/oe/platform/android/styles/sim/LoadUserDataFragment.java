/*
 * Shows a full-screen loading view with a wave animation and a percentage that ticks up while the
 * user's networks are fetched, then moves on to SimMainFragment. The count rises by one each
 * second until the fetch chain ends in finishLoading, which restarts the ticker at 10 ms per step.
 * Reaching 100 schedules the navigation. fetchUserData finishes at once when a current network
 * exists; otherwise createNetwork creates one, retrying on failure. The finished flag stops late
 * fetch results from restarting the chain.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.RippleImageView;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.ProcCodes;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.utils.TaskPool;
import com.ws.utils.logging.Logger;

public class LoadUserDataFragment extends BaseFragment {
    private final static String TAG = LoadUserDataFragment.class.getSimpleName();

    /**
     * Displayed percentage, 0 to 100; reaching 100 is what triggers the navigation.
     */
    private int progress = 0;
    /**
     * Tick interval: 1000 ms at the start, 10 ms after finishLoading.
     */
    private int delayMillis;
    /**
     * Number of failed create attempts so far; see createNetwork.
     */
    private int retryCount = 0;
    private TextView progressView;
    private boolean finished = false;

    @Override
    public boolean isFullScreen() {
        return true;
    }

    /**
     * Each run advances the count by one and schedules itself again; for example, if loading ends
     * at 40%, the remaining 60 ticks take about 0.6 s at 10 ms each.
     */
    Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (progress < 100 && progressView != null)
                progressView.setText(getString(R.string.loading_user_data_) + (++progress) + "%");
            postDelayedTask(this, delayMillis);

            // Once the count hits 100, the copy just scheduled is cancelled and the main screen
            // opens after a 312 ms pause.
            if (progress >= 100) {
                cancelTask(this);
                TaskPool.getSerialPool().postDelayed(() -> {
                    navigateToFragmentEx(SimMainFragment.class, null, false, true);
                }, 312L);
            }
        }
    };

    /**
     * Marks loading as done, cancels the slow ticker and restarts it at a 10 ms interval; if
     * progress is already 100, nothing is posted, because navigation is already scheduled.
     */
    private void finishLoading() {
        finished = true;
        cancelTask(progressRunner);
        if (progress < 100) {
            delayMillis = 10;
            postIfAlive(progressRunner);
        }
    }

    private void createNetwork() {
        String title = SdkUtil.buildNetworkTitle(getActivity());
        // The network title is cut to its first 30 characters.
        if (title.length() > 30) title = title.substring(0, 30);
        CoreData.getInstance().networkManager.createNetwork(title, (responseCode, reason, network) -> {
            if (responseCode == ProcCodes.SUCC) {
                AppSettings.switchNetwork(network);
                SdkUtil.subscribePushTopic(network);
            } else {
                UiUtils.showToastWithDuration(
                        getString(R.string.create_network_failed) + ":" + reason,
                        Toast.LENGTH_SHORT);
                Logger.debug(TAG, "create network failed, response code : " + responseCode + "reason" + reason);
                // retryCount is incremented before the test, so there are three attempts in total;
                // after the third failure, loading finishes anyway without a network.
                if (++retryCount < 3) {
                    createNetwork();
                    return;
                }
            }
            finishLoading();
        });
    }

    private void fetchUserData() {
        runBackgroundTask(() -> {
            CoreData.getInstance().syncManager.reloadNetworksWithCallback(true, (responseCode, reason, list) -> {
                // Ignores results that arrive after loading has already finished.
                if (finished) return;
                if (responseCode == ProcCodes.SUCC) {
                    GlobalNetwork network = AppSettings.getCurrentNetwork();
                    SdkUtil.subscribeAllNetworks();
                    if (network != null) {
                        finishLoading();
                    } else {
                        createNetwork();
                    }
                } else {
                    UiUtils.showToastWithDuration(getString(R.string.pull_failed) + ": " + responseCode, Toast.LENGTH_SHORT);
                    // A failed fetch also tries to create a network rather than stopping.
                    createNetwork();
                }
                Logger.debug(TAG, "response code : " + responseCode + ", reason" + reason);
            });
        });
    }

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_sim_load_user_data, container, false);
        RippleImageView rippleImageView = rootView.findViewById(R.id.riv);
        progressView = rootView.findViewById(R.id.tv_progress);

        postDelayedTask(rippleImageView::startWaveAnimation, 100L);

        // The first tick comes after 1 s; at that pace the count alone would need 100 s to reach
        // 100.
        delayMillis = 1000;
        postDelayedTask(progressRunner, delayMillis);

        // The fetch runs alongside the ticker, and only its outcome speeds the ticker up.
        fetchUserData();

        return (LinearLayout) rootView;
    }
}
