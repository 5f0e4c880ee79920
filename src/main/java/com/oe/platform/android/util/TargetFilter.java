/*
 * Decides whether a device target belongs to a search category. It compares the category id with
 * the Selection values in CategoryList, then tests the target's rawType with NetworkConfig
 * device-type checks. Category values are boxed, so a null value just skips that category. An
 * unknown id matches nothing. The all-categories id matches everything.
 */
package com.oe.platform.android.util;

import com.oe.platform.android.entity.Target;
import com.ws.up.frame.network.NetworkConfig;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class TargetFilter {
    /**
     * The single Companion instance is the entry point; callers use
     * TargetFilter.Companion.matchesCategory.
     */
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        /**
         * The nested branches compare categoryId with each category value in order. Light, socket,
         * remote, sensor, relay and auth panel return their own result at once. Curtain, door
         * sensor and PIR fall out of their else-if chain to the shared true at the end only when
         * tpl equals the one exact type. For example, categoryId 6 with tpl == SensorTypes.pyroelectric
         * returns true.
         */
        public final boolean matchesCategory(Target target, int categoryId) {
            int tpl = target.rawType();
            Integer id = CategoryList.allCategory.value;
            boolean matches = true;
            if (id == null || categoryId != id.intValue()) {
                id = CategoryList.lightCategory.value;
                if (id != null && categoryId == id.intValue()) {
                    return NetworkConfig.DeviceTypes.LightTypes.isLight(tpl);
                }
                id = CategoryList.socketCategory.value;
                if (id != null && categoryId == id.intValue()) {
                    // A socket must be a switch type that is not also a relay; relays are reported
                    // only under relayCategory.
                    if (!NetworkConfig.DeviceTypes.SwitchTypes.isSwitch(tpl) || NetworkConfig.DeviceTypes.SwitchTypes.isRelay(tpl)) {
                        return false;
                    }
                    return true;
                }
                id = CategoryList.curtainCategory.value;
                if (id == null || categoryId != id.intValue()) {
                    id = CategoryList.remoteCategory.value;
                    if (id != null && categoryId == id.intValue()) {
                        return NetworkConfig.DeviceTypes.RemoteTypes.isRemote(tpl);
                    }
                    id = CategoryList.doorSensorCategory.value;
                    if (id == null || categoryId != id.intValue()) {
                        id = CategoryList.pirCategory.value;
                        if (id == null || categoryId != id.intValue()) {
                            id = CategoryList.sensorCategory.value;
                            if (id != null && categoryId == id.intValue()) {
                                return NetworkConfig.DeviceTypes.SensorTypes.isSensor(tpl);
                            }
                            id = CategoryList.relayCategory.value;
                            if (id != null && categoryId == id.intValue()) {
                                return NetworkConfig.DeviceTypes.SwitchTypes.isRelay(tpl);
                            }
                            id = CategoryList.authPanelCategory.value;
                            if (id != null && categoryId == id.intValue()) {
                                // Either of the two auth panel type ids counts as a match.
                                if (!(NetworkConfig.DeviceTypes.DeviceTypeIds.authToolAll == tpl) && !(NetworkConfig.DeviceTypes.DeviceTypeIds.authToolRoom == tpl)) {
                                    matches = false;
                                }
                                return matches;
                            }
                            // no known category matched
                            return false;
                        } else if (NetworkConfig.DeviceTypes.SensorTypes.pyroelectric != tpl) {
                            return false;
                        }
                    } else if (NetworkConfig.DeviceTypes.SensorTypes.door != tpl) {
                        return false;
                    }
                } else if (NetworkConfig.DeviceTypes.AccessTypes.curtain != tpl) {
                    return false;
                }
                // Reached only by curtain, door sensor or PIR targets whose exact type check
                // passed.
                return true;
            } else {
                // "all categories" matches every target
                return true;
            }
        }
    }
}
