/*
 * Shows the launch image while app data loads, then moves to the main or login page once the
 * CoreData state value reaches 2 or more and the background load has set loaded. CoreData state
 * changes, onResumed and tryJump all feed the same stateListener: tryJump runs after loading,
 * after the splash image and after a 4-second delay. jumped lets only one of these navigate. Each
 * listener pass stores a diagnostic snapshot in callStacks. A watchdog HandlerThread schedules a
 * 10-second check; unless a jump cancels it, that check builds a report from these snapshots and
 * offers to upload it.
 */
package com.oe.platform.android.monitor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentActivity;

import app.account.AccountManager;

import com.bumptech.glide.Glide;
import com.oe.platform.android.AppCore;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.common.MusicController;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.styles.sim.SimLoginFragment;
import com.oe.platform.android.styles.sim.SimMainFragment;
import com.oe.platform.android.util.AppDiagnostics;
import com.oe.platform.android.util.NetworkUtil;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.peldebex.widget.dialog.MessageDialog;
import com.ws.up.base.services.BugReporter;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.ProcCodes;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.utils.HexCodec;
import com.ws.utils.DeviceInfo;
import com.ws.utils.logging.Logger;
import com.ws.utils.logupload.LogUploader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * App entrance fragment which used for initialize SDK services, loading application global context,
 * and show launch screen.
 */
public class SplashFragment extends BaseFragment {

    private static final String TAG = SplashFragment.class.getSimpleName();
    /**
     * Carries watchdog results and upload callbacks back to the main thread, where the dialogs
     * must be created.
     */
    private Handler mainHandler2 = new Handler(Looper.getMainLooper());

