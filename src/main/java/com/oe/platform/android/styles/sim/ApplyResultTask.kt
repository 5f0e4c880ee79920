/*
 * Reports the result of adding a sub-device to a slot. It closes the progress dialog, then fills
 * the fragment's reusable MessageDialog with a success or failure title, a message and a single
 * dismiss-only button. On success with a created device, it records the device in devicesBySlot
 * and updates that slot's icon and name. When the slot had a config, it also submits a
 * TransDeviceModify on the parent device labelled "slot" plus the index, for example slot2 for
 * index 2. Only the ok code counts as success; any other code shows its framework message followed
 * by the number.
 */
package com.oe.platform.android.styles.sim

import com.oe.platform.android.constant.Global
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.peldebex.widget.dialog.MessageDialog
import com.ws.up.frame.ErrorCodeNames
import com.ws.up.frame.network.NetTrans
import com.ws.utils.ErrorCodes
import java.util.HashSet

internal class ApplyResultTask(private val callback: AddDeviceCallback, private val result: Int) : Runnable {
    override fun run() {
        val listener = callback.listener
        val fragment = listener.fragment
        //清除界面等待
        val pd = fragment.progressDialog
        pd?.dismiss()
        //显示结果
        var md = fragment.resultDialog
        // The dialog is created once and stored on the fragment, so later results reuse it.
        if (md == null) {
            md = MessageDialog(listener.activity)
        }
        fragment.resultDialog = md
        val ok = result == ErrorCodes.CommonCodes.ok
        //设置标题
        md.setTitle(if (ok) R.string.operate_success else R.string.operate_failed)
        //设置信息
        val msg = if (ok) UiUtils.getStringRes(R.string.associate_sub_device_success) else ErrorCodeNames.getMessage(result) + ": " + result
        //设置信息
        md.setMessage(msg)
        //设置按钮
        md.setCancelVisible(false)
        md.setButtonListener(DismissClickListener)
        //显示
        md.show()
        //若成功
        if (ok) {
            val device = callback.transaction.device
            if (device != null) {
                //记录设备
                fragment.devicesBySlot[listener.slotIndex] = device
                //加载设备图标
                Global.imageLoader.loadDeviceIcon(device, listener.iconViews[listener.slotIndex])
                //设置标签
                val relate = listener.nameViews[listener.slotIndex]
                relate.text = device.deviceName
                //若槽有参数配置
                if (listener.config != null) {
                    val labels = HashSet<String>()
                    labels.add("slot" + listener.slotIndex)
                    //提交到网络
                    val td = NetTrans.TransDeviceModify(callback.device.devId, null, labels)
                    fragment.executeAdminTrans(td)
                }
            }
        }
    }

}
