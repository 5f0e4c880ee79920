/*
 * Supplies the shared behaviour for app screens: the final onCreateView wraps the subclass's
 * content from createContentView in a vertical root with optional status bar and navigation bar
 * spacers, and the final lifecycle methods call the onPaused and onResumed hooks inside error
 * reporting. Work for the UI is queued on a main-looper Handler through wrappers tracked in
 * pendingTasks and checked against viewDestroyed, so it is skipped or dropped once the view is
 * gone. Network state flows from two CoreData listeners into the network field and, through
 * SdkUtil, into connected, reachable and secure, which are then handed to onNetworkStatus.
 * Navigation, image loading and dialog helpers route through MainActivity, ImageLoaderHolder and
 * the dialog classes.
 */
package com.oe.platform.android.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.crashlytics.android.Crashlytics;
import com.oe.platform.android.activity.MainActivity;
import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.image.ImageLoader;
import com.oe.platform.android.image.ImageLoaderHolder;
import com.oe.platform.android.util.PermissionUtil;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.LayoutCallbackHolder;
import com.peldebex.widget.dialog.MessageDialog;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkEventDispatcher;
import com.ws.up.frame.network.NetworkStatus;
import com.ws.up.ui.config.UiFeedbackHelper;
import com.ws.utils.Schedulers;
import com.ws.utils.logging.Logger;

import java.util.List;
import java.util.WeakHashMap;

public abstract class BaseFragment extends Fragment {

    private static final String TAG = BaseFragment.class.getSimpleName();

    private View statusBarView;
    private View bottomBarView;
    protected GlobalNetwork network;
    /**
     * Bound to the main looper, so everything posted through postIfAlive, postDelayedTask,
     * runOnUiThread and the delayed navigation methods runs on the UI thread. onDestroyView clears
     * its whole queue.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts true, so work that runs before onCreateView finishes is skipped. onCreateView clears
     * it, also on its failure path, and onDestroyView sets it again as its first step.
     */
    protected boolean viewDestroyed = true;

    /**
     * Maps the caller's runnable to the wrapper actually queued on mainHandler, so cancelTask can
     * find that wrapper from the caller's reference. Posting the same runnable twice replaces the
     * entry, so only the later wrapper can then be cancelled.
     */
    private WeakHashMap<Runnable, Runnable> pendingTasks = new WeakHashMap<>();

    private LinearLayout rootLayout;
    private LinearLayout contentLayout;
    private LayoutCallbackHolder loadingView;

    /**
     * Gates networkChangeListener: change events are ignored until setVisible(true) has run.
     */
    private boolean visible = false;
    /**
     * Written by refreshNetworkThen. They stay false until the first fetch answers.
     */
    private boolean connected = false, reachable = false, secure = false;

    /**
     * Registered in onResume and unregistered in onPause, so it only hears events while resumed.
     * It refreshes only when the changed network equals the one SdkUtil currently reports, and
     * ignores changes to any other network.
     */
    private NetworkEventDispatcher.NoOpGatewayListener networkChangeListener = new NetworkEventDispatcher.NoOpGatewayListener() {
        @Override
        public void onGatewayChanged(GlobalNetwork network) {
            Logger.debug(TAG, "network change : " + network);
            if (visible && network != null && network.equals(BaseFragment.this.getCurrentNetwork())) {
                refreshNetwork(network);
            }
        }
    };
    /**
     * Lives from onCreate to onDestroy and keeps the network field in step with network switches,
     * including while the fragment is paused.
     */
    private NetworkEventDispatcher.NoOpNetworkListener networkListener = new NetworkEventDispatcher.NoOpNetworkListener() {
        @Override
        public void onNetworkReplaced(GlobalNetwork oldNetwork, GlobalNetwork newNetwork) {
            super.onNetworkReplaced(oldNetwork, newNetwork);
            BaseFragment.this.network = newNetwork;
        }
    };

    /**
     * Built lazily by showBluetoothDisconnectedDialog and reused on later calls.
     */
    private AlertDialog reconnectDialog = null;

