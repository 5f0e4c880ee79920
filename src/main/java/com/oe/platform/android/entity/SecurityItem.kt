/*
 * Pairs a device config with a create item that can be replaced later.
 */
package com.oe.platform.android.entity

import com.ws.up.frame.network.NetworkConfig

data class SecurityItem(val device: NetworkConfig.DeviceBaseConfig, var item: NetworkConfig.CreateItem?)
