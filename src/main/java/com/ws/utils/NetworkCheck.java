/*
 * Decides whether a hardware type code is reserved. It returns true when the code belongs to the
 * light, switch or device-type-id sets in NetworkConfig.DeviceTypes, or equals one of the
 * reserved, internal or base constants for climate, sensor and door types.
 */
package com.ws.utils;

import com.ws.up.frame.network.NetworkConfig;

public class NetworkCheck {
    /**
     * The checks are ORed, so any single match is enough and evaluation stops at the first hit.
     */
    public static boolean isReservedCode(int hwtype) {
        return NetworkConfig.DeviceTypes.LightTypes.contains(hwtype) || NetworkConfig.DeviceTypes.SwitchTypes.contains(hwtype) || NetworkConfig.DeviceTypes.DeviceTypeIds.reservedId == hwtype || NetworkConfig.DeviceTypes.ClimateTypes.reservedType == hwtype || NetworkConfig.DeviceTypes.SensorTypes.reservedType == hwtype || NetworkConfig.DeviceTypes.SensorTypes.reservedSubType == hwtype || NetworkConfig.DeviceTypes.SensorTypes.internalType == hwtype || NetworkConfig.DeviceTypes.SensorTypes.internalSubType == hwtype || NetworkConfig.DeviceTypes.SensorTypes.baseType == hwtype || NetworkConfig.DeviceTypes.DoorTypes.reservedType == hwtype || NetworkConfig.DeviceTypes.DoorTypes.reservedSubType == hwtype || NetworkConfig.DeviceTypes.DeviceTypeIds.contains(hwtype) || NetworkConfig.DeviceTypes.DoorTypes.baseType == hwtype;
    }
}
