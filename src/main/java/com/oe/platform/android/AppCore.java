/*
 * Connects the app to the CoreData SDK. The constructor sets up UI, settings, widget and mesh
 * helpers on the calling thread, then a serial background task restores the saved account, starts
 * CoreData and registers three listeners: SDK state, network changes and gateway devices. Those
 * listeners turn SDK events into toasts, a Bluetooth-restart dialog, system notifications, and
 * removal of stale entries from RecentTargets and Global. The handler is created before
 * registration, so it exists whenever a listener posts to it. Init failures are counted in
 * preferences, and repeated failures trigger a database reset.
 */
package com.oe.platform.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import app.account.AccountManager;

import com.oe.platform.android.activity.MainActivity;
import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.common.RecentTargets;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.entity.JoinRequest;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.util.CategoryList;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.peldebex.widget.WidgetInitializer;
import com.ws.up.base.comm.DeviceLowInfo;
import com.ws.up.base.comm.MeshLan;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkEventDispatcher;
import com.ws.up.frame.network.NetworkSharing;
import com.ws.up.frame.network.PermissionTable;
import com.ws.up.frame.network.UserProfile;
import com.ws.up.frame.v1.ProductRepository;
import com.ws.up.ui.config.UiFeedbackHelper;
import com.ws.utils.OrmManager;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;
import com.ws.utils.logging.Logger;

import app.service.channel.DataChannelManager;

import java.io.File;
import java.util.ArrayList;

public class AppCore {

    static final String logTag = "m";

    /**
     * Set true only after CoreData has started and every listener is registered in the background
     * init task; nothing here sets it back to false.
     */
    public static boolean sdkInitialized = false;

    App app;
    private CoreData coreData;
    /**
     * Created in initCore on the thread that builds AppCore, so posted work runs on that thread's
     * looper; used for the delayed Bluetooth re-enable and for adding targets.
     */
    private Handler handler;

    /**
     * Added to coreData.stateDispatcher in the background init task, so it receives no callbacks
     * before that point.
     */
    CoreData.CoreListener coreListener = new CoreData.CoreListener() {

        @Override
        public void onSelfKill() {
            Logger.info(logTag, "Self kill app...");
            App.killApp();
        }

        @Override
        public void onBleState(int state) {
            // Every state is handled by a post to the main looper, so the switch runs on the UI
            // thread whichever thread the SDK calls from.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(() -> {
                switch (state) {
                    // The not-supported toast appears only when the SDK state is 3, the value
                    // initCore sets after a successful start.
                    case 2:
                        if (CoreData.getInstance().getState() == 3) {
                            UiUtils.showToastRes(R.string.ble_not_supportted, true);
                        }
                        break;
                    case 1:
                    case 0:
                        Logger.info(logTag, "Require user to enable Bluetooth...");
                        break;
                    // The unstable-Bluetooth dialog is skipped when the current network is held by a
                    // connected LAN,
                    // no activity is attached, Bluetooth is off or faulty, or a dialog already
                    // exists.
                    case 3:
                        GlobalNetwork lock = CoreData.getInstance().getCurrentNetwork();
                        if (lock != null && lock.isConnectedAny()) {
                            return;
                        }

                        MainActivity act = App.currentActivity;
                        if (act == null || !CoreData.getInstance().isBleOn() || CoreData.getInstance().hasBleFault() ||
                                bleUnstableDialog != null) {
                            return;
                        }

                        act.runOnUiThread(() -> {
                            // Checked again on the UI thread because another post may have created
                            // a dialog in between; the dialog is also suppressed while
                            // bleUnstableChecker does not report elapsed.
                            if (bleUnstableDialog != null || !bleUnstableChecker.isElapsed()) {
                                return;
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(act);
                            builder.setView(R.layout.dialog_ble_unstable);
                            final AlertDialog dlg = builder.create();
                            // Stored before show, so repeated state-3 callbacks see a non-null
                            // dialog and return early.
                            bleUnstableDialog = dlg;

                            dlg.setOnShowListener(dlgShow -> {
                                Window w = dlg.getWindow();
                                if (w == null) {
                                    return;
                                }
                                // Color 0 is fully transparent, so only the custom layout is
                                // drawn.
                                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                // Reopen turns the adapter off and schedules enable 3000 ms later
                                // on handler, so the dialog closes at once while the radio
                                // restarts; with no adapter it only dismisses.
                                w.findViewById(R.id.tv_reopen).setOnClickListener(view -> {
                                    BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
                                    if (ba != null) {
                                        ba.disable();

                                        handler.postDelayed(ba::enable, 3000);
                                    }

                                    dlgShow.dismiss();
                                });

                                w.findViewById(R.id.tv_cancel).setOnClickListener(view -> dlgShow.dismiss());
                            });

                            // Any dismissal stops the checker and clears the field, so a later
                            // state-3 callback can show a new dialog once the checker allows it.
                            dlg.setOnDismissListener(dlgClose -> {
                                bleUnstableChecker.stop();
                                bleUnstableDialog = null;
                            });

                            dlg.show();
                        });
                        break;
                }
            });
        }

