/*
 * Control screen for one device or group. It has a title bar with the name, an on/off switch and a
 * more menu, a connection-state label, and tabs whose pages depend on the device type.
 * createContentView reads the arguments (shortId, isGroup, uniId, type), binds the views, builds
 * the tabs (for groups only after a background type lookup) and registers a network listener,
 * which onViewDestroyedHook removes. refreshTask refreshes the switch when this device's config
 * changes. stateChecker refreshes the connection label: it starts on resume, repeats every 16 s,
 * stops on pause, and checkStateExec posts it again on network status changes.
 */
package com.oe.platform.android.styles.sim;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.common.MusicController;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.monitor.MusicFragment;
import com.oe.platform.android.monitor.SensorControlFragment;
import com.oe.platform.android.styles.sim.curtain.CurtainControllerFragment;
import com.oe.platform.android.styles.sim.curtain.CurtainFragment;
import com.oe.platform.android.util.PanelSceneHelper;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;
import com.oe.platform.android.widget.replace.TabFragmentPagerAdapter;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkEventDispatcher;
import com.ws.utils.Util;
import com.ws.utils.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备控制界面
 */
public class DeviceControlFragment extends TitleBarFragment {
    public static final String TAG = DeviceControlFragment.class.getSimpleName();
    private ViewPager viewPager;
    /**
     * Overwritten by setupViewPager with the real number of built pages, which the adapter's
     * getCount returns.
     */
    private int pageCount = 4;
    private boolean isGroup;
    private int shortId = 0;
    /**
     * Replaced by the "type" argument (default 0), by the group lookup, or by the resolved type
     * from the config in createTitleBar.
     */
    private int deviceType = -1;
    private UniId uniId = new UniId(0L, 0L);

    private ImageView switchIcon;
    private TextView stateText;

    private TintImageView moreIcon;
    private TabLayout tabLayout;
    private RelativeLayout titleLayout;
    private TextView titleText;

    // 设备在线状态检查
    Util.UpdateExec<Boolean> checkStateExec = new Util.UpdateExec<>(new Util.UpdateCallback<Boolean>() {
        @Override
        public final long onUpdate(long count, Boolean argument) {
            Logger.debug(TAG, "UpdateExec check device state.");
            // Runs stateChecker on the UI thread. It is reached through
            // checkStateExec.update(true) in onNetworkStatus.
            postIfAlive(stateChecker);
            return 2000;
        }
    });

    // 更新设备开关状态
    Util.PeriodicTask refreshTask = new Util.PeriodicTask(0, -1, 500, 500, () -> {
        // Passes only = true, so updateSwitch does not schedule this task again. Without it every
        // run would queue another run 2 s later.
        BaseDevice device = SdkUtil.getNetworkDevice(shortId);
        if (device != null) updateSwitch(device.isLinked(),true);
    });
    
    private NetworkEventDispatcher.NoOpNetworkListener networkListener =
    new NetworkEventDispatcher.NoOpNetworkListener() {
        @Override
        public final void onDeviceStatusChanged(GlobalNetwork sender, NetworkConfig.DeviceBaseConfig configInfo, int type) {
            //更新设备状态
            if (configInfo != null && shortId == configInfo.shortId) {
                // Only config changes for this screen's shortId refresh the switch. Events for
                // other devices are ignored.
                refreshTask.trigger();
            }
        }
    };

    /**
     * Builds the page list for the current deviceType and wires it to the ViewPager and TabLayout.
     * It needs the views from createContentView to be bound first, because buildPages may hide
     * stateText.
     */
    private void setupViewPager() {
        NetworkConfig.DeviceTypes.LightTypes.isLight(deviceType);
        final List<PageTab> pages = buildPages(deviceType);

        // Must be set before the adapter is attached, because getCount reads pageCount.
        pageCount = pages.size();
        // Keeps up to five pages on each side of the current one alive, so tab sets of this size
        // are not recreated while switching.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(new TabFragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public final int getCount() {
                return pageCount;
            }

            @Override
            public final CharSequence getPageTitle(int position) {
                return getString(pages.get(position).titleRes);
            }

