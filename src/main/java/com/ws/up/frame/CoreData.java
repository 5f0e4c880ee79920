/*
 * The SDK core: one process-wide instance that joins the parts. The first getInstance call builds
 * it and start() brings it up: the settings are loaded from ConfigManager's storage file, the
 * networks saved through OrmManager are restored into the network manager and the saved current
 * network is selected again, the comm manager (AddrToSvrMapper), the periodic tasks and the idle
 * check start, and the device and group listeners are registered. CoreData is itself a
 * NetworkEventDispatcher: every network the manager holds gets a NetworkEventForwarder and a
 * gateway NetworkListener, so each network event reaches the listeners registered here. SDK state changes go
 * to stateObservers, core events (cloud state, Bluetooth, join requests, refresh requests,
 * notifications) to stateListeners.
 */
package com.ws.up.frame;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ws.up.base.comm.AddrToSvrMapper;
import com.ws.up.base.services.TaskManager;
import com.ws.up.config.ConfigManager;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.account.UserNetworkAccount;
import com.ws.up.frame.device.DirectLink;
import com.ws.up.frame.device.LinkRegistry;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.GlobalNetworkManager;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkEventDispatcher;
import com.ws.up.frame.network.NetworkRouter;
import com.ws.up.frame.network.NetworkSyncManager;
import com.ws.up.frame.network.PermissionTable;
import com.ws.up.frame.network.UserProfile;
import com.ws.up.frame.session.GroupManager;
import com.ws.up.frame.solution.VendorManager;
import com.ws.utils.HttpApiPool;
import com.ws.utils.ListenerList;
import com.ws.utils.LocaleHelper;
import com.ws.utils.OrmManager;
import com.ws.utils.TaskPool;
import com.ws.utils.logging.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CoreData extends NetworkEventDispatcher {
    private static final String TAG = "CoreData";

    /** The application context; AppCore sets it before the first getInstance call. */
    public static Context appContext;
    /** When this process started the SDK. */
    public static long startTime = System.currentTimeMillis();

    private static CoreData instance;

    /** SDK state observer; SplashFragment waits for a state of 2 or more. */
    public interface StateListener {
        void onStateChanged(CoreData sdk, int newState, int errorCode);
    }

    /** Core events; every method does nothing unless overridden. */
    public interface CoreListener {
        default void onSelfKill() {}
        default void onBleState(int state) {}
        default void onRefreshRequest(int code, String errorType, String msg) {}
        default void onNotification(Notifications.Notification notification) {}
        default void onNetworkQuit(GlobalNetwork network) {}
        default void onJoinRequest(GlobalNetwork network, UserProfile request, PermissionTable perms,
                                   long createUtc, long expiresInMs) {}
        default void onNetworkJoined(GlobalNetwork network) {}
        default void onCbsStateChanged(int cbsState) {}
    }

    /** Notifications handed to the app. */
    public static class Notifications {
        public static class Notification {
            public String title;
            public String content;
            public boolean importance;
            /** A vip notification also vibrates. */
            public boolean vip;
            public boolean vibrate;
            public long occurUtc = System.currentTimeMillis();
            /** 2 = a toast of messageRes, shown long when duration > 0. */
            public int type;
            public int messageRes;
            public int duration;

            public Notification(String title, String content, boolean importance, boolean vip) {
                this.title = title;
                this.content = content;
                this.importance = importance;
                this.vip = vip;
                this.vibrate = vip;
            }

            @Override
            public String toString() {
                return "Notification{type=" + type + ", title=" + title + ", content=" + content + "}";
            }
        }
    }

    /** Handler of ConfigManager's storage: fills the map on save and reads it back on load. */
    public interface ConfigHandler {
        void onConfigSaving(Map<String, Object> config);

        void onConfigLoaded(Map<String, Object> config);
    }

    /** The core settings kept in ConfigManager's storage file. */
    public class Settings {
        private boolean loaded = false;
        private boolean legacyMode = false;
        /** The network selected when the settings were last saved. */
        UniId currentNetworkId = null;

        public boolean isLoaded() {
            return loaded;
        }

        /** Loads the storage file once, or again when force is set. */
        public synchronized void load(boolean force) {
            if (!loaded || force) {
                configManager.load();
                loaded = true;
            }
        }

        public void save() {
            configManager.save();
        }

        public boolean isLegacyMode() {
            return legacyMode;
        }

        public void setLegacyMode(boolean legacyMode) {
            this.legacyMode = legacyMode;
        }
    }

    private final ConfigHandler configHandler = new ConfigHandler() {
        @Override
        public void onConfigSaving(Map<String, Object> config) {
            config.put("legacyMode", settings.legacyMode);
            GlobalNetwork current = getCurrentNetwork();
            if (current != null) config.put("currentNetworkId", current.getLocalId().toString());
            taskManager.save(config);
        }

        @Override
        public void onConfigLoaded(Map<String, Object> config) {
            Object legacy = config.get("legacyMode");
            if (legacy instanceof Boolean) settings.legacyMode = (Boolean) legacy;
            Object current = config.get("currentNetworkId");
            if (current != null) settings.currentNetworkId = new UniId(current.toString());
            taskManager.restore(config);
        }
    };

    public final Settings settings = new Settings();
    private ConfigManager configManager;
    /** The signed-in user; the local user until updateSession names another. */
    public UserNetworkAccount account = new UserNetworkAccount("", UniId.STAMP_ID);
    public final GlobalNetworkManager networkManager = new GlobalNetworkManager();
    public NetworkSyncManager syncManager;
    /** The comm manager: routes packets to the mesh and IP lans. */
    public AddrToSvrMapper comms;
    /** Live devices by network. */
    public final LinkRegistry deviceManager = new LinkRegistry();
    public final GroupManager groupManager = GroupManager.getInstance();
    /** Device contexts from the vendor configuration. */
    public final VendorManager vendors = new VendorManager("vendor.json", "vendor.json");
    public final HttpApiPool httpPool = new HttpApiPool(new String[]{SysConfig.apiUrl});
    /** Core events. */
    public final ListenerList<CoreListener> stateListeners = new ListenerList<>();
    /** SDK state changes. */
    public final ListenerList<StateListener> stateObservers = new ListenerList<>();
    TaskManager taskManager;
    private final Map<UniId, NetworkRouter> routers = new HashMap<>();
    private final NetworkEventForwarder networkForwarder = new NetworkEventForwarder(this);
    private final com.ws.up.frame.NetworkListener gatewayRelay = new com.ws.up.frame.NetworkListener(this);
    private DirectLink localDevice;
    private int state = 0;
    private int appState = 0;

    public static synchronized CoreData getInstance() {
        if (instance == null) {
            instance = new CoreData();
            instance.start();
        }
        return instance;
    }

    public static ConfigHandler getConfigHandler() {
        return getInstance().configHandler;
    }

    /** The current language tag in lower or mixed case, e.g. "zh-CN". */
    public static String getLocale() {
        Locale locale = LocaleHelper.getLocale();
        return (locale != null ? locale : Locale.getDefault()).toLanguageTag();
    }

    /** Logs an exception that the SDK caught. */
    public static void handleException(Throwable e) {
        Logger.errorWithThrowable(TAG, "Exception caught: " + e, e);
    }

    /** Run by TaskManager every three minutes: saves the settings and resyncs due networks. */
    public static void periodicCheck() {
        CoreData core = getInstance();
        core.settings.save();
        if (core.syncManager != null) core.syncManager.syncIfDue();
    }

    private void start() {
        startTime = System.currentTimeMillis();
        if (OrmManager.context == null) OrmManager.context = appContext;
        // Initializing NetworkConfig makes every network table before anything reads one.
        new NetworkConfig();
        configManager = new ConfigManager();
        taskManager = new TaskManager(this);
        syncManager = new NetworkSyncManager(account);
        syncManager.switchUser(account.getUserId());

        networkListeners.add(deviceManager.listener);
        networkListeners.add(groupManager.networkListener);

        settings.load(false);
        comms = new AddrToSvrMapper(new StateDispatcher(this), account.getUserId());
        restoreNetworks();

        taskManager.start();
        TaskPool.getParallelPool().schedule(new IdleCheckTask(this), 60000L, 60000L);
        setSdkState(2);
    }

    /** Brings back the user's networks saved through OrmManager and selects the saved current one. */
    private void restoreNetworks() {
        for (NetworkConfig.DeviceRecord record : networkManager.findConfigs(account.getUserId())) {
            networkManager.restoreNetwork(record);
        }
        GlobalNetwork current = settings.currentNetworkId == null ? null
                : networkManager.getNetwork(settings.currentNetworkId);
        if (current != null) networkManager.switchTo(current, false);
    }

    /** Hands the network's events on to the listeners registered here. */
    public void attach(GlobalNetwork network) {
        if (network == null) return;
        network.networkListeners.add(networkForwarder);
        network.gatewayListeners.add(gatewayRelay);
    }

    /** The router of the given network, made on first use. */
    public synchronized NetworkRouter routerOf(GlobalNetwork network) {
        NetworkRouter router = routers.get(network.getLocalId());
        if (router == null || router.network != network) {
            router = new NetworkRouter(network);
            routers.put(network.getLocalId(), router);
        }
        return router;
    }

    /** The route from this terminal to the configured device; null when it is unreachable. */
    public NetworkRouter.RouteResult route(NetworkConfig.DeviceBaseConfig config) {
        GlobalNetwork network = config == null ? null : networkManager.getNetwork(config.networkId);
        return network == null ? null : routerOf(network).findRoute(config.devId);
    }

    public GlobalNetwork getCurrentNetwork() {
        return networkManager.getCurrentNetwork();
    }

    /** This terminal as a device; null until setLocalId. */
    public DirectLink getLocalDevice() {
        return localDevice;
    }

    /** Sets the id of this terminal, which it uses as its own device id in every network. */
    public synchronized void setLocalId(UniId id) {
        NetworkConfig.DeviceBaseConfig config = new NetworkConfig.DeviceBaseConfig(id);
        config.devId = id;
        config.role = 0;
        localDevice = new DirectLink(config, null);
    }

    /** Switches the SDK to the given user; the sync manager then works for that user. */
    public synchronized void updateSession(String name, String userId, String token, String termId) {
        UniId uid = new UniId(userId);
        boolean switched = !uid.equals(account.getUserId());
        if (switched) {
            networkManager.unloadNetworks();
            account = new UserNetworkAccount(name, uid);
        }
        account.setLoginId(name);
        account.setAccessToken(token);
        account.setDeviceId(new UniId(termId));
        syncManager.switchUser(uid);
        if (switched) restoreNetworks();
    }

    public boolean isLoggedIn() {
        return !UniId.STAMP_ID.equals(account.getUserId());
    }

    public int getState() {
        return state;
    }

    public void setSdkState(int newState) {
        state = newState;
        stateObservers.forEach(l -> l.onStateChanged(this, newState, 0));
    }

    /** 3 when the app is in the foreground, 4 when it is paused: the keep-alive runs while it is in the foreground. */
    public void setAppState(int newState) {
        appState = newState;
        if (newState == 3) taskManager.startKeepAlive();
        else if (newState == 4) taskManager.stopKeepAlive();
        if (newState == 3 && syncManager != null) syncManager.syncIfDue();
        else if (newState == 4) settings.save();
    }

    public boolean isPaused() {
        return appState == 4;
    }

    public boolean isBleOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean hasBleFault() {
        return BluetoothAdapter.getDefaultAdapter() == null;
    }

    /** A message from the push data channel: the sync manager applies it. */
    public void handleMessage(JSONObject message) {
        syncManager.handleSyncMessage(message);
    }

    /** Deletes the storage file and OrmManager's database, so the next start begins empty. */
    public void resetDatabase() {
        configManager.removeStorage();
        SQLiteDatabase.deleteDatabase(new File(appContext.getDir("SQLite", Context.MODE_PRIVATE), "com.ws"));
    }
}
