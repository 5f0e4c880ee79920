/*
 * Applies the rename dialog: it checks the entered name, shows a non-cancelable progress dialog
 * and submits one network transaction. When the slot has no sub-device, a TransUnitModify of type
 * SLOT_DEVICE under the parent at this slot index is submitted, and AddDeviceCallback handles the
 * result. Otherwise a TransDeviceModify of the existing device's name and icon is submitted, the
 * slot's name and icon views are updated at once, and ModifyDeviceCallback reports the outcome.
 * The dialog closes in both branches, while the progress dialog is left for a result task to
 * dismiss.
 */
package com.oe.platform.android.styles.sim

import android.app.ProgressDialog
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import com.oe.platform.android.ViewIds
import com.oe.platform.android.constant.IconResIds
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

internal class ConfirmClickListener(private val listener: SlotRenameDialogListener, private val selectedIcon: AtomicInteger) : View.OnClickListener {
    override fun onClick(view: View) {
        val dialog = listener.dialog
        val et = dialog.window!!.decorView.findViewById<EditText>(ViewIds.et_name)
        val name = et.text.toString()
        // An empty name keeps the dialog open and shows a toast.
        if (TextUtils.isEmpty(name)) {
            UiUtils.showShortToastRes(R.string.input_cannot_be_empty)
            return
        }
        val fragment = listener.fragment
        // Without a parent device config or a network, the click does nothing and the dialog stays
        // open.
        val parentInfo = fragment.device ?: return
        val net: GlobalNetwork = fragment.globalNetwork ?: return
        //添加对话框
        fragment.progressDialog = fragment.progressDialog
                ?: ProgressDialog.show(listener.activity, null, UiUtils.getStringRes(R.string.processing))
        // The progress dialog is created once per fragment and reused on later confirms; because
        // it cannot be cancelled, only a result task closes it.
        fragment.progressDialog?.setCancelable(false)
        val deviceConfig = listener.device
        if (deviceConfig == null) {
            //添加设备
            val tu = NetTrans.TransUnitModify(parentInfo.devId, NetworkConfig.DeviceTypes.SwitchTypes.oneSlot,
                    selectedIcon.get(), name, HashMap<String, Any>(), listener.slotIndex, net)
            //添加结果回调
            tu.setListener(AddDeviceCallback(listener, tu, parentInfo))
            //提交请求
            fragment.executeAdminTrans(tu)
        } else {
            // The icon index is sent as a Long; the same index picks the roomIcons drawable shown
            // below.
            val td = NetTrans.TransDeviceModify(deviceConfig.devId, name, selectedIcon.get().toLong())
            td.setListener(ModifyDeviceCallback(fragment))
            fragment.executeAdminTrans(td)
            //更新界面
            val nameViews = listener.nameViews
            nameViews[listener.slotIndex].text = name
            val iconViews = listener.iconViews
            iconViews[listener.slotIndex].setImageResource(IconResIds.roomIcons[selectedIcon.get()])
        }
        listener.dialog.dismiss()
    }
}
