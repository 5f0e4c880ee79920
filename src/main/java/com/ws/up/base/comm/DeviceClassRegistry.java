/*
 * Lists the registered device class ids whose on/off state comes from their own switch slots
 * (wall, relay and sensor switches), taken from the type registry of NetworkConfig.DeviceTypes.
 */
package com.ws.up.base.comm;

import com.ws.up.frame.network.NetworkConfig;

public class DeviceClassRegistry {
    private static final DeviceClassRegistry instance = new DeviceClassRegistry();

    public static DeviceClassRegistry getInstance() {
        return instance;
    }

    public int[] getClassIds() {
        // reading oneSlot first makes SwitchTypes register its codes
        int first = NetworkConfig.DeviceTypes.SwitchTypes.oneSlot;
        return NetworkConfig.DeviceTypes.typeNames.keySet().stream()
                .mapToInt(Integer::intValue).filter(NetworkConfig.DeviceTypes.SwitchTypes::isAnySwitch)
                .sorted().toArray();
    }
}
