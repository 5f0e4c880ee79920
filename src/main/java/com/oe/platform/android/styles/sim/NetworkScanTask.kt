/*
 * A shared runnable that starts a BLE scan through BleManager, passing 15000 to scanFor.
 */
package com.oe.platform.android.styles.sim

import com.ws.up.base.comm.BleManager

internal object NetworkScanTask : Runnable {
    override fun run() {
        BleManager.getInstance().scanFor(15000)
    }
}
