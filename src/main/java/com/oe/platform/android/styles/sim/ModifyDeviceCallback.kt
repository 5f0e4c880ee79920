/*
 * Forwards the result code of a device rename transaction to ModifyResultTask through the
 * fragment's postIfAlive.
 */
package com.oe.platform.android.styles.sim

import com.ws.up.frame.TransactionQueue
import com.ws.up.frame.network.NetTrans

internal class ModifyDeviceCallback(private val fragment: SimPlugsFragment) : TransactionQueue.ErrorListener<NetTrans> {
    override fun onError(trans: NetTrans?, code: Int, msg: String?) {
        fragment.postIfAlive(ModifyResultTask(fragment, code))
    }
}
