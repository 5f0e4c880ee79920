/*
 * Defines a fixed catalogue of twelve service entries, each pairing a string module key with an
 * icon drawable, a text string resource and the fragment class that opens that service. The
 * entries are built once as static constants, and a static block then appends them to one shared
 * list in a set order. The Companion getters hand out either one named entry or that whole list.
 * Entries have no setters, so they do not change after construction.
 */
package com.oe.platform.android.entity;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.styles.sim.RoomManagerFragment;
import com.oe.platform.android.styles.sim.DeviceMessageFragment;
import com.oe.platform.android.styles.sim.SimDeviceFragment;
import com.oe.platform.android.styles.sim.SimSecurityFragment;
import com.oe.platform.android.styles.sim.SimDeviceListFragment;
import com.oe.platform.android.styles.sim.MonitorCenterFragment;
import com.oe.platform.android.styles.sim.SettingFragment;
import com.oe.platform.android.styles.sim.MainDataFragment;
import com.oe.platform.android.styles.sim.TimerListFragment;
import com.oe.platform.android.styles.sim.SimBrowserFragment;
import com.oe.platform.android.styles.sim.GroupListFragment;
import com.oe.platform.android.styles.sim.SimProjectConfigFragment;
import com.oe.platform.android.white.neutral.R;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * 服务信息封装
 */
public final class ServiceInfo {

    /**
     * Single Companion instance through which callers reach the static entries and the list, in
     * the style of a Kotlin companion object.
     */
    public static final Companion Companion = new Companion(null);

    public static final class Companion {

        private Companion() {
        }

        /**
         * The marker argument is ignored; this constructor only delegates to the private
         * no-argument one so that the static field above can be built.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final ServiceInfo getConfigure() {
            return configure;
        }

        public final ServiceInfo getDevice() {
            return device;
        }

        public final ServiceInfo getEnv() {
            return env;
        }

        public final ServiceInfo getGroup() {
            return group;
        }

        public final ServiceInfo getHistory() {
            return history;
        }

        public final ServiceInfo getMsg() {
            return msg;
        }

        public final ServiceInfo getRoom() {
            return room;
        }

        public final ServiceInfo getScene() {
            return scene;
        }

        public final ServiceInfo getSecurity() {
            return security;
        }

        /**
         * Returns the shared list itself rather than a copy, so any caller that adds, removes or
         * reorders items changes what every other caller sees.
         */
        public final ArrayList<ServiceInfo> getServices() {
            return ServiceInfo.services;
        }

        public final ServiceInfo getSetting() {
            return setting;
        }

        public final ServiceInfo getStore() {
            return store;
        }

        public final ServiceInfo getTimer() {
            return timer;
        }
    }

    /**
     * Declared before the entries and filled only by the static block at the end, so it holds the
     * entries in that block's order: msg first and setting last.
     */
    private static final ArrayList<ServiceInfo> services = new ArrayList<>();
    /**
     * Each entry is created with its module key, icon drawable, label string and target fragment
     * class; the icon and label are Android resource ids, not values.
     */
    private static final ServiceInfo msg = new ServiceInfo("msg", R.drawable.icon_service_msg, R.string.message,
            DeviceMessageFragment.class);
    private static final ServiceInfo env = new ServiceInfo("env", R.drawable.icon_service_monitor,
            R.string.real_time_data, MonitorCenterFragment.class);
    private static final ServiceInfo history = new ServiceInfo("history", R.drawable.icon_service_statistic,
            R.string.history_data, MainDataFragment.class);
    private static final ServiceInfo device = new ServiceInfo("device", R.drawable.icon_service_device,
            R.string.devices, SimDeviceListFragment.class);
    private static final ServiceInfo group = new ServiceInfo("group", R.drawable.icon_service_group, R.string.groups,
            GroupListFragment.class);
    private static final ServiceInfo room = new ServiceInfo("room", R.drawable.icon_service_room, R.string.room,
            RoomManagerFragment.class);
    private static final ServiceInfo scene = new ServiceInfo("scene", R.drawable.icon_service_scene, R.string.scene,
            SimDeviceFragment.class);
    private static final ServiceInfo timer = new ServiceInfo("timer", R.drawable.icon_service_timer, R.string.timer,
            TimerListFragment.class);
    /**
     * The key here is "project" even though the accessor is getConfigure, so code that looks an
     * entry up by module key must use "project".
     */
    private static final ServiceInfo configure = new ServiceInfo("project", R.drawable.icon_service_configure,
            R.string.configure, SimProjectConfigFragment.class);
    private static final ServiceInfo security = new ServiceInfo("security", R.drawable.icon_service_security,
            R.string.security, SimSecurityFragment.class);
    private static final ServiceInfo store = new ServiceInfo("store", R.drawable.icon_service_store, R.string.store,
            SimBrowserFragment.class);
    private static final ServiceInfo setting = new ServiceInfo("setting", R.drawable.icon_service_settings,
            R.string.settings, SettingFragment.class);

    private final int iconRes;
    private final int textRes;
    /**
     * Fragment class to open for this service; it is bounded to BaseFragment subclasses, so any
     * target must extend BaseFragment.
     */
    private final Class<? extends BaseFragment> clazz;
    /**
     * String identifier of the service, separate from the resource ids; every key in the catalogue
     * is distinct.
     */
    private final String moduleKey;

    /**
     * The two int arguments are Android resource ids, so passing them in the wrong order compiles
     * but swaps icon and text.
     */
    public ServiceInfo(String moduleKey, int iconRes, int textRes,
                       Class<? extends BaseFragment> clazz) {

        // moduleKey and clazz are each passed to Intrinsics.checkNotNullParameter with their parameter name before being
        // stored; iconRes and textRes are not.
        Intrinsics.checkNotNullParameter(moduleKey, "moduleKey");
        Intrinsics.checkNotNullParameter(clazz, "clazz");

        this.moduleKey = moduleKey;
        this.iconRes = iconRes;
        this.textRes = textRes;
        this.clazz = clazz;
    }

    public final Class<? extends BaseFragment> getClazz() {
        return this.clazz;
    }

    public final int getIconRes() {
        return this.iconRes;
    }

    public final String getModuleKey() {
        return this.moduleKey;
    }

    public final int getTextRes() {
        return this.textRes;
    }

    static {
        // Runs after every static field initializer because it appears last in the class, so each
        // entry exists when it is added; the add order here is the order returned by getServices.
        services.add(msg);
        services.add(env);
        services.add(history);
        services.add(device);
        services.add(group);
        services.add(room);
        services.add(scene);
        services.add(timer);
        services.add(configure);
        services.add(security);
        services.add(store);
        services.add(setting);
    }

}
