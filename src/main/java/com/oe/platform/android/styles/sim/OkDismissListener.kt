/*
 * On show, makes the dialog's window background transparent and makes its OK view dismiss the
 * dialog; attach it before show() so the views exist when it runs.
 */
package com.oe.platform.android.styles.sim

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.oe.platform.android.ViewIds

internal class OkDismissListener(private val dialog: AlertDialog) : DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface?) {
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.decorView.findViewById<TextView>(ViewIds.tvOk).setOnClickListener {
            dialog.dismiss()
        }
    }
}