        @Override
        public void onRefreshRequest(int code, String errorType, String msg) {
            // Refresh requests are passed unchanged to the account refresher.
            AccountManager.getInstance().getRefresher().onRemoteLogout(code, errorType, msg);
        }

        @Override
        public void onNotification(CoreData.Notifications.Notification notification) {
            if (notification == null) {
                Logger.warn(logTag, "Skipped a null notification: " + notification);
                return;
            }

            if (notification.vibrate) {
                UiFeedbackHelper.vibrate(true);
            }

            // Only type 2 is shown, with duration > 0 passed as the toast's boolean flag; any
            // other type is only logged.
            switch (notification.type) {
                case 2: {
                    UiFeedbackHelper.showToast(notification.messageRes, notification.duration > 0);
                    break;
                }
                default:
                    Logger.error(logTag, "Get a not support notification from CoreData: " + notification);
                    break;
            }
        }

        @Override
        public void onNetworkQuit(GlobalNetwork network) {
            Logger.debug(logTag, "SDK quit new network: " + network);

            if (network == null) {
                Logger.error(logTag, "Cannot process quit network because param not valid, network: " + network);
                return;
            }

            // Mirrors the subscribe done in onNetworkJoined for the same network.
            SdkUtil.unsubscribePushTopic(network);

            UiFeedbackHelper.showToast(
                    UiFeedbackHelper.getResString(R.string.already_quit_network) + ": "
                            + network.getNetworkName(),
                    true);
        }

        @Override
        public void onJoinRequest(final GlobalNetwork network, final UserProfile request,
                                  final PermissionTable perms, final long createUtc, final long expiresInMs) {
            Logger.debug(logTag, "SDK request user to check new joiner: " + request);

            if (network == null || request == null) {
                String msg = "Cannot process joiner's request because param not valid, network: "
                        + network + ", request: " + request;
                Logger.error(logTag, msg);
                return;
            }

            if (App.currentActivity == null) {
                Logger.error(logTag, "WTF?! Activity == null!!");
                return;
            }

            if (perms == null) {
                Logger.warn(logTag,"Receive invalid network joining request! perms == null!!");
                return;
            }

            // Rejects requests with a zero creation time or lifetime, or that have expired, with
            // one second of slack. Example: createUtc 10000 and expiresInMs 5000 give 16000, so
            // the request is dropped once the clock reaches 16000.
            if (createUtc == 0L || expiresInMs == 0L || createUtc + expiresInMs + 1000L <= System.currentTimeMillis()) {
                Logger.warn(logTag, "Invalid join request! createUtc =  " + createUtc + ", expiresInMs = " + expiresInMs);
                return;
            }

            Logger.verbose(logTag,"Receive valid network joining request: " + perms.toJson().toString());

            // Valid requests are handed to the attached MainActivity's queue rather than shown
            // here.
            App.currentActivity.enqueueJoinRequest(new JoinRequest(network, request, perms, createUtc, expiresInMs));
        }

