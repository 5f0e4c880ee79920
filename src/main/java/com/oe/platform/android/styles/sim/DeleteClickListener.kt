/*
 * Deletes the listener's target network after the user confirms. The deletion steps are wrapped in
 * a Runnable that runs only from a confirm action. Owners of a GlobalNetwork must type a
 * confirmation phrase in a custom dialog, while everyone else confirms in a message-only
 * EditTextDialog. Config targets are dropped from the fragment's config list and removed locally.
 * Joined networks are dropped from the fragment's network list and quit, first switching away if
 * the target is the current network. Both paths share one result callback.
 */
package com.oe.platform.android.styles.sim

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.oe.platform.android.common.AppSettings
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.peldebex.widget.dialog.EditTextDialog
import com.ws.up.frame.CoreData
import com.ws.up.frame.ProcCodes
import com.ws.up.frame.ProcCodes.ResultCallback
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig
import com.oe.platform.android.styles.sim.SimNetlistFragment.ShowNetworkDialogListener.NetworkDialogInitializer

class DeleteClickListener(private val mInitializer: NetworkDialogInitializer, private val mDialog: Dialog) :
        View.OnClickListener {
    override fun onClick(view: View) {
        mDialog.dismiss()
        // Built before any dialog is shown so that both confirmation paths run identical steps;
        // cancelling either dialog leaves everything untouched.
        val task: Runnable = object : Runnable {
            override fun run() {
                val callback: ResultCallback<GlobalNetwork> = object : ResultCallback<GlobalNetwork> {
                    override fun onResult(code: Int, data: String?, network: GlobalNetwork?) {
                        // The result is posted through UiUtils.post, so the toasts and onShown run
                        // on the UI thread whatever thread delivers the callback.
                        UiUtils.post(object : Runnable {
                            override fun run() {
                                if (code == ProcCodes.SUCC) {
                                    // On success, the network's push topic is unsubscribed before
                                    // the toast and the fragment refresh.
                                    SdkUtil.unsubscribePushTopic(network)
                                    UiUtils.showToastResWithDuration(R.string.delete_success, Toast.LENGTH_SHORT)
                                    mInitializer.listener.fragment.onShown()
                                } else {
                                    UiUtils.showToastWithDuration(
                                            UiUtils.getStringRes(R.string.delete_failed).toString() + ": " + code,
                                            Toast.LENGTH_SHORT
                                    )
                                }
                            }
                        })
                    }
                }
                if (mInitializer.listener.upload) {
                    // The config leaves the fragment's list immediately, before the removal result
                    // arrives, and buildLabelGroups also runs without waiting for the callback.
                    mInitializer.listener.fragment.configs.remove(mInitializer.listener.network as NetworkConfig.DeviceRecord)
                    CoreData.getInstance().networkManager.removeLocalNetwork(
                            (mInitializer.listener.network as NetworkConfig.DeviceRecord).networkId,
                            callback
                    )
                    mInitializer.listener.fragment.buildLabelGroups()
                } else {
                    // Refuses to delete the last network: when there is one label group holding
                    // one network, the only_one_net toast is shown and the method returns before
                    // anything is removed.
                    if (mInitializer.listener.fragment.labelGroups.size == 1 && mInitializer.listener.fragment.labelGroups[0].networks.size == 1) {
                        UiUtils.showToastWithDuration(mInitializer.listener.fragment.getString(R.string.only_one_net), Toast.LENGTH_SHORT)
                        return
                    }
                    if ((mInitializer.listener.network as GlobalNetwork).localId == mInitializer.currentNetwork?.localId) {
                        // the deleted network is the current one: switch to a neighbour first
                        val index = synchronized(mInitializer.listener.fragment.networks, {
                            // The list is locked for the indexOf call and locked again for the
                            // lookup below, but it is released in between.
                            mInitializer.listener.fragment.networks.indexOf(mInitializer.listener.network)
                        })
                        // Neighbours are tried in the order previous, two before, then next; for
                        // example, index 3 in a list of 5 gives 2, 1, 4, and position 2 is chosen.
                        val candidates = intArrayOf(index - 1, index - 2, index + 1)
                        val nextNetwork = synchronized(mInitializer.listener.fragment.networks, {
                            // Candidates failing the range check are skipped; if none passes,
                            // nextNetwork is null and no switch happens.
                            val position = candidates.firstOrNull { it >= 0 && it < mInitializer.listener.fragment.networks.size }
                            if (position != null) mInitializer.listener.fragment.networks[position] else null
                        })
                        // notifyPager runs only when a neighbour was found and switchNetwork
                        // returned true.
                        if (nextNetwork != null && AppSettings.switchNetwork(nextNetwork)) {
                            notifyPager(mInitializer.listener.fragment)
                        }
                    }

                    // The target is removed from the list only after the neighbour lookup, which
                    // needs it still present; quitNetwork then reports through the shared
                    // callback.
                    synchronized(mInitializer.listener.fragment.networks, { mInitializer.listener.fragment.networks.remove(mInitializer.listener.network as GlobalNetwork) })
                    CoreData.getInstance().networkManager.quitNetwork(mInitializer.listener.network as GlobalNetwork, callback)

                    mInitializer.listener.fragment.buildLabelGroups()
                }
            }
        }
        // Owned GlobalNetworks get the typed-confirmation dialog; configs and non-owned networks
        // get the simpler prompt below.
        if (mInitializer.listener.network is GlobalNetwork && (mInitializer.listener.network as GlobalNetwork).isOwner) {
            val builder = AlertDialog.Builder(mInitializer.activity)
            builder.setView(R.layout.dialog_delete_net)
            val dialog = builder.create()
            // The views are looked up in onShow, after the dialog has built its content from the
            // layout set with setView.
            dialog.setOnShowListener(object : DialogInterface.OnShowListener {
                override fun onShow(di: DialogInterface) {
                    val window = dialog.window!!
                    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    val tvConsequences = window.findViewById<View>(R.id.tv_tip3) as TextView
                    val etConfirm = window.findViewById<View>(R.id.et_confirm) as EditText
                    val tvDelete = window.findViewById<View>(R.id.tv_reopen) as TextView
                    val tvCancel = window.findViewById<View>(R.id.tv_cancel) as TextView
                    // The consequences text is HTML rendered with Html.fromHtml into the tv_tip3
                    // view held as tvConsequences.
                    tvConsequences.setText(Html.fromHtml(mInitializer.listener.fragment.getString(R.string.net_delete_consequences3)))
                    tvCancel.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            dialog.dismiss()
                        }
                    })
                    // Delete dismisses the dialog, then runs the task directly on the click's
                    // thread.
                    tvDelete.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            dialog.dismiss()
                            task.run()
                        }
                    })
                    // The delete button starts disabled and is enabled only by the watcher below.
                    tvDelete.isEnabled = false
                    etConfirm.addTextChangedListener(object : TextWatcher {
                        override fun afterTextChanged(editable: Editable?) {
                            if (editable == null) {
                                return
                            }
                            if (TextUtils.isEmpty(editable.toString())) {
                                tvDelete.isEnabled = false
                                return
                            }
                            // Both the i_confirm_delete string and the input are trimmed of
                            // characters up to ' ' and lowercased before comparing; for example,
                            // if the phrase were "Delete", the input " DELETE " would enable the
                            // button, and any mismatch disables it again.
                            tvDelete.isEnabled = mInitializer.listener.fragment.getString(R.string.i_confirm_delete).trim { it <= ' ' }.lowercase().equals(
                                    editable.toString().trim { it <= ' ' }.lowercase()
                            )
                        }

                        // Only afterTextChanged is used; this callback and onTextChanged are
                        // required by TextWatcher and left empty.
                        override fun beforeTextChanged(
                                s: CharSequence,
                                start: Int,
                                count: Int,
                                after: Int
                        ) {

                        }

                        override fun onTextChanged(
                                s: CharSequence,
                                start: Int,
                                before: Int,
                                count: Int
                        ) {
                        }
                    })

                }

            })
            dialog.show()
        } else {
            val dialog = EditTextDialog(mInitializer.activity)
            dialog.setTitle(UiUtils.getStringRes(R.string.sure_to_delete_network))
            dialog.setMessage(UiUtils.getStringRes(R.string.delete_network_tip))
            dialog.setButtonListener(object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    di.dismiss()
                    // 1 is the confirm button of EditTextDialog
                    if (i == 1) {
                        task.run()
                    }
                }
            })
            // The edit field is hidden, so the dialog acts as a plain confirm-or-cancel prompt.
            dialog.setEditVisible(false)
            dialog.showDialog()

        }
    }

}
