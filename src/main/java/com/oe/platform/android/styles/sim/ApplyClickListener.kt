/*
 * Handles the apply button of a network dialog by dismissing the dialog and then acting on the
 * listener's target. When upload is set, the target is uploaded as a
 * NetworkConfig.DeviceRecord through the fragment. On success, a message-only EditTextDialog
 * offers to switch to the network matching its networkId; on failure, a toast shows the result
 * code. Otherwise the target is treated as a GlobalNetwork and switched to directly.
 */
package com.oe.platform.android.styles.sim

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import com.oe.platform.android.common.AppSettings
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.peldebex.widget.dialog.EditTextDialog
import com.ws.up.frame.CoreData
import com.ws.up.frame.ProcCodes
import com.ws.up.frame.ProcCodes.ResultCallback
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig
import com.oe.platform.android.styles.sim.SimNetlistFragment.ShowNetworkDialogListener.NetworkDialogInitializer

/**
 * mInitializer supplies the listener (target, fragment, config flag), the context and the current
 * network; mDialog is dismissed first on every click.
 */
class ApplyClickListener(private val mInitializer: NetworkDialogInitializer, private val mDialog: Dialog) :
        View.OnClickListener {
    override fun onClick(view: View) {
        mDialog.dismiss()
        // upload decides which type network is cast to, so the flag and the target's actual
        // type must agree or the cast throws.
        if (mInitializer.listener.upload) {
            mInitializer.listener.fragment.uploadNetworkConfig(mInitializer.listener.network as NetworkConfig.DeviceRecord, object : ResultCallback<GlobalNetwork>
            {

                override fun onResult(code: Int, msg: String?, obj: GlobalNetwork?)
                {
                    if (code == ProcCodes.SUCC) {
                        val dialog = EditTextDialog(mInitializer.activity)
                        dialog.setMessage(UiUtils.getStringRes(R.string.upload_net_success_use_now))
                        dialog.setButtonListener(object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int)
                            {
                                di.dismiss()
                                // 1 is the confirm button of EditTextDialog
                                if (i == 1) {
                                    // The network is fetched again from the network manager by
                                    // networkId before switching, and the return value of
                                    // switchNetwork is not checked here.
                                    AppSettings.switchNetwork(
                                            CoreData.getInstance().networkManager.getNetwork(
                                                    (mInitializer.listener.network as NetworkConfig.DeviceRecord).networkId
                                            )
                                    )
                                }
                            }
                        })
                        dialog.setEditVisible(false)
                        dialog.showDialog()

                        // onShown is called right after the prompt is shown, whatever the user
                        // later chooses.
                        mInitializer.listener.fragment.onShown()
                    } else {
                        // The code is appended after " :", so code 5 shows as the failure text
                        // followed by " :5".
                        UiUtils.showShortToast(UiUtils.getStringRes(R.string.upload_net_failed) + " :" + code)
                    }
                }

            })
        } else {
            // Nothing happens when the target already has the current network's localId; when
            // currentNetwork is null the left side is null and a switch is attempted. notifyPager runs
            // only if switchNetwork returns true, because && short-circuits.
            if (mInitializer.currentNetwork?.localId != (mInitializer.listener.network as GlobalNetwork).localId && AppSettings.switchNetwork(
                            mInitializer.listener.network as GlobalNetwork
                    )
            ) {
                notifyPager(mInitializer.listener.fragment)
            }
        }
    }

}