        @Override
        public void onNetworkJoined(GlobalNetwork network) {
            Logger.debug(logTag, "SDK joined new network: " + network);

            if (network == null) {
                String msg = "Cannot process joined network because param not valid, network: " + network;
                Logger.error(logTag, msg);
                return;
            }

            // Subscribes to the network's push topic; onNetworkQuit removes the subscription.
            SdkUtil.subscribePushTopic(network);

            UiFeedbackHelper.showToast(
                    UiFeedbackHelper.getResString(R.string.join_network) + ": "
                            + network.getNetworkName(),
                    true);
        }
    };

    /**
     * Static so resetBleChecker can act without an instance; non-null from creation until the
     * dismiss listener clears it.
     */
    private static Dialog bleUnstableDialog;
    /**
     * Gates the unstable-Bluetooth dialog with a 300000 ms interval; stopped when the dialog
     * closes and reset through resetBleChecker.
     */
    private static Util.ElapsedTimer bleUnstableChecker = new Util.ElapsedTimer(300_000);

    public static void resetBleChecker() {
        bleUnstableChecker.reset();
    }

    /**
     * Keeps cached UI targets in step with the network. Removed devices, contents, addresses and
     * statuses are dropped from the recent list, and removed or updated devices are dropped from
     * Global.
     */
    private NetworkEventDispatcher.NoOpNetworkListener networkListener = new NetworkEventDispatcher.NoOpNetworkListener() {
        @Override
        public void onDeviceRemoved(final GlobalNetwork network, final NetworkConfig.DeviceBaseConfig config) {
            if (config != null) {
                RecentTargets.deleteRecent(new Target(config), null);

                Target t = new Target(config);
                Global.removeTarget(t);
            }
        }

        @Override
        public void onContentRemoved(final GlobalNetwork network, final NetworkConfig.ContentTrans trans) {
            RecentTargets.deleteRecent(new Target(trans), null);
        }

        @Override
        public void onDeviceStatusChanged(GlobalNetwork network, NetworkConfig.DeviceBaseConfig config, int change) {
            // Updated devices leave Global but stay in the recent list.
            super.onDeviceStatusChanged(network, config, change);

            if (config != null) {
                Target t = new Target(config);
                Global.removeTarget(t);
            }
        }

        @Override
        public void onAddressChanged(final GlobalNetwork network,
                final NetworkConfig.NetworkAddressConfig extendConfig, final int action) {
            // Only action 1 removes the address from the recent list; other actions are ignored.
            if (action == 1) {
                RecentTargets.deleteRecent(new Target(extendConfig), null);
            }
        }

        @Override
        public void onStatusConfigChanged(final GlobalNetwork network,
                                    final NetworkConfig.NetworkStatusConfig extendConfig, final int action) {
            if (action == 1) {
                RecentTargets.deleteRecent(new Target(extendConfig), null);
            }
        }

        @Override
        public void onMessageStatusChanged(GlobalNetwork network,
                              NetworkConfig.NetworkMessage msg, NetworkConfig.NetworkMessage.MessageStatus status) {
            super.onMessageStatusChanged(network, msg, status);

            // Nothing is shown unless all four checks pass: there is a network, an activity is
            // attached, there is a message, and its status is Arrived.
            Activity act = App.currentActivity;
            if (network == null) {
                return;
            }

            if (act == null) {
                return;
            }

            if (msg == null) {
                return;
            }

            if (msg.status != NetworkConfig.NetworkMessage.MessageStatus.Arrived) {
                return;
            }

            if ("tag".equals(msg.type)) {
                // Look for an over-current, over-voltage or no-load tag.
                ArrayList<NetworkConfig.NetworkMessage.MessageTag> tags = msg.getTags();
                // The first tag with one of the three ids wins, and later matching tags in the
                // same message are ignored.
                NetworkConfig.NetworkMessage.MessageTag currentTag = null;
                for (NetworkConfig.NetworkMessage.MessageTag tag : tags) {
                    if (tag.tagId == 46 || tag.tagId == 47 || tag.tagId == 48) {
                        currentTag = tag;
                        break;
                    }
                }
                if (currentTag == null) {
                    return;
                }

                // The device's config supplies the name for the notification text; when it is
                // null, no notification is posted.
                NetworkConfig.DeviceBaseConfig device = network.getConfigOrLocal(msg.targetId);
                if (device == null) {
                    return;
                }

                final String notification_id = "com.peldebex.notification";
                NotificationCompat.Builder builder = new NotificationCompat.Builder(act, notification_id);
                builder.setSmallIcon(R.mipmap.ic_launcher);
                switch (currentTag.tagId) {
                    case 46:
                        builder.setContentText(UiUtils.formatString(R.string.device_over_current, device.deviceName));
                        break;
                    case 47:
                        builder.setContentText(UiUtils.formatString(R.string.device_over_voltage, device.deviceName));
                        break;
                    case 48:
                        builder.setContentText(UiUtils.formatString(R.string.device_noload, device.deviceName));
                        break;
                }

                NotificationManager notificationManager =
                        (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager == null) {
                    return;
                }
                // From Android 8.0 a notification must belong to a channel; creating an existing
                // channel again is allowed, so this runs for every alert.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(notification_id, "Message", NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                }

                // The fixed id 1000 makes each new alert replace the previous one instead of
                // stacking.
                notificationManager.notify(1000, builder.build());
            }
        }
    };

    /**
     * Limits reset-device toasts to times when this 60000 ms timer reports elapsed.
     */
    private Util.ElapsedTimer resetThrottle = new Util.ElapsedTimer(60_000);

    /**
     * Alerts the user when a reset device is found.
     */
    private NetworkEventDispatcher.NoOpGatewayListener deviceListener = new NetworkEventDispatcher.NoOpGatewayListener() {

        @Override
        public void onDeviceGatewayAdded(NetworkConfig.DeviceBaseConfig config, DeviceLowInfo info) {
            // Ignored until the SDK state is 3, which initCore sets after a successful start.
            if (config == null || CoreData.getInstance().getState() != 3) {
                return;
            }

            // Only devices already known by id produce a toast, and the known record r, not the
            // incoming config, becomes the Global target.
            NetworkConfig.DeviceBaseConfig r = SdkUtil.findDeviceById(config.devId);
            if (r != null && resetThrottle.isElapsed()) {
                UiUtils.showToastText(UiUtils.getStringRes(R.string.found_reset_device) + ": "
                        + config.deviceName, true);

                // Posted through handler so Global is changed on the thread that created AppCore.
                handler.post(() -> Global.addTarget(new Target(r)));
            }
        }

    };

    /**
     * Must run on a thread with a Looper, because initCore creates a Handler with the no-argument
     * constructor.
     */
    public AppCore(App app) {
        this.app = app;
        initCore();
    }

    /**
     * Every configuration change reloads the categories; the new configuration itself is not
     * passed on.
     */
    public void onConfigChanged(Configuration config) {
        Logger.debug(logTag, "onConfigurationChanged....");
        CategoryList.reloadCategories();
    }

    public void initCore() {
        handler = new Handler();
        initHook();

        UiUtils.init(handler, app.getApplicationContext());
        SdkUtil.init(handler, app.getApplicationContext());
        AppSettings.setAppContext(app.getApplicationContext());

        WidgetInitializer.init(app);
        UiFeedbackHelper.init(app);

        // Both static contexts point at the application before the background task first uses
        // CoreData.
        OrmManager.context = CoreData.appContext = app;
        NetworkSharing.SharedNetwork.shareBaseUrl = "https://share.example/mark/comm";

        // init default language.
        Global.setLanguage(Global.getLanguage(), app);

        MeshLan.ServicePort.attach(null).bindMeshService();

        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Chains onto the previous default handler: the exception is logged and recorded through
        // CoreData first, then passed on so the platform's normal crash handling still happens.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Logger.error(logTag, "Thread gets uncaughted exception(thread: " + thread + " ): " + throwable.getLocalizedMessage());
            CoreData.handleException(throwable);

            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
        });

        // Runs on the serial pool, off the calling thread, so the SDK and its listeners only
        // become active once this task reaches them.
        TaskPool.getSerialPool().execute(() -> {
            final AccountManager account = AccountManager.getInstance();

            final SharedPreferences pref = app.getSharedPreferences("acc", Context.MODE_PRIVATE);
            // Restores the stored account JSON, defaulting to an empty object when nothing was
            // saved.
            account.restoreFrom(pref.getString("acc", "{}"));

            AccountListener accListener = new AccountListener(this);
            account.getRefresher().sessionEvents.addListener(accListener);

            // An account restored as logged in runs the listener's login path directly here,
            // because the listener has only just been attached.
            if (account.isNormalLogin()) {
                Logger.info(logTag, "Account already login, start bind all account events.");
                accListener.onLoggedIn();
            } else {
                Logger.debug(logTag, "Account not login, all account bind events not done.");
            }

            final SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(app);
            // Count of consecutive init failures, kept across launches in the default preferences.
            int failedTimes = pref2.getInt("initAppFailedTimes", 0);
            try {
                Logger.info("CoreData.core", "onCreate start called, sdkInit: " + sdkInitialized
                        + ", in thread:" + Thread.currentThread().getName() +
                        ", in process: " + app.getApplicationInfo().processName);

                coreData = CoreData.getInstance();
                coreData.settings.setLegacyMode(AppSettings.isLegacyMode());

                ProductRepository.getInstance().loadCacheFromDatabase();

                coreData.setLocalId(new UniId(AccountManager.getGlobalTermId()));
                // Without a normal login and a token, CoreData keeps only the local id set above.
                if (account.isNormalLogin() && account.getAccessToken() != null) {
                    coreData.updateSession(account.getDisplayName(), account.getUserId(),
                            account.getAccessToken(), AccountManager.getGlobalTermId());
                }

                coreData.stateListeners.add(coreListener);
                coreData.networkListeners.add(networkListener);
                coreData.gatewayListeners.add(deviceListener);

                Logger.info("CoreData.core", "onCreate end called in thread:" + Thread.currentThread().getName());
                // onBleState and onGatewayDevice check for state 3 before acting, so setting it
                // here, after the listeners are added, enables them.
                coreData.setSdkState(3);

                sdkInitialized = true;

                DataChannelManager.getInstance().addListener(new DataChannelListener(this));

                Logger.info(logTag, "CoreDate Resume succ!");
                failedTimes = 0;
            } catch (Throwable e) {
                Logger.errorWithThrowable(logTag, "App init failed when onCreate()! ", e);
                e.printStackTrace();

                // Reset the database after repeated init failures.
                if (++failedTimes >= 3) {
                    Logger.error(logTag, "CoreDate Init() failed for too many times, prepare to " +
                            "Reset DBManager, exception: " + e);

                    // Example: a stored count of 2 becomes 3 on this failure, so the database is
                    // reset and the count returns to 0.
                    if (coreData != null) {
                        coreData.resetDatabase();
                    } else {
                        // No instance to reset through: the database file is deleted directly.
                        SQLiteDatabase.deleteDatabase(new File(app.getDir("SQLite", Context.MODE_PRIVATE), "com.ws"));
                    }
                    failedTimes = 0;
                }
                // Rethrown after counting so the failure still reaches the pool.
                throw e;
            } finally {
                // Writes the current count whether init succeeded or failed.
                pref2.edit().putInt("initAppFailedTimes", failedTimes).apply();
            }
        });

    }

    /**
     * Saves the serialized account under the same preference name and key that initCore restores
     * from.
     */
    public void saveAccount() {
        app.getSharedPreferences("acc", Context.MODE_PRIVATE).edit().putString("acc", AccountManager.getInstance().serialize()).apply();
    }

    /**
     * Called first in initCore, before the UI and SDK helpers are set up.
     */
    private void initHook() {

    }

}
