/*
 * Records whether environment data comes from the network (code 1) or from a device (code 0), and
 * keeps the device for the device case. Equality and hashing cover both the code and the device,
 * so two sources match only when both agree.
 */
package com.oe.platform.android.entity

import com.ws.up.frame.device.BaseDevice

class EnvDataSource {
    val source: Int
    val device: BaseDevice?

    constructor(source: Int, device: BaseDevice?) {
        this.source = source
        this.device = device
    }

    constructor() {
        source = network
        device = null
    }

    constructor(device: BaseDevice) {
        // Qualified because the device property shadows the companion constant inside the class.
        source = EnvDataSource.device
        this.device = device
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null) {
            return false
        }
        if (other::class.java != EnvDataSource::class.java) {
            return false
        }
        if (other !is EnvDataSource) {
            return false
        }
        if (source != other.source) {
            return false
        }
        if (device != other.device) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = source
        result = 31 * result + (device?.hashCode() ?: 0)
        return result
    }

    val isNetworkSource: Boolean
        get() = source == network
    val isDeviceSource: Boolean
        get() = source == EnvDataSource.device && device != null

    override fun toString(): String {
        // A non-network source without a device prints as null.
        return if (source == network) "network" else device?.model.toString()
    }

    companion object {
        const val device = 0
        const val network = 1
    }
}
