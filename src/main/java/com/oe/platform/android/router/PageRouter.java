/*
 * Maps what the user picked to the fragment class to open for it. pageForTarget sends room tags
 * and scenes to their own pages and hands every other target's raw type to pageForId. pageForId
 * tests the type against device-type constants and helpers in a fixed order and returns the first
 * match. The sim*Page methods each return one fixed page. A null result from pageForId means the
 * type has no page, so callers must check for null before navigating.
 */
package com.oe.platform.android.router;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.styles.sim.AirConditionerFragment;
import com.oe.platform.android.styles.sim.CustomRemoteFragment;
import com.oe.platform.android.styles.sim.DeviceControlFragment;
import com.oe.platform.android.styles.sim.GatewayWifiBindFragment;
import com.oe.platform.android.styles.sim.SceneDetailFragment;
import com.oe.platform.android.styles.sim.SimEditGroup;
import com.oe.platform.android.styles.sim.SimFragment;
import com.oe.platform.android.styles.sim.SimLoginFragment;
import com.oe.platform.android.styles.sim.SimMainFragment;
import com.oe.platform.android.styles.sim.SimRemoteFragment;
import com.oe.platform.android.styles.sim.SimSweeperFragment;
import com.oe.platform.android.styles.sim.SingleRoomFragment;
import com.oe.platform.android.util.PanelSceneHelper;
import com.ws.up.frame.network.NetworkConfig;

public class PageRouter {
    public static Class<? extends BaseFragment> simInfoPage() {
        AppSettings.getAccountType();
        return SimMainFragment.class;
    }

    public static Class<? extends BaseFragment> simEditPage() {
        AppSettings.getAccountType();
        return SimEditGroup.class;
    }

    public static Class<? extends BaseFragment> simSlotPage() {
        AppSettings.getAccountType();
        return SimLoginFragment.class;
    }

    /**
     * Tag is tested before scene, so a target for which both are true opens the room page. The
     * target must be non-null.
     */
    public static Class<? extends BaseFragment> pageForTarget(Target target) {
        return target.isTag() ? SingleRoomFragment.class
                : target.isScene() ? SceneDetailFragment.class
                : pageForId(target.rawType());
    }

    /**
     * The order of tests decides the result. A light type always gets the control page first. A
     * type that PanelSceneHelper recognizes skips the whole inner chain and falls through to the
     * final return of DeviceControlFragment. Only unrecognized types reach the specific cases
     * below; for example, a gateway type returns GatewayWifiBindFragment.
     */
    public static Class<? extends BaseFragment> pageForId(int devType) {
        if (NetworkConfig.DeviceTypes.LightTypes.isLight(devType)) {
            AppSettings.getAccountType();
            return DeviceControlFragment.class;
        } else if (!PanelSceneHelper.INSTANCE.isRecognized(devType)) {
            if (NetworkConfig.DeviceTypes.DeviceTypeIds.isGateway(devType)) {
                return GatewayWifiBindFragment.class;
            } else if (NetworkConfig.DeviceTypes.SensorTypes.smog == devType
                    || NetworkConfig.DeviceTypes.SensorTypes.pyroelectric == devType
                    || devType == NetworkConfig.DeviceTypes.ControllerTypes.microwaveController
                    || devType == NetworkConfig.DeviceTypes.ControllerTypes.microwaveSwitch
                    || devType == NetworkConfig.DeviceTypes.ControllerTypes.microwaver
                    || devType == NetworkConfig.DeviceTypes.ControllerTypes.illuminationController
                    || devType == NetworkConfig.DeviceTypes.ControllerTypes.illuminationSenseSwitch
                    || devType == NetworkConfig.DeviceTypes.ControllerTypes.illuminationSensor
                    || NetworkConfig.DeviceTypes.ControllerTypes.classroomSceneRemote == devType
                    || NetworkConfig.DeviceTypes.ControllerTypes.officeSceneRemote == devType
                    || NetworkConfig.DeviceTypes.ControllerTypes.meetingRoomSceneRemote == devType
                    || NetworkConfig.DeviceTypes.RemoteTypes.isRemote(devType)
                    || NetworkConfig.DeviceTypes.SwitchTypes.isSwitch(devType)) {
                // Smog and pyroelectric are matched here, ahead of the general isSensor branch, so
                // they get the control page whatever isSensor says of them. Remote and switch families
                // are matched by their helper tests rather than by single ids.
                return DeviceControlFragment.class;
            } else if (NetworkConfig.DeviceTypes.SensorTypes.isSensor(devType)) {
                // Only these three sensor types have a control page (the pollution sensor's data and linkage tabs)
                if (devType == NetworkConfig.DeviceTypes.SensorTypes.tempHumidity
                        || devType == NetworkConfig.DeviceTypes.SensorTypes.light
                        || devType == NetworkConfig.DeviceTypes.SensorTypes.pollution) {
                    return DeviceControlFragment.class;
                }
                // Every sensor type not named just above ends here with no page, so the caller
                // opens nothing for it.
                return null;
            } else {
                // The curtain controller range (controllers 1 to 4) includes both ends. The curtain
                // is listed on its own and the door lock is tested further down, and each of them
                // also resolves to the control page.
                if (NetworkConfig.DeviceTypes.AccessTypes.curtain == devType
                        || (devType >= NetworkConfig.DeviceTypes.AccessTypes.curtainController1 && devType <= (NetworkConfig.DeviceTypes.AccessTypes.curtainController1 + 3))
                        || "Alertor".equals(NetworkConfig.DeviceTypes.typeNames.get(devType))
                        || NetworkConfig.DeviceTypes.ControllerTypes.ultrasonicRangefinder == devType) {
                    return DeviceControlFragment.class;
                } else if (NetworkConfig.DeviceTypes.DeviceTypeIds.infraRemote == devType) {
                    return SimRemoteFragment.class;
                } else if (NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmCond == devType) {
                    return AirConditionerFragment.class;
                } else if (NetworkConfig.DeviceTypes.DeviceTypeIds.infraCustom == devType) {
                    return CustomRemoteFragment.class;
                } else if (NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmTv == devType
                        || NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmIptv == devType
                        || NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmTvBox == devType) {
                    return SimFragment.class;
                } else if (NetworkConfig.DeviceTypes.ApplianceTypes.sweeper == devType) {
                    return SimSweeperFragment.class;
                } else if (NetworkConfig.DeviceTypes.AccessTypes.doorLock == devType
                        || NetworkConfig.DeviceTypes.AccessTypes.bell == devType
                        || NetworkConfig.DeviceTypes.ClimateTypes.fanLight == devType) {
                    return DeviceControlFragment.class;
                }
                // An unrecognized, non-sensor type that matches none of the ids above gets null.
                return null;
            }
        }
        // Reached only when PanelSceneHelper recognizes the type, since light types returned
        // earlier; all recognized types share the control page.
        return DeviceControlFragment.class;
    }
}