    /**
     * Reports the given fragment to {@link MainActivity} as the current one.
     */
    private void notifyCurrentFragment(BaseFragment currentFragment) {
        // The cast assumes the host is MainActivity. A detached fragment gets null, and only the
        // log line runs.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (null != mainActivity) {
            mainActivity.setCurrentFragment(currentFragment);
        }
        Logger.debug("BaseFragment", "current fragment : " + currentFragment.getClass().getSimpleName());
    }

    /**
     * Called from onCreateView with a RelativeLayout as the container. The returned layout is
     * added to that container and kept as contentLayout.
     */
    protected abstract LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public Fragment findRootFragment(Fragment fragment) {
        Logger.debug(TAG, "Get parent of " + fragment.getClass().getSimpleName());
        Fragment parent = fragment.getParentFragment();
        if (parent == null || parent == fragment)
            return fragment;
        return findRootFragment(parent);
    }

    protected void scaleOnPress(View view) {
        scaleView(view, 1.02f);
    }

    protected void scaleView(View view, float amplitude) {
        UiFeedbackHelper.ViewAnimators.AnimConfig ac = new UiFeedbackHelper.ViewAnimators.AnimConfig();
        ac.setAmplitude(amplitude);
        UiFeedbackHelper.ViewAnimators.animate(view, ac).start();
    }


    ////////////////////// [Image loading] ////////////////////////

    protected void loadImageResource(ImageView imageView, int baseResId) {
        loadImageDrawable(imageView, null, false, baseResId);
    }

    /**
     * Falls back to the image loader when the drawable is not stateful, or when fetching it
     * throws, for example for an unknown resource id. The base and theme arguments are only used
     * on that fallback path.
     */
    protected void loadImageDrawable(ImageView imageView, Drawable base, boolean theme, int baseResId) {
        // Stateful (selectable) drawables are set directly instead of through the image loader.
        try {
            Resources res = getResources();
            Drawable drawable = res.getDrawable(baseResId);
            boolean ok = drawable.isStateful();
            if (ok) {
                imageView.setImageResource(baseResId);
                return;
            }
        } catch (Throwable t) {
            Logger.debug(TAG, "Do not set target for selectable drawable directly.");
        }
        ImageLoaderHolder.getInstance().load(this, imageView, base, theme, baseResId, null);
    }

    /**
     * @param imgView    目标View
     * @param base       主题底图
     * @param theme      是否为主题
     * @param url        图片地址
     * @param fallbackId 当出现错误时使用本地fallback图标
     */
    protected void loadImageWithFallback(ImageView imgView, Drawable base, boolean theme, String url, int fallbackId) {
        // On failure the fallbackId is applied on the main thread through postIfAlive, so a load
        // that fails after the view is gone leaves the ImageView untouched.
        ImageLoaderHolder.getInstance().load(this, imgView, base, theme, url, new ImageLoader.LoadCallback() {
            @Override
            public void onFailure() {
                postIfAlive(() -> imgView.setImageResource(fallbackId));
            }
        });
    }

    protected void loadImageUrl(ImageView imageView, String url) {
        ImageLoaderHolder.getInstance().load(this, imageView, null, url, null);
    }

    protected void loadImageUrlWithPlaceholder(ImageView imgView, String imageUrl, int placeholderId) {
        // Passes theme as true. The placeholder is used only as the failure image; nothing is
        // shown in its place while loading.
        loadImageWithFallback(imgView, null, true, imageUrl, placeholderId);
    }

    public void loadTargetImage(UniId id, ImageView imgView, boolean isGroup) {
        // Deferred to a later main-loop turn and dropped if the view has been destroyed by then.
        // The group flag picks the Target.Type ordinal handed to the loader.
        postIfAlive(() -> {
            Global.imageLoader.loadIconByType(id, imgView, (isGroup ? Target.Type.TYPE_GROUP : Target.Type.TYPE_DEVICE).ordinal());
        });
    }

    protected void refreshNetwork(GlobalNetwork network) {
        refreshNetworkThen(network, null);
    }

    protected void refreshNetworkThen(GlobalNetwork network, Runnable afterReady) {
        // A null network is ignored: no fetch happens, afterReady never runs and onNetworkStatus
        // is not called.
        if (network == null) return;
        // The callback stores the three flags, runs afterReady on whatever thread delivers the
        // callback, and then posts onNetworkStatus to the main thread. That post reads the fields
        // when it runs, so if a later fetch finishes first, the hook receives the newer values.
        SdkUtil.fetchNetworkState(network, (connected, reachable, secure) -> {
            this.connected = connected;
            this.reachable = reachable;
            this.secure = secure;
            if (afterReady != null) afterReady.run();
            postIfAlive(() -> onNetworkStatus(network, this.connected, this.reachable, this.secure));
        });
    }

    /**
     * Hook invoked on the main thread after each completed refresh, and only while the view is
     * alive.
     */
    protected void onNetworkStatus(GlobalNetwork n, boolean connected, boolean reachable, boolean secure) {
        // Subclass may use this value...
    }

    public void loadNetworkExImage(NetworkConfig.DeviceBaseConfig deviceConfig, ImageView imgView) {
        postIfAlive(() -> {
            Global.imageLoader.loadDeviceIcon(deviceConfig, imgView);
        });
    }

    /**
     * Executes the transaction on the current network; requires admin permission.
     */
    public void executeAdminTrans(NetTrans trans) {
        GlobalNetwork current = network;
        // A missing network and a non-admin user both stop with a toast before anything is
        // executed.
        if (current == null) {
            UiUtils.showToastText(getString(R.string.unknown_error) + ":1011", false);
            return;
        }
        if (!current.isManager(current.getManagerId())) {
            UiUtils.showToastRes(R.string.admin_permission_req, false);
            return;
        }
        network.events.enqueue(trans);
    }

    ////////////////////// [UI Utils] ////////////////////////

    protected void showMessageDialog(String title, String message) {
        // Does nothing when detached. The dialog's only listener dismisses it, and its cancel
        // button is hidden.
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButtonListener((d, button) -> d.dismiss());
        dialog.setCancelVisible(false);
        dialog.show();
    }

    /**
     * Only a change of value acts. Becoming visible schedules a network refresh 150 ms later
     * through postDelayedTask, which skips it if the view is gone by then. Becoming hidden only
     * clears the flag.
     */
    public void setVisible(boolean visible) {
        if (visible == this.visible)
            return;

        this.visible = visible;

        if (this.visible) {
            // Being visible...
            postDelayedTask(() -> {
                refreshNetwork(network);
            }, 150);
        }
    }

    /**
     * MainActivity.setCurrentFragment calls it when this page becomes the current one (when it is
     * shown, and when it resumes as the page the user comes back to): it hears network changes
     * again. The page's content is loaded by the page itself (onShown, from its view's creation).
     */
    public void onEnter() {
        setVisible(true);
    }

    /**
     * MainActivity.setCurrentFragment calls it when another page becomes the current one: this
     * page stops hearing network changes until it is entered again.
     */
    public void onLeave() {
        setVisible(false);
    }

    /**
     * Passes the activity result up to the parent BaseFragment, if any.
     */
    public boolean dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        // Walks up the chain of BaseFragment parents. The topmost one, having no BaseFragment
        // parent, answers false unless a subclass overrides this method.
        Fragment parent = getParentFragment();
        if (parent instanceof BaseFragment) {
            return ((BaseFragment) parent).dispatchActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    // Navigation...............................................................
    public void openFragment(Class<? extends BaseFragment> fragmentCls) {
        // Passes through openFragmentWith, navigateToFragment with addToStack true, navigateWith
        // with popToCurrent true and isFromMain false, and navigateWithAll with no ids, ending in
        // MainActivity.showFragment.
        openFragmentWith(fragmentCls, null);
    }

    public void openFragmentWith(Class<? extends BaseFragment> fragmentCls, Bundle args) {
        navigateToFragment(fragmentCls, args, true);
    }

    /**
     * Pop backStack to <code>fragmentCls</code>
     */
    public void popBackStackTo(Class<? extends BaseFragment> fragmentCls) {
        FragmentManager childManager = getFragmentManager();
        if (childManager != null)
            childManager.popBackStack(fragmentCls.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void showFragmentDelayed(final Class<? extends BaseFragment> fragmentCls, final long delay) {
        // The delayed post is not checked against viewDestroyed. onDestroyView clears mainHandler,
        // though, so the post is dropped if the view goes first.
        mainHandler.postDelayed(() -> openFragmentWith(fragmentCls, null), delay);
    }

    /////////// [Transaction methods]
    public void navigateTo(Class<? extends BaseFragment> fragmentCls, Bundle arguments) {
        // Unlike the other navigation methods, this asks MainActivity to replace this fragment
        // rather than calling showFragment.
        MainActivity activity = (MainActivity) getActivity();
        if (null == activity) {
            Logger.error(TAG, "error occur! activity not exist...");
            return;
        }
        activity.replaceFragment(this, fragmentCls, arguments);
    }

    /**
     * Navigate to a fragment after a specifed delay(ms).
     *
     * @param fragmentCls the target fragment class.
     * @param arguments   arguments to the target fragment.
     * @param delay       the delay to execute this navigation, in ms.
     */
    public void navigateToDelayed(final Class<? extends BaseFragment> fragmentCls, final Bundle arguments, long delay) {
        // Routes through openFragmentWith, so the target always goes onto the back stack with
        // popToCurrent true.
        mainHandler.postDelayed(() -> openFragmentWith(fragmentCls, arguments), delay);
    }

    /**
     * Navigate to a fragment.
     *
     * @param fragmentCls the target fragment class.
     * @param arguments   the arguments that shall be set to target fragment.
     */
    public void navigateToFragment(Class<? extends BaseFragment> fragmentCls, Bundle arguments, boolean addToStack) {
        navigateWith(fragmentCls, arguments, true, false, addToStack);
    }

    /**
     * Navigate to a fragment.
     *
     * @param fragmentCls the target fragment class.
     * @param arguments   the arguments that shall be set to target fragment.
     */
    public void navigateToFragmentEx(Class<? extends BaseFragment> fragmentCls, Bundle arguments,
                                     boolean popToCurrent, boolean isFromMain) {
        // Always adds to the back stack; popToCurrent and isFromMain are passed through unchanged.
        navigateWith(fragmentCls, arguments, popToCurrent, isFromMain, true);
    }

    public void navigateToWithIds(Class<? extends BaseFragment> fragmentCls, Bundle arguments, int[] ids) {
        navigateWithAll(fragmentCls, arguments, true, false, true, ids);
    }

    public boolean navigateWith(Class<? extends BaseFragment> fragmentCls, Bundle arguments,
                                boolean popToCurrent, boolean isFromMain, boolean addToStack) {
        return navigateWithAll(fragmentCls, arguments, popToCurrent, isFromMain, addToStack, null);
    }

    public boolean navigateWithAll(Class<? extends BaseFragment> fragmentCls, Bundle arguments,
                                   boolean popToCurrent, boolean isFromMain, boolean addToStack, int[] ids) {
        MainActivity activity = (MainActivity) getActivity();
        if (null == activity) {
            Logger.error(TAG, "error occur! activity not exist...");
            return false;
        }
        // Navigation is requested on behalf of findRootFragment(this). A missing activity returns
        // false without navigating.
        return activity.showFragmentWithAnim((BaseFragment) findRootFragment(this), fragmentCls, arguments,
                popToCurrent, isFromMain, addToStack, ids);
    }

    public void postDelayedTask(Runnable runnable, long delayMillis) {
        // The wrapper checks viewDestroyed again when it fires and always removes its pendingTasks
        // entry. Example: postDelayedTask(r, 150) followed by onDestroyView at 100 ms clears the
        // handler queue, so r never runs.
        Runnable task = new Runnable(){

            @Override
            public void run() {
                if (!viewDestroyed)
                    runnable.run();
                if (pendingTasks != null)
                    synchronized (pendingTasks) {
                        pendingTasks.remove(runnable);
                    }
            }
        };
        synchronized (pendingTasks) {
            pendingTasks.put(runnable, task);
        }
        mainHandler.postDelayed(task, delayMillis);
    }

    public void showConfirmDialog(String confirmMessage) {

        // Nothing is shown when detached. The first listener dismisses the dialog and then calls
        // openAppSettings; the second only dismisses.
        FragmentActivity activity = getActivity();

        if (activity == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(confirmMessage);
        builder.setPositiveButton(android.R.string.yes,
                (dialog, which) -> {
                    dialog.dismiss();
                    openAppSettings();
                });
        builder.setNegativeButton(android.R.string.no,
                (dialog, which) -> {
                    dialog.dismiss();
                });
        builder.show();
    }

    /**
     * Uses the resource-only getColor, so the colour is resolved without the fragment's theme. It
     * throws if the fragment is not attached.
     */
    protected int getColorCompat(int colorRes) {
        //noinspection deprecation
        return getResources().getColor(colorRes);
    }

    ////////////////////// 通用方法 ////////////////////////

    protected void postDelayedOnWorker(Runnable runnable, long delayMillis) {
        // Runs on the shared serial worker pool, with no viewDestroyed check and no clearing in
        // onDestroyView. Pass the same runnable to removeBackgroundTask to drop it.
        Schedulers.getSerialPool().post(runnable, delayMillis);
    }

    public void showToast(String text) {
        UiUtils.showShortToast(text);
    }

    public void setStatusBarLight(boolean isLight) {
        // Only a BaseActivity host applies the style. Any other host, or a detached fragment,
        // ignores the call.
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).applyStatusBarStyle(isLight);
        }
    }

    public boolean needsBottomSpace() {
        // Read by onCreateView. Returning false stops the bottom navigation bar spacer from being
        // added.
        return true;
    }

    public GlobalNetwork getCurrentNetwork() {
        // Asks SdkUtil on each call; the network field is only a cached copy updated by
        // onCreateView and networkListener.
        return SdkUtil.getCurrentNetwork();
    }

    /**
     * Recurses depth-first through every BaseFragment child. The base implementation only forwards
     * actionId, so any handling of it comes from overrides.
     */
    public void dispatchToChildren(int actionId) {
        FragmentManager fm = getChildFragmentManager();
        List<Fragment> list = fm.getFragments();
        if (!list.isEmpty()) {
            for (Fragment fragment : list) {
                if (fragment instanceof BaseFragment) {
                    BaseFragment f = (BaseFragment) fragment;
                    f.dispatchToChildren(actionId);
                }
            }
        }
    }

    public void postIfAlive(Runnable runnable) { // Schedule a runnable on MAIN thread if not destroyed yet.
        // The liveness check happens when the task runs, not when it is posted. The pendingTasks
        // entry lets cancelTask remove the task before it runs.
        Runnable task = () -> {
            if (!viewDestroyed)
                runnable.run();
            synchronized (pendingTasks) {
                pendingTasks.remove(runnable);
            }
        };
        synchronized (pendingTasks) {
            pendingTasks.put(runnable, task);
        }
        mainHandler.post(task);
    }

    public AlertDialog getReconnectDialog() {
        return reconnectDialog;
    }

    public void showToastRes(int resId) {
        UiUtils.showShortToastRes(resId);
    }

    protected void cancelTask(Runnable runnable) {
        if (pendingTasks == null) return;
        // Removing both the map entry and the queued wrapper stops the task. A runnable that has
        // already run, or was never posted, has no entry, and nothing happens.
        Runnable pendingTask;
        synchronized (pendingTasks) {
            pendingTask = pendingTasks.remove(runnable);
        }
        if (pendingTask != null)
            mainHandler.removeCallbacks(pendingTask);
    }

    public void onInit() {
        // Subclass may use this...
    }

    public void popBackStackSafely() {
        FragmentManager childMgr = getFragmentManager();
        // Nothing happens when no fragment manager is available.
        if (childMgr != null && !childMgr.isStateSaved()) {
            Logger.debug(TAG, "Fragment " + getClass().getSimpleName()  + " call popBackStack()");
            childMgr.popBackStack();
        }
    }

    //////////////// [Widgets]

    protected void showBluetoothDisconnectedDialog() {

        // Does nothing without a context.
        Context context = getContext();
        if (null != context) {
            // Built once and cached in reconnectDialog. Later calls reuse it and only replace its
            // show listener.
            if (null == reconnectDialog) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(R.layout.dialog_bluetooth_disconnected);
                reconnectDialog = builder.create();
            }

            // The buttons are wired each time the dialog appears. A missing window skips all of
            // the wiring.
            reconnectDialog.setOnShowListener((dialog) -> {

                Window window = reconnectDialog.getWindow();
                if (null == window) return;

                TextView toOpenTv = window.findViewById(R.id.to_open);
                TextView toReopenTv = window.findViewById(R.id.to_reopen);
                TextView toOpenLocationTv = window.findViewById(R.id.to_open_location);
                TextView copyTv = window.findViewById(R.id.tv_copy);

                // mutate gives this view its own copy of the background state, so tinting it does
                // not change other views that use the same drawable resource.
                final Drawable drawable = copyTv.getBackground().mutate();
                // changeField shapeDrawable color in runtime
                DrawableCompat.setTint(drawable, ThemeColors.getThemeMode());
                copyTv.setBackground(drawable);
                copyTv.setOnClickListener(v -> reconnectDialog.dismiss());
                // The open and reopen entries both lead to the system Bluetooth settings; the
                // third entry leads to the location settings.
                toOpenTv.setOnClickListener(v -> {
                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(intent);
                });

                toReopenTv.setOnClickListener(v -> {
                    Intent setIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(setIntent);
                });

                toOpenLocationTv.setOnClickListener(v -> {
                    Intent setIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(setIntent);
                });
            });

            reconnectDialog.show();
        }
    }

    protected void showNetworkDisconnectedDialog() {
        Context context = getContext();
        if (!PermissionUtil.isNetworkAvailable(context)) {
            // No internet: offer the airplane mode settings instead of the gateway dialog.
            MessageDialog dialog = new MessageDialog(getContext());
            // 16 dp, converted to pixels, pads all four sides of the message view.
            int dp16 = UiUtils.dpToPx(16.0f);
            dialog.getMessageView().setPadding(dp16, dp16, dp16, dp16);
            dialog.setMessageRes(R.string.internet_not_reachable);
            dialog.setButtonListener((d, button) -> {
                d.dismiss();
                // Only button 1 opens the airplane-mode settings. Any failure to start that screen
                // is swallowed, so the dialog just closes.
                if (button == 1) {
                    try {
                        startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
                    } catch (Exception e) {
                    }
                }
            });
            dialog.show();
            return;
        }
        // Built fresh on each call, unlike the cached Bluetooth dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(R.layout.dialog_gateway_disconnected);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dlg -> {
            Window window = dialog.getWindow();
            if (null == window) return;
            View copyTv = window.findViewById(R.id.tvCopy);
            GlobalNetwork network = this.network;
            View tvNotice = window.findViewById(R.id.tvNotice);
            TextView tvConnection = window.findViewById(R.id.tvConnection);

            NetworkStatus status = network.getSchedule();
            NetworkStatus.ReachabilityState phoneToServer = status.getPhoneToServer();

            // Only the phone-to-server leg is inspected. Unreachable with a 5xx code, such as 503,
            // shows the notice view; unreachable with any other code, such as 404 or 0, turns the
            // connection text red. A reachable state leaves the layout unchanged.
            if (phoneToServer == NetworkStatus.ReachabilityState.UNREACHABLE) {
                int code = status.phoneToServerStatusCode;
                if (code >= 500 && code < 600) { // 5XX...
                    tvNotice.setVisibility(View.VISIBLE);
                } else {
                    tvConnection.setTextColor(com.oe.platform.android.util.UiUtils.getColor(R.color.red));
                }
            }

            // The copy button gets a background tinted with the theme mode colour and dismisses
            // the dialog when clicked.
            copyTv.setBackground(com.oe.platform.android.util.UiUtils.getTintedDrawable(R.drawable.round_rect_orange, ThemeColors.getThemeMode()));
            copyTv.setOnClickListener(v -> dialog.dismiss());
        });
        dialog.show();
    }

    /**
     * Read by onCreateView. Returning true leaves out the status bar spacer.
     */
    public boolean isFullScreen() {
        return false;
    }

    public String getFragmentName() {
        return this.getClass().getSimpleName();
    }

    /**
     * Null before the view is created, when the fragment is full screen, or when onCreateView
     * returned before adding spacers.
     */
    public View getStatusBarView() {
        return statusBarView;
    }

    public void runOnUiThread(Runnable runnable) {
        // Compares thread ids. On the main thread the runnable runs at once; otherwise it is
        // queued on mainHandler with no viewDestroyed check, though onDestroyView still drops it
        // if it is still queued.
        if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Value from the last completed refreshNetworkThen; false before any fetch has answered.
     */
    public boolean isConnected() {
        return connected;
    }

    public boolean isReachable() {
        return reachable;
    }

    public void onShown() {

    }

    /** Back goes to the page first: true when the page handled it (the pages answer in isNestedActive). */
    public boolean onBackPressed() {
        return isNestedActive();
    }

    /**
     * Null before onCreateView and after onDestroyView.
     */
    protected LinearLayout getContentLayout() {
        return contentLayout;
    }

    /**
     * Runs the task on the shared serial worker pool, off the UI thread (every caller hands it the
     * page's loading work and returns to the UI through postIfAlive); removeBackgroundTask drops
     * one that is still waiting.
     */
    protected void runBackgroundTask(Runnable runnable) {
        Schedulers.getSerialPool().post(runnable);
    }

    protected void removeBackgroundTask(Runnable runnable) {
        // Only removes work that is still waiting on the serial pool.
        Schedulers.getSerialPool().remove(runnable);
    }

    public boolean isNestedActive() {
        // Like dispatchActivityResult, it defers to the nearest BaseFragment parent and answers
        // false at the top.
        Fragment parent = getParentFragment();
        if (parent instanceof BaseFragment) {
            return ((BaseFragment) parent).isNestedActive();
        }
        return false;
    }

    /**
     * Called from the final onPause after the change listener is unregistered. Exceptions thrown
     * here are caught, sent to Crashlytics and shown as a toast.
     */
    public void onPaused() {

    }

    /**
     * Called last from the final onResume. Exceptions are caught and reported the same way as for
     * onPaused.
     */
    public void onResumed() {

    }

    public void onPrepare() {

    }

    public void openAppSettings() {
        Context context = getContext();
        if (context == null) return;
        // The package URI points the settings screen at this application.
        Uri uri = Uri.parse("package:com.oe.platform.android.white.neutral");
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        context.startActivity(intent);
    }

    public void onViewDestroyedHook() {
        // Subclass may override this to do something after the view has been destroyed...
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so network switch tracking spans the whole
        // fragment lifetime, not just the view's.
        CoreData.getInstance().networkListeners.add(networkListener);
    }

    /**
     * Final, so every subclass gets the same wrapping and supplies only createContentView. A
     * detached fragment gets no view.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if (activity == null) return null;

        // Reapplies the stored language to the activity before any content is created.
        Global.setLanguage(Global.getLanguage(), activity);

        try {
            // Captured first because the spacer check below depends on whether a network exists.
            network = getCurrentNetwork();

            rootLayout = new LinearLayout(activity);
            ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rootLayout.setLayoutParams(rootParams);
            rootLayout.setOrientation(LinearLayout.VERTICAL);

            RelativeLayout contentParent = new RelativeLayout(activity);
            // The content's parent gets weight 1 below, so it takes whatever height the status and
            // bottom spacers leave.
            contentLayout = createContentView(inflater, contentParent, savedInstanceState);
            contentParent.addView(contentLayout);

            // Set only once the content exists, so tasks that are checked from now on see the view
            // as alive.
            viewDestroyed = false;
            rootLayout.addView(contentParent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

            // Without a network only these pages get the status and navigation bar views.
            String tag = this.getClass().getSimpleName();
            // Example: with no network, a class named DeviceListFragment matches none of the
            // substrings and returns without spacers, while SettingsFragment contains "Setting"
            // and continues.
            if (network == null
                    && !tag.contains("Splash")
                    && !tag.contains("Login")
                    && !tag.contains("Register")
                    && !tag.contains("About")
                    && !tag.contains("Load")
                    && !tag.contains("Browser")
                    && !tag.contains("Main")
                    && !tag.contains("More")
                    && !tag.contains("Setting")
                    && !tag.contains("Language")
                    && !tag.contains("Module")
                    && !tag.contains("Style")
                    && !tag.contains("ThemeColor")
                    && !tag.contains("Help")) {
                return rootLayout;
            }

            try {
                // The status spacer goes at index 0, above the content, using the height from
                // AppSettings and the theme's status bar colour.
                if (!isFullScreen()) {
                    statusBarView = new View(activity);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, AppSettings.getStatusBarHeight());

                    statusBarView.setLayoutParams(layoutParams);

                    int statusBarColor = ThemeColors.getStatusBarColor();
                    statusBarView.setBackgroundColor(statusBarColor);
                    rootLayout.addView(statusBarView, 0);
                }

                // The bottom spacer is only added on API 19 and 20, from KITKAT up to but not
                // including LOLLIPOP, when the device has a navigation bar. It is appended after
                // the content.
                if (needsBottomSpace() && UiUtils.hasNavigationBar(activity)
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                    bottomBarView = new View(activity);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, AppSettings.getNavBarHeight());

                    bottomBarView.setLayoutParams(layoutParams);
                    bottomBarView.setBackgroundColor(ThemeColors.opaqueBlack());
                    rootLayout.addView(bottomBarView, rootLayout.getChildCount());
                }
            } catch (Exception e) {
                // A failure while adding spacers is only printed, and the root is still returned
                // without the missing spacer.
                e.printStackTrace();
            }

            return rootLayout;
        } catch (Exception e) {
            // Any other failure is reported to Crashlytics and shown as a toast, and a bare View
            // is returned. viewDestroyed is still cleared, so posted tasks keep running.
            e.printStackTrace();
            Crashlytics.logException(e);
            UiUtils.showToastText(getString(R.string.internal_error) + ":1005", false);
            viewDestroyed = false;
            return new View(activity);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        CoreData.getInstance().networkListeners.remove(networkListener);
    }

    @Override
    public void onDestroyView() {
        // Set first, so any task that is reached from now on is skipped.
        viewDestroyed = true;
        if (loadingView != null) {
            loadingView.reset();
        }
        // Drops everything still queued on mainHandler, whether it came from postIfAlive,
        // postDelayedTask, runOnUiThread or delayed navigation.
        mainHandler.removeCallbacksAndMessages(null);
        // Layouts are released, so getContentLayout returns null until the next onCreateView.
        contentLayout = null;
        rootLayout = null;

        try {
            // The hook runs after the view state is cleared. An exception from it is caught and
            // reported, so super.onDestroyView still runs.
            onViewDestroyedHook();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            UiUtils.showToastText(getString(R.string.internal_error) + ":1008",false);
        }
        super.onDestroyView();
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Change events stop while paused; the switch listener registered in onCreate stays in
        // place.
        CoreData.getInstance().gatewayListeners.remove(networkChangeListener);

        try {
            onPaused();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            UiUtils.showToastText(getString(R.string.internal_error) + ":1007",false);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        Logger.verbose(TAG, this.getClass().getSimpleName() + " onResume...");

        CoreData.getInstance().gatewayListeners.add(networkChangeListener);

        // The listener is registered before visible becomes true, and an immediate refresh
        // follows. Whenever visible was false, setVisible also schedules a second refresh 150 ms
        // later.
        setVisible(true);

        refreshNetwork(network);

        try {
            // Fragments created with the boolean argument inViewPager set to true do not report
            // themselves to MainActivity as the current fragment.
            if (getArguments() == null || !getArguments().getBoolean("inViewPager", false)) {
                notifyCurrentFragment(this);
            }

            onResumed();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            UiUtils.showToastText(getString(R.string.internal_error) + ":1006",false);
        }
    }
}
