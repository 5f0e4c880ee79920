/*
 * Dismisses the dialog first, then passes the listener's fragment and target to triggerItemClick.
 */
package com.oe.platform.android.styles.sim

import android.app.Dialog
import android.view.View
import com.oe.platform.android.styles.sim.SimNetlistFragment.ShowNetworkDialogListener.NetworkDialogInitializer

class DismissApplyClickListener(private val mInitializer: NetworkDialogInitializer, private val mDialog: Dialog) :
        View.OnClickListener {
    override fun onClick(view: View) {
        mDialog.dismiss()
        mInitializer.listener.fragment.handleItemClick(mInitializer.listener.network)
    }

}
