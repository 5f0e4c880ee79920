/*
 * Decides whether a hardware type code is reserved: true when the code is one of the types
 * registered in NetworkConfig.DeviceTypes (lights, switches, device type ids, climate, sensor,
 * access types and the rest).
 */
package com.ws.utils;

import com.ws.up.frame.network.NetworkConfig;

public class NetworkCheck {
    public static boolean isReservedCode(int hwtype) {
        return NetworkConfig.DeviceTypes.isRegistered(hwtype);
    }
}