            @Override
            public BaseFragment getItem(int position) {
                BaseFragment fragment;
                Class<? extends BaseFragment> fragmentClass = pages.get(position).fragmentClass;
                try {
                    // Reflection needs a public no-argument constructor. If that fails, the color
                    // page is shown under the tab's own title.
                    fragment = fragmentClass.newInstance();
                } catch (Exception e) {
                    fragment = new LightColorControlFragment();
                    e.printStackTrace();
                }
                // Every page gets the same arguments: the group flag, shortId, device type, and
                // showTitle set to false.
                Bundle bundle = new Bundle();
                bundle.putBoolean("isGroup", isGroup);
                bundle.putInt("shortId", shortId);
                bundle.putInt("devType", deviceType);
                bundle.putBoolean("showTitle", false);
                fragment.setArguments(bundle);
                return fragment;
            }
        });

        // 标签之间显示分隔线
        View child = tabLayout.getChildAt(0);
        // Only when the tab strip's first child is a LinearLayout are divider lines drawn between
        // tabs.
        if (child instanceof LinearLayout) {
            LinearLayout tabs = (LinearLayout) child;
            tabs.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            tabs.setDividerDrawable(ContextCompat.getDrawable(tabs.getContext(), R.drawable.tab_divider));
        }
        int themeMode = ThemeColors.getThemeMode();
        // The theme mode value is used directly as the indicator color and the selected text
        // color. Unselected tabs use black text.
        tabLayout.setSelectedTabIndicatorColor(themeMode);
        tabLayout.setTabTextColors(Color.BLACK, themeMode);
        // Called after the adapter is set, so the tabs take their titles from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * 根据设备类型,建立面板页面
     */
    private List<PageTab> buildPages(int deviceType) {
        // Tab order is list order. Device-specific pages come first and the Info page is always
        // appended last.
        final List<PageTab> pages = new ArrayList<>();

        final PageTab onoff = new PageTab(R.string.onoff, SimPlugsFragment.class);
        // Groups get the group timer page and single devices get the device timer page under the
        // same title.
        final PageTab clock = new PageTab(R.string.clock, isGroup ? GroupTimerFragment.class : SimDeviceTimerFragment.class);

        final PageTab data = new PageTab(R.string.data, SimPollutionFragment.class);// 数据显示页面

        final PageTab params = new PageTab(R.string.set_params, SimMwParameterFragment.class);// 设置参数
        final PageTab vparams = new PageTab(R.string.set_params, SimSwitchParamFragment.class);
        final PageTab ultrasonicParams = new PageTab(R.string.set_params, UltrasonicSettingFragment.class);

        final PageTab curtainTab = new PageTab(R.string.curtain, CurtainFragment.class);

        final PageTab lcd = new PageTab(R.string.colors, LightColorControlFragment.class);
        final PageTab scene = new PageTab(R.string.mode, SceneFragment.class);
        final PageTab music = new PageTab(R.string.music, MusicFragment.class);// 音乐
        final PageTab playAlarmTab = new PageTab(R.string.set_params, DoorSensorFragment.class);
        final PageTab bellPow = new PageTab(R.string.onoff, BellFragment.class);

        final PageTab curtainController = new PageTab(R.string.controller, CurtainControllerFragment.class);
        final PageTab fanlightController = new PageTab(R.string.fan_light, FanLightFragment.class);

        final PageTab devicesTab = new PageTab(R.string.devices, SensorControlFragment.class);

        final PageTab linkage = new PageTab(R.string.linkage, EnvLinkageFragment.class);// 联动
        final PageTab paramsIc = new PageTab(R.string.set_params, LightSensorFragment.class);
        final PageTab sensorBindTab = new PageTab(R.string.device_configure, SensorBindFragment.class);
        final PageTab sensorConfigTab = new PageTab(R.string.device_configure, SensorConfigFragment.class);
        final PageTab sensorLightTab = new PageTab(R.string.device_configure, SensorLightFragment.class);

        // 面板 Tab
        if (PanelSceneHelper.INSTANCE.isRecognized(deviceType) && ! isGroup) {
            // For a recognized panel that is not a group, PanelSceneHelper fills the list from the
            // device's config. If it adds pages, the type chain below is skipped.
            NetworkConfig.DeviceBaseConfig cfg = network != null ? network.getConfigByShortId(shortId) : null;
            if (cfg != null) PanelSceneHelper.INSTANCE.addPanelPages(cfg, pages);
        }

        // 其余设备
        if (pages.isEmpty()) {
            // Order matters here: parameter switches are tested before the general isSwitch test
            // below. A parameter switch therefore gets on/off plus parameters, not on/off plus
            // clock.
            if (NetworkConfig.DeviceTypes.SwitchTypes.isSensorSwitch(deviceType)) {
                pages.add(onoff);
                pages.add(vparams);
            } else if (deviceType == NetworkConfig.DeviceTypes.ControllerTypes.classroomSceneRemote) {
                pages.add(sensorBindTab);

            } else if (deviceType == NetworkConfig.DeviceTypes.ControllerTypes.meetingRoomSceneRemote || deviceType == NetworkConfig.DeviceTypes.ControllerTypes.officeSceneRemote) {
                pages.add(sensorConfigTab);

            } else if (deviceType == NetworkConfig.DeviceTypes.ControllerTypes.microwaveController || deviceType == NetworkConfig.DeviceTypes.ControllerTypes.microwaveSwitch || deviceType == NetworkConfig.DeviceTypes.ControllerTypes.microwaver) {
                pages.add(sensorLightTab);

                // The hub variant gets a devices tab and the other light sensors get a timer tab.
                if (deviceType == NetworkConfig.DeviceTypes.ControllerTypes.microwaver) {
                    pages.add(devicesTab);

                } else {
                    pages.add(clock);
                }

            } else if (deviceType == NetworkConfig.DeviceTypes.ControllerTypes.illuminationController || deviceType == NetworkConfig.DeviceTypes.ControllerTypes.illuminationSenseSwitch || deviceType == NetworkConfig.DeviceTypes.ControllerTypes.illuminationSensor) {
                pages.add(paramsIc);

            } else if (NetworkConfig.DeviceTypes.SwitchTypes.isSwitch(deviceType)) {
                pages.add(onoff);
                pages.add(clock);
            } else if (NetworkConfig.DeviceTypes.LightTypes.isSensorLight(deviceType)) {
                pages.add(lcd);
                pages.add(params);
                pages.add(clock);
            } else if (NetworkConfig.DeviceTypes.AccessTypes.curtain == deviceType) {
                pages.add(curtainTab);
                pages.add(clock);
            } else if (NetworkConfig.DeviceTypes.SensorTypes.pollution == deviceType) {
                pages.add(data);
                pages.add(linkage);
            } else if (NetworkConfig.DeviceTypes.AccessTypes.bell == deviceType) {
                pages.add(bellPow);
                pages.add(clock);
            } else if (deviceType == NetworkConfig.DeviceTypes.SensorTypes.smog || deviceType == NetworkConfig.DeviceTypes.SensorTypes.pyroelectric) {
                pages.add(playAlarmTab);
            } else if ("Alertor".equals(NetworkConfig.DeviceTypes.nameOf(deviceType))) {
                // Stateless security devices hide the state label and get no pages except Info.
                stateText.setVisibility(View.GONE);
            } else if (NetworkConfig.DeviceTypes.AccessTypes.curtainController1 <= deviceType && NetworkConfig.DeviceTypes.AccessTypes.curtainController1 + 3 >= deviceType) {
                // Inclusive range check: both CURTAIN_CONTROLLER_FIRST and CURTAIN_CONTROLLER_LAST
                // themselves match.
                pages.add(curtainController);
                pages.add(clock);
            } else if (deviceType == NetworkConfig.DeviceTypes.ClimateTypes.fanLight) {
            	pages.add(fanlightController);
            } else if (deviceType == NetworkConfig.DeviceTypes.SensorTypes.light) {
                        pages.add(paramsIc);
            } else if (NetworkConfig.DeviceTypes.RemoteTypes.isRemote(deviceType) || NetworkConfig.DeviceTypes.SensorTypes.isSensor(deviceType)
            		&& deviceType != NetworkConfig.DeviceTypes.SensorTypes.fire && deviceType != NetworkConfig.DeviceTypes.SensorTypes.coalGas
            		&& deviceType != NetworkConfig.DeviceTypes.SensorTypes.flooding && deviceType != NetworkConfig.DeviceTypes.SensorTypes.naturalGas) {
                // && binds tighter than ||, so any remote matches. A sensor matches only when it
                // is not one of the four status sensor types.
                pages.add(devicesTab);

            } else if (deviceType == NetworkConfig.DeviceTypes.ControllerTypes.ultrasonicRangefinder) {
                pages.add(ultrasonicParams);

            } else {// 其余设备都有 色彩 模式 定时 音乐 tab
                // The four status sensor types tested here reach this branch and get no pages
                // except Info.
                if (NetworkConfig.DeviceTypes.SensorTypes.flooding == deviceType || NetworkConfig.DeviceTypes.SensorTypes.naturalGas == deviceType 
                		|| NetworkConfig.DeviceTypes.SensorTypes.fire == deviceType || NetworkConfig.DeviceTypes.SensorTypes.coalGas == deviceType) {

                } else {
                    // The default set: colors, mode, timer and music.
                    pages.add(lcd);
                    pages.add(scene);
                    pages.add(clock);
                    pages.add(music);
                }
            }
        }

        // 设备信息固定存在
        pages.add(new PageTab(R.string.info, DeviceInfoFragment.class));

        // Never empty, since the Info page is always added.
        return pages;
    }

    private void showConnectState(boolean success) {
        stateText.setText(success ? R.string.connected : R.string.disconnected);
        // The text color is only set when the screen is not tinted.
        if (!isTinted()) {
            stateText.setTextColor(getResources().getColor(success ? R.color.complete : R.color.warning));
        }
    }

    @Override
    protected ViewGroup createTitleBar() {
        ViewGroup ret = titleLayout;
        // titleLayout is bound in createContentView. Until then an empty placeholder layout is
        // returned.
        if (ret == null) return new LinearLayout(getContext());

        ret.findViewById(R.id.iv_back).setOnClickListener(v -> popBackStackSafely());

        if (network == null) {
            network = getCurrentNetwork();
        }
        // Without a network an error toast is shown, and the title is returned without the
        // background load or switch handler.
        if (network == null) {
            UiUtils.showShortToast(UiUtils.getStringRes(R.string.error_code) + "1004");
            return titleLayout;
        }

        // Loads the name, the resolved type and the switch state off the UI thread. UI updates are
        // posted back only while the fragment is alive.
        runBackgroundTask(() -> {
            String name = SdkUtil.getNameById(shortId);
            postIfAlive(() -> titleText.setText(name == null ? UiUtils.getStringRes(R.string.unknown) : name));
            NetworkConfig.DeviceBaseConfig config = network.getConfigByShortId(shortId);
            if (config != null) {
                deviceType = config.getResolvedType();
                // The resolved config type replaces deviceType and is also handed to
                // MusicController for this shortId.
                MusicController.setControlTarget(shortId, deviceType);
            }
            BaseDevice device = network.getDevice(shortId);
            if (device == null) return;
            boolean tag = device.ensureReady(true);
            // The result of ensureReady(true) becomes the switch's selected state.
            postIfAlive(() -> switchIcon.setSelected(tag));
        });

        // Flips the icon at once and then sends the new state. The icon is not rolled back if
        // setSwitch has no effect.
        switchIcon.setOnClickListener(v -> {
            boolean active = switchIcon.isSelected();
            switchIcon.setSelected(!active);
            SdkUtil.setSwitch(shortId, !active);
        });

        titleLayout.setTag(true);
        return titleLayout;
    }

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout ret = (LinearLayout) inflater.inflate(R.layout.frag_sim_common_control, container, false);

        // Without a network the screen shows an error toast, pops itself, and returns the inflated
        // layout with nothing bound.
        if (network == null) {
            network = getCurrentNetwork();
        }
        if (network == null) {
            UiUtils.showShortToast(UiUtils.getStringRes(R.string.error_code) + "1004");
            popBackStackSafely();
            return ret;
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            shortId = bundle.getInt("shortId", 0);
            isGroup = bundle.getBoolean("isGroup", false);
            String id = bundle.getString("uniId", "");
            deviceType = bundle.getInt("type", 0);
            // An explicit "uniId" argument wins. Otherwise the id is looked up from shortId on the
            // network.
            uniId = !TextUtils.isEmpty(id) ? new UniId(id) : network.getIdByShortId(shortId);
        }

        titleLayout = ret.findViewById(R.id.rl_title);
        viewPager = ret.findViewById(R.id.vp_content);
        titleText = (TextView) ret.findViewById(R.id.tv_title);
        switchIcon = (ImageView) titleLayout.findViewById(R.id.iv_switch);
        stateText = (TextView) ret.findViewById(R.id.tv_device_state);
        moreIcon = ret.findViewById(R.id.iv_more);
        tabLayout = ret.findViewById(R.id.tabs);

        // Groups always show "connected". onNetworkStatus and onResumed skip the state checks for
        // groups.
        if (isGroup) stateText.setText(R.string.connected);

        // For groups, the type comes from the node config. When it is 0 or less, SdkUtil looks it
        // up by uniId, and only then are the tabs built on the UI thread.
        if (isGroup) runBackgroundTask(() -> {
            if (this.network == null) this.network = getCurrentNetwork();
            GlobalNetwork nw = this.network;
            if (nw == null) return;
            NetworkConfig.ContentTrans node = nw.getByShortId(shortId);
            if (node == null) return;
            
            Logger.debug(TAG, "Type of " + node.name + ": " + node.type);
            int type = node.type;
            if (type <= 0) type = SdkUtil.getNetworkTypeOfDevice(uniId);
            
            deviceType = type;
            postIfAlive(() -> setupViewPager());
        });
        else setupViewPager();

        // Builds the Target for the more menu: a node config for groups, a device config (or local
        // config) for devices. If that is missing, the more icon gets no click handler.
        runBackgroundTask(() -> {
        	NetworkConfig.ContentTrans node = network.getNodeConfig(uniId);
        	NetworkConfig.DeviceBaseConfig config = network.getConfigOrLocal(uniId);
        	if ((isGroup && node == null) || (!isGroup && config == null)) return;
        	Target target = isGroup ? new Target(node) : new Target(config);

			postIfAlive(() -> moreIcon.setOnClickListener(v ->
					SdkUtil.showMoreDialog(this, target, switchIcon.isSelected(), v2 -> {
                    }, title -> {
						// A non-null title from the dialog replaces the title text.
						if (title != null) postIfAlive(() -> titleText.setText(title));
					}, op -> {
                		// The screen closes itself when the dialog reports true.
                		if (op) popBackStackSafely(); }, isGroup ? SimEditGroup.class : AboutDeviceFragment.class)
			));
		});

        // Registered on every content view creation and removed in onViewDestroyedHook, so
        // registrations stay paired with the view's lifetime.
        CoreData.getInstance().networkListeners.add(networkListener);
        return ret;
    }

    @Override
    protected void onNetworkStatus(GlobalNetwork sender, boolean isConnected, boolean isHistory, boolean isReachable) {
        // Ignores other networks and group screens. Otherwise it requests a state check through
        // checkStateExec.
        if (sender != network || isGroup) return;
        checkStateExec.update(true);
    }

    /**
     * With only = false, refreshTask runs again 2 s later to re-read the device's linked state.
     * With true, just the icon is updated.
     */
    void updateSwitch(boolean state, boolean only) {
        postIfAlive(() -> {
            if (switchIcon != null) switchIcon.setSelected(state);
        });

        if (!only) refreshTask.triggerAfter(2000);
    }

    @Override
    public void onViewDestroyedHook() {
        CoreData.getInstance().networkListeners.remove(networkListener);
        super.onViewDestroyedHook();
    }

    @Override
    public void onPaused() {
        super.onPaused();
        // Stops the periodic state check while paused. onResumed starts it again.
        cancelTask(stateChecker);
    }

    @Override
    public void onResumed() {
        super.onResumed();
        setVisible(true);

        // Single devices only: 200 ms after resume, a worker reads readiness to set the switch and
        // then starts stateChecker after 682 ms.
        if (!isGroup) postDelayedOnWorker(() -> {
            BaseDevice device = network.getDevice(shortId);
            if (device == null) return;
            boolean ready = device.ensureReady(true);
            updateSwitch(ready, true);

            postDelayedTask(stateChecker, 682);
        }, 200);
    }

    /**
     * Keeps the connection label current. A missing device shows the network-wide state and ends
     * the cycle. A known device is checked in the background and checked again in 16 s.
     */
    private Runnable stateChecker = new Runnable() {
        boolean first = true;

        @Override
        public void run() {
            // Removes any other pending copy first, so only one check is ever scheduled.
            cancelTask(this);
            // Stops once the view is gone and stateText was never bound.
            if (stateText == null) return;

            first = false;
            BaseDevice device = network.getDevice(shortId);
            if (device == null) {
                boolean connected = network.isConnectedAny();
                showConnectState(connected);
            } else {
                runBackgroundTask(() -> {
                    device.getNetworkConfig(true);
                    final boolean tag = device.checkReady();
                    postIfAlive(() -> showConnectState(tag));
                });
                postDelayedTask(this, 16000);
            }
        }
    };

    /**
     * One tab: a title string resource plus the page class that the adapter creates by reflection,
     * which needs a public no-argument constructor.
     */
    public static class PageTab {
        int titleRes;
        Class<? extends BaseFragment> fragmentClass;

        public PageTab(int title, Class<? extends BaseFragment> fragment) {
            titleRes = title;
            fragmentClass = fragment;
        }
    }
}
