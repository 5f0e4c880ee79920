/*
 * Dismisses the dialog, then opens the editor for the listener's target via openEditNetwork; the
 * target must be a GlobalNetwork or the cast throws.
 */
package com.oe.platform.android.styles.sim

import android.app.Dialog
import android.view.View
import com.ws.up.frame.network.GlobalNetwork
import com.oe.platform.android.styles.sim.SimNetlistFragment.ShowNetworkDialogListener.NetworkDialogInitializer

class ApplyNetClickListener(
        private val mInitializer: NetworkDialogInitializer,
        private val mDialog: Dialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        mDialog.dismiss()
        mInitializer.listener.fragment.editNetwork(mInitializer.listener.network as GlobalNetwork)
    }

}
