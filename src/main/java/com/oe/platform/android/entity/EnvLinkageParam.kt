/*
 * Immutable tagged pairing of a device config with an optional create item.
 */
package com.oe.platform.android.entity

import com.ws.up.frame.network.NetworkConfig

data class EnvLinkageParam(val tag: String, val device: NetworkConfig.DeviceBaseConfig, val item: NetworkConfig.CreateItem?)
