/*
 * Lets the user reset the current network after typing a confirmation phrase, then moves the app
 * onto another network. The reset button opens a dialog whose confirm button stays disabled until
 * the typed text matches a localized phrase. Confirming shows a non-cancelable progress dialog and
 * hands FindOtherNetworkRunnable to runBackgroundTask. That runnable picks a fallback network,
 * either from the home's network list or by a name lookup, and calls performReset. performReset
 * sends the reset command three times, then after two seconds switches to the fallback and asks
 * the network manager to reset. The shared progressDialog field is made cancelable and dismissed
 * on the UI thread at the end of each path.
 */
package com.oe.platform.android.styles.sim

import android.app.ProgressDialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.common.AppSettings
import com.oe.platform.android.util.PermissionUtil
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.ws.up.base.protocol.BaseProt
import com.ws.up.frame.CoreData
import com.ws.up.frame.ProcCodes
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.session.DeviceGroup
import java.util.Locale

class SimResetFragment :TitleBarFragment(){
    /**
     * Created once and then reused across resets. It stays non-cancelable while a reset runs and
     * is made cancelable again before each dismissal.
     */
    private var progressDialog: ProgressDialog?=null

    override fun createTitleBar(): LinearLayout {
        return requireView().findViewById(ViewIds.llTitle)
    }
    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout {
       // The cast is needed because createContentView must return a LinearLayout, so the layout's
       // root has to be one.
       return inflater.inflate(R.layout.frag_sim_reset_network,container,false) as LinearLayout
    }