    /**
     * Filled by the listener on each pass and read by the watchdog report on its own thread.
     */
    private ArrayList<String> callStacks = new ArrayList<>();
    /**
     * Started in onCreate. It is quit either on a successful jump or when the view is destroyed.
     */
    private HandlerThread errorThread = new HandlerThread("ErrorHandler") {
        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            // delayHandler is assigned only on the watchdog thread once its looper is ready. This
            // is why the listener checks it for null before cancelling.
            delayHandler = new Handler(getLooper());
            // After 10 seconds the report collects timing, CoreData state, SDK init status and the
            // loaded and jumped flags.
            delayHandler.postDelayed(() -> {
                Context context = getContext();
                if (context == null) return;
                StringBuilder stack = new StringBuilder();
                stack.append("Splash stay too long exception: \n")
                        .append("Splash start at: ").append(startTime).append(", ")
                        .append("now it is: ").append(System.currentTimeMillis())
                        .append("\n")
                        .append("CoreData state: ").append(CoreData.getInstance().getState())
                        .append(", sdkInit: ").append(AppCore.sdkInitialized)
                        .append("\n")
                        .append("loaded: ").append(loaded)
                        .append(", jumped: ").append(jumped.get())
                        .append("\n\n");

                String userId = AccountManager.getInstance().getDisplayName();
                // The account display name goes into the report only as formatted bytes.
                if (userId != null) {
                    stack.append("a:").append(HexCodec.format(userId.getBytes()))
                            .append("\n\n");
                }

                HashMap<String, String> deviceInfo = new HashMap<>();
                DeviceInfo.addAppInfo(deviceInfo, context);
                stack.append("Terminal info:").append(deviceInfo).append("\n\n");

                stack.append("Call stacks:\n");
                synchronized (callStacks) {
                    for (String item :
                            callStacks) {
                        stack.append(item).append("\n");
                    }
                }

                File report = BugReporter.getReportFile();
                // The stored bug report is appended only when the file exists and reads as
                // non-empty.
                if (report.exists()) {
                    String bugs = AppDiagnostics.Companion
                            .readReport(report);
                    if (!TextUtils.isEmpty(bugs)) {
                        stack.append("CoreData error reports: ").append(bugs)
                                .append("\n\n");
                    }
                }
                stack.append("Thread trace:\n");

                // finalLog is the full report with thread traces added, and it is the text that
                // gets uploaded.
                String finalLog = AppDiagnostics.Companion
                        .appendThreadTrace(context, stack);
                mainHandler2.post(() -> {
                    Activity activity = getActivity();
                    if (activity == null) return;
                    android.app.ProgressDialog logLoading =
                            new android.app.ProgressDialog(activity);
                    logLoading.setMessage(UiUtils.getStringRes(R.string.uploading));

                    MessageDialog error = new MessageDialog(activity);
                    error.setTitle(R.string.error_occur);
                    error.setMessage(R.string.app_launch_error);
                    error.setCancelVisible(true);
                    error.setButtonListener((dlg, which) -> {
                        // Button 1 uploads the report; any other button only dismisses the dialog.
                        // With no network a toast is shown and the dialog stays open.
                        if (which == 1) {
                            if (!NetworkUtil.isNetworkAvailable(activity)) {
                                UiUtils.showToastRes(
                                        R.string.network_not_available, true);
                                return;
                            }
                            dlg.dismiss();
                            logLoading.show();
                            LogUploader logUploader = new LogUploader();
                            try {
                                // The report is written to a file, which the uploader sends.
                                File logFile = new File(activity.getCacheDir(), "launch_report.log");
                                FileOutputStream out = new FileOutputStream(logFile);
                                try {
                                    out.write(finalLog.getBytes());
                                } finally {
                                    out.close();
                                }
                                // The callback ignores its argument, so the thank-you dialog
                                // appears whenever the uploader calls back.
                                logUploader.upload(logFile, e -> mainHandler2.post(() -> {
                                    logLoading.dismiss();
                                    error.setTitle(R.string.thank_you);
                                    error.setMessage(R.string.uploaded);
                                    error.setCancelVisible(false);
                                    error.setButtonListener((dialog1, which1) ->
                                            dialog1.dismiss());
                                    error.show();
                                }));
                            } catch (IOException fnf) {
                                fnf.printStackTrace();
                                logLoading.dismiss();
                                UiUtils.showToastRes(R.string.error_occur, true);
                            }
                        } else {
                            dlg.dismiss();
                        }
                    });
                    error.show();
                });
            }, 10000); // 10s
        }
    };

    private void loadSplashImage(ImageView iv_splash) {
        Glide.with(getActivity())
                .load(R.drawable.splash_image).into(iv_splash);
        // Gives an early navigation attempt; it only navigates if loading has already finished.
        tryJump();
    }

    /**
     * Set when the view is created. It is used in the reports and to compute the remaining splash
     * delay.
     */
    private long startTime;

    @Override
    public LinearLayout createContentView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "Enter splash....");
        View root = inflater.inflate(R.layout.activity_splash, container, false);
        Activity activity = getActivity();
        if (activity != null) activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Reset so that a newly created view can navigate again.
        jumped.set(false);

        startTime = System.currentTimeMillis();

        ImageView iv_splash = root.findViewById(R.id.iv_splash);
        AppSettings.getAccountName();
        loadSplashImage(iv_splash);

        SplashFragment p = this;
        // Retry after 4 seconds, in case no state change or load callback arrives.
        postDelayedTask(p::tryJump, 4000);

        return (LinearLayout) root;
    }

    /**
     * Set by the background block or by the music list callback; navigation waits for it.
     */
    private boolean loaded = false;
    /**
     * Only the first compareAndSet from false to true navigates, so repeated listener calls cannot
     * open two pages.
     */
    private AtomicBoolean jumped = new AtomicBoolean(false);
    /**
     * Set once a network creation has been requested, so repeated listener passes create only one.
     */
    private final AtomicBoolean networkRequested = new AtomicBoolean(false);
    private Handler delayHandler;

    /**
     * try jump.
     */
    private void tryJump() {
        // Feeds the current state into the listener with error code -1, exactly as a real state
        // change would.
        stateListener.onStateChanged(CoreData.getInstance(),
                CoreData.getInstance().getState(),
                -1);
    }

    @Override
    public void onViewDestroyedHook() {
        // Restores the window flags and stops the watchdog. quitSafely drops its still-pending
        // delayed report, so no error dialog appears after the view is gone.
        clearFullscreen();
        errorThread.quitSafely();
        super.onViewDestroyedHook();
    }

    @Override
    public void onResumed() {
        super.onResumed();
        // Coming back to the page re-checks the state, in case it changed while the page was
        // paused.
        stateListener.onStateChanged(CoreData.getInstance(),
                CoreData.getInstance().getState(),
                -1);
    }

    private CoreData.StateListener stateListener =
            (sdk, newState, errorCode) -> {
                Logger.debug(TAG, "Splash isDetroyed: " + viewDestroyed);
                // All work is handed to postIfAlive; below state value 2 a pass does nothing.
                postIfAlive(() -> {
                    if (newState >= 2) {
                        StringBuilder stack = new StringBuilder();
                        stack.append("Call stack: \n")
                                .append("Splash start at: ").append(startTime).append(", ")
                                .append("now it is: ").append(System.currentTimeMillis())
                                .append("\n")
                                .append("CoreData state: ").append(CoreData.getInstance().getState())
                                .append(", sdkInit: ").append(AppCore.sdkInitialized)
                                .append("\n")
                                .append("loaded: ").append(loaded)
                                .append(", jumped: ").append(jumped.get())
                                .append("\n");

                        Throwable error = null;
                        AccountManager manager = AccountManager.getInstance();
                        try {
                            // For a logged-in user this refreshes the account, stamps
                            // lastUpdateUtc and subscribes to all networks, and creates a network
                            // when no current one exists.
                            if (manager.isNormalLogin()) {
                                manager.getRefresher().fetchUserInfo(
                                        manager.getUserId(), null);

                                Global.lastUpdateUtc = System.currentTimeMillis();

                                GlobalNetwork network = AppSettings.getCurrentNetwork();
                                SdkUtil.subscribeAllNetworks();
                                // if no available network then force to create.
                                if (network == null && networkRequested.compareAndSet(false, true)) {
                                    initNetwork();
                                }
                            }
                        } catch (Throwable throwable) {
                            // A thrown error is kept so that its stack goes into the snapshot.
                            // Without one, a fresh Throwable records the current call path
                            // instead.
                            error = throwable;
                        }

                        if (error == null) {
                            error = new Throwable();
                        }

                        AppDiagnostics.Companion
                                .appendStackTrace(error, stack);
                        synchronized (callStacks) {
                            callStacks.add(stack.toString());
                        }

                        // Needs both loaded and the first successful compareAndSet. On success the
                        // watchdog's pending report is cancelled and its thread stopped.
                        if (loaded && jumped.compareAndSet(false, true)) {
                            // once success then remove handler.
                            if (delayHandler != null) {
                                delayHandler.removeCallbacksAndMessages(null);
                                errorThread.quitSafely();
                            }

                            // The delay tops the splash up to about 2 seconds in total: if 1500 ms
                            // have passed, navigation waits 500 ms. The target is the main page
                            // for a normal login and the login page otherwise.
                            SplashFragment.this.postDelayedTask(
                                    () -> navigateWith(
                                            manager.isNormalLogin() ?
                                                    SimMainFragment.class :
                                                    SimLoginFragment.class,
                                            null, false, false, false),
                                    2000 - (System.currentTimeMillis() - startTime));
                        }
                    }
                });
            };

    /**
     * Creates a network titled by SdkUtil. On success it switches to it, subscribes its push topic
     * and opens the main page. On failure it shows a toast with the message and finishes the
     * activity.
     */
    private void initNetwork() {
        Activity activity = getActivity();
        if (activity == null) return;

        String title = SdkUtil.buildNetworkTitle(activity);
        CoreData.getInstance().networkManager.createNetwork(title, (code, msg, network1) -> {
            if (code == ProcCodes.SUCC) {
                // switch current network.
                AppSettings.switchNetwork(network1);
                SdkUtil.subscribePushTopic(network1);
                postIfAlive(() ->
                        navigateToFragmentEx(SimMainFragment.class, null, false, false));
            } else {
                UiUtils.showToastWithDuration(getString(R.string.create_network_failed) + ":" + msg,
                        Toast.LENGTH_SHORT);
                Logger.error(TAG, "create network failed, response code : " + code + "reason" + msg);
                // finish activity.
                activity.finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        errorThread.start();

        CoreData.getInstance().stateObservers.register(stateListener);

        runBackgroundTask(() -> {
            AppSettings.getBlockList();
            // get tabs ops.
            AppSettings.getTabs();

            FragmentActivity activity = getActivity();
            boolean available = activity != null && PermissionChecker.checkSelfPermission(
                    activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == 0;
            if (available) {
                MusicController.loadTracks(list -> {
                    loaded = true;
                    tryJump();
                });
            } else {
                loaded = true;
                tryJump();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered here to match the registration in onCreate, so CoreData no longer calls
        // into a destroyed fragment.
        CoreData.getInstance().stateObservers.unregister(stateListener);
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    protected void clearFullscreen() {
        // return back to normal UI.
        Activity activity = getActivity();
        if (activity == null) return;
        WindowManager.LayoutParams attr = activity.getWindow().getAttributes();
        attr.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        activity.getWindow().setAttributes(attr);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }
}
