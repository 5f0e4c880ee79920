/*
 * Receives the result code of the sub-device creation transaction and hands it to ApplyResultTask
 * through postIfAlive. It keeps the transaction, whose created device is read later, and the
 * parent config used for the follow-up label update.
 */
package com.oe.platform.android.styles.sim

import com.ws.up.frame.TransactionQueue
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig

//从设备添加回调
internal class AddDeviceCallback(val listener: SlotRenameDialogListener,
                                 val transaction: NetTrans.TransUnitModify,
                                 val device: NetworkConfig.DeviceBaseConfig) : TransactionQueue.ErrorListener<NetTrans> {
    override fun onError(trans: NetTrans?, code: Int, msg: String?) {
        val fragment = listener.fragment
        fragment.postIfAlive(ApplyResultTask(this, code))
    }

}