    override fun onContentViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)
        // The back icon pops this fragment, and the reset text starts the confirmation flow.
        requireView().findViewById<TintImageView>(ViewIds.ivBack).setOnClickListener { popBackStackSafely() }
        requireView().findViewById<TextView>(ViewIds.tvReset).setOnClickListener(ResetClickListener())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Resends the same TLV to the group. performReset schedules it as the 200 ms repeat.
     */
    private class ResetCommandRunnable(
        private val group: DeviceGroup,
        private val tlv: BaseProt.TlvListProt
    ) : Runnable {
        override fun run() {
           group.dispatch(tlv, 12)
        }
    }

    /**
     * Behaves like ResetCommandRunnable but is scheduled as the 500 ms repeat, so the command goes
     * out three times in total.
     */
    private class ResetCommandRetryRunnable(private val group: DeviceGroup, private val tlv: BaseProt.TlvListProt) : Runnable {
        override fun run() {
            group.dispatch(tlv, 12)
        }
    }

    /**
     * Builds one TLV whose intVal is the shrunk hash of the id at short id 0, dispatches it
     * immediately and again at 200 ms and 500 ms. At 2000 ms it switches settings to otherNetwork
     * and resets currentNetwork.
     */
    private fun performReset(currentNetwork: GlobalNetwork, otherNetwork: GlobalNetwork) {
        // 向当前网络发送重置命令
        val targetAddress = currentNetwork.getIdByShortId(0)
        // Device view 0 must be a DeviceGroup, or the cast throws.
        val dcs = currentNetwork.getDeviceView(0) as DeviceGroup
        val tlv = BaseProt.TlvListProt()
        tlv.shortVal = -1
        tlv.byteVal = 1
        tlv.intVal = targetAddress.shrunkHash()

        // This is the immediate send. The two delayed runnables below repeat it with the same TLV
        // object.
        dcs.dispatch(tlv, 12)
        // 再次发送命令
        postDelayedOnWorker(ResetCommandRunnable(dcs, tlv), 200)
        // 再次发送命令
        postDelayedOnWorker(ResetCommandRetryRunnable(dcs, tlv), 500)
        // Scheduled later than both repeats, so the switch and the reset request come after all
        // three sends have been posted.
        postDelayedOnWorker(object: Runnable{
            override fun run() {
                // Settings move to the fallback network before the reset request is made.
                AppSettings.switchNetwork(otherNetwork, true)
                CoreData.getInstance().networkManager.resetNetwork(currentNetwork, object:
                    ProcCodes.ResultCallback<GlobalNetwork> {
                    override fun onResult(code: Int, message: String?, result: GlobalNetwork?) {
                        // The result callback may not run on the main thread, so the dialog and
                        // toast work is posted to the UI thread.
                        runOnUiThread (object : Runnable{
                            override fun run() {
                                progressDialog?.setCancelable(true)
                                progressDialog?.dismiss()
                                // On success the fragment pops itself and shows reset_success. Any
                                // other code keeps the screen open and shows
                                // delete_network_failed_after_reset.
                                val msg=if (code == ProcCodes.SUCC) {
                                    popBackStackSafely()
                                    R.string.reset_success
                                } else {
                                    R.string.delete_network_failed_after_reset
                                }
                                UiUtils.showShortToastRes(msg)
                            }
                        })
                    }
                })
            }
        }, 2000)
    }

    private fun showResetProgress(network: GlobalNetwork) {
        // Reuses the existing dialog so repeated resets don't stack dialogs. It stays
        // non-cancelable until a result arrives.
        progressDialog=progressDialog?:ProgressDialog(context)
        progressDialog?.setCancelable(false)
        progressDialog?.setMessage(UiUtils.getStringRes(R.string.reseting))
        progressDialog?.show()
        // 寻找另一个网络
        runBackgroundTask(FindOtherNetworkRunnable(network))
    }

    private inner class ResetClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // Without connectivity, only a toast is shown and nothing else happens.
            if (!PermissionUtil.isNetworkAvailable(context)) {
                UiUtils.showShortToastRes(R.string.check_internet)
            } else {
                //执行重置网络操作
                val network = network?:currentNetwork
                if (null == network) {
                    UiUtils.showShortToastRes(R.string.current_network_null_tip)
                }
                else {
                    val activity = activity
                    // The dialog is built only while the fragment is attached to an activity.
                    // Otherwise the click does nothing.
                    if (null != activity) {
                        val realBuilder = AlertDialog.Builder(activity)
                        realBuilder.setView(R.layout.dialog_delete_net)
                        val dialog = realBuilder.create()
                        // The views are wired in onShow because the custom layout's views are
                        // looked up through the shown dialog's window.
                        dialog.setOnShowListener(ConfirmDialogShowListener(dialog, network))
                        dialog.show()
                    }
                }
            }
        }//endfun

        private inner class ConfirmDialogShowListener(private val dialog: AlertDialog, private val network: GlobalNetwork) :
            DialogInterface.OnShowListener {
            override fun onShow(dialogInterface: DialogInterface?) {
                val window = dialog.window!!
                // The transparent background means only the custom layout is drawn.
                window.setBackgroundDrawable(ColorDrawable(0x00000000))
                val tips = window.findViewById<View>(R.id.tv_tip3) as TextView
                val confirmText = window.findViewById<View>(R.id.et_confirm) as EditText
                val yesDelete = window.findViewById<View>(R.id.tv_reopen) as TextView
                val noDelete = window.findViewById<View>(R.id.tv_cancel) as TextView
                tips.text = Html.fromHtml(getString(R.string.net_delete_consequences3))
                noDelete.setOnClickListener(DismissClickListener())
                yesDelete.setOnClickListener(ConfirmResetClickListener())
                // Confirm starts disabled and can be enabled only by ConfirmTextWatcher.
                yesDelete.isEnabled = false
                confirmText.addTextChangedListener(ConfirmTextWatcher(yesDelete))
            }//endfun

            private inner class DismissClickListener : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.dismiss()
                }
            }//endinnerclass

            private inner class ConfirmTextWatcher(private val confirmButton: TextView) : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }//endfun

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }//endfun

                override fun afterTextChanged(editable: Editable?) {
                    editable ?: return // 避免为null
                    val et = editable.toString()
                    // Clearing the field disables the button and returns early.
                    if (TextUtils.isEmpty(et)) {
                        confirmButton.isEnabled = false
                        return
                    }
                    // Both sides drop leading and trailing whitespace or control characters and
                    // ignore case. For example, if the phrase were "Delete", typing "  delete "
                    // would enable the button.
                    val curText = et.trim { it <= ' ' }.lowercase(Locale.getDefault())
                    val compareText=getString(R.string.i_confirm_delete).trim { it<=' ' }.lowercase(Locale.getDefault())
                    confirmButton.isEnabled = TextUtils.equals(compareText, curText)
                }
            }//endinnerclass

            private inner class ConfirmResetClickListener : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.dismiss()
                    // The confirmation dialog closes first, then the progress dialog takes over
                    // for the reset.
                    showResetProgress(network)
                }
            }
        }//endinnerclass
    }//endinnerclass


    private inner class FindOtherNetworkRunnable(private val currentNetwork: GlobalNetwork) : Runnable {
        override fun run() {
            val networks = CoreData.getInstance().networkManager.getNetworks(currentNetwork.homeId)
            var newNetwork: GlobalNetwork? = null
            // Keeps the last entry, in map iteration order, whose key differs from the current
            // network's localId. With networks A (current), B and C, the result is C.
            for ((key, value) in networks) {
                if (key != currentNetwork.localId) {
                    newNetwork = value
                }
            }
            // If the home has no other network, one is looked up by the built network title and
            // the flow continues in SwitchNetworkCallback.
            if (newNetwork == null) {
                CoreData.getInstance().networkManager.findNetworkByName(SdkUtil.buildNetworkTitle(context),
                    SwitchNetworkCallback()
                )
            } else {
                performReset(currentNetwork, newNetwork)
            }
        }

        private inner class SwitchNetworkCallback : ProcCodes.ResultCallback<GlobalNetwork> {
            override fun onResult(code: Int, message: String?, result: GlobalNetwork?) {
                // Only a successful code with a non-null network continues the reset. Otherwise a
                // toast and the progress dismissal end the flow.
                if (code == ProcCodes.SUCC && null != result) {
                    performReset(currentNetwork, result)
                } else {
                    UiUtils.showShortToastRes(R.string.networking_failed)
                    runOnUiThread(DismissProgressRunnable())
                }
            }

            private inner class DismissProgressRunnable : Runnable {
                override fun run() {
                    // Made cancelable before dismissal, just as the result path in performReset
                    // does.
                    progressDialog?.setCancelable(true)
                    progressDialog?.dismiss()
                }
            }
        }//endinnerclass
    }
}
