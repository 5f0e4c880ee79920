/*
 * Fills in the rename-and-icon dialog from its show listener, after the dialog's content views are
 * in place. It sets the starting preview icon (the sub-device's icon, or the first room icon), the
 * title and a four-column icon grid, and hooks up the cancel and confirm buttons. A single
 * AtomicInteger holds the picked icon index: IconPickListener writes it and ConfirmClickListener
 * reads it. The class also carries the fragment, slot index, target views and slot config that the
 * button handlers and result callbacks need.
 */
package com.oe.platform.android.styles.sim

import android.content.DialogInterface
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.constant.Global
import com.oe.platform.android.constant.IconResIds
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.replace.GridLayoutManager
import com.ws.up.frame.network.NetworkConfig
import java.util.concurrent.atomic.AtomicInteger

internal class SlotRenameDialogListener(
        val fragment: SimPlugsFragment,
        val device: NetworkConfig.DeviceBaseConfig?,
        val dialog: AlertDialog,
        val activity: FragmentActivity,
        val slotIndex: Int,
        val iconViews: Array<ImageView>,
        val nameViews: Array<TextView>,
        val config: NetworkConfig.CommProperty.SlotConfig?
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface?) {
        // Starts at 0, so confirming without picking an icon saves icon index 0.
        val selectedIcon = AtomicInteger(0)
        //初始图标
        if (device != null) {
            val ivRoom = dialog.window!!.decorView.findViewById<ImageView>(ViewIds.iv_icon)
            Global.imageLoader.loadDeviceIcon(device, ivRoom)
        } else {
            val ivRoom = dialog.window!!.decorView.findViewById<ImageView>(ViewIds.iv_icon)
            ivRoom.setImageResource(IconResIds.roomIcons[0])
        }
        //标题
        val title = dialog.window!!.decorView.findViewById<TextView>(ViewIds.tv_title)
        title.text = fragment.getString(R.string.set_name_and_icon)
        //图标选择
        val rvIcon = dialog.window!!.decorView.findViewById<RecyclerView>(ViewIds.rv_icon)
        rvIcon.adapter = SdkUtil.IconAdapter(IconResIds.roomIcons,
                IconPickListener(this, selectedIcon))
        val rvIcon1 = dialog.window!!.decorView.findViewById<RecyclerView>(ViewIds.rv_icon)
        // Lays out the icon grid with four icons per row.
        rvIcon1.layoutManager = GridLayoutManager(fragment.context, 4)
        //选中事件
        val tvCancel = dialog.window!!.decorView.findViewById<TextView>(ViewIds.tv_cancel)
        tvCancel.setOnClickListener(CancelClickListener(this))
        val tvConfirm = dialog.window!!.decorView.findViewById<TextView>(ViewIds.tv_confirm)
        tvConfirm.setOnClickListener(ConfirmClickListener(this, selectedIcon))
    }
}
