/*
 * Builds the dialogs and callbacks behind a network list screen. It covers a bottom sheet that
 * summarises one network, which is either a GlobalNetwork or a local DeviceRecord, and offers use,
 * share, sync, rename and delete actions. It also covers an edit dialog that creates a network or
 * renames one and sets its location label, and a callback chain that finishes uploading a local
 * record. Control runs from click or show listeners into network-manager calls. Their status
 * callbacks report failures as toasts and then call back into the fragment through onShow2,
 * postIfAlive or notifyPager. Nested classes hold back-references to their enclosing listener or
 * the fragment and reach through them for shared state such as the dialog, the flags and the
 * fragment.
 */
package com.oe.platform.android.styles.sim

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.ws.up.frame.CoreData
import com.ws.up.frame.ProcCodes
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig.DeviceRecord
import com.ws.up.ui.config.UiFeedbackHelper
import com.ws.utils.logging.Logger

/**
 * The nested classes keep no state of their own beyond constructor arguments, so each dialog or
 * callback works only with the fragment and objects that are passed in explicitly.
 */
class SimNetlistFragment: BaseFragment() {
    /**
     * Opens the network summary sheet for one entry; network may be a GlobalNetwork, a
     * DeviceRecord or anything else, and upload only switches the action labels.
     */
    internal class ShowNetworkDialogListener(fragment: SimNetlistFragment, network: Any?, upload: Boolean) : View.OnClickListener {
        private val fragment: SimNetlistFragment
        private val network: Any?
        private val upload: Boolean

        init {
            this.fragment = fragment
            this.network = network
            this.upload = upload
        }

        override fun onClick(v: View) {
            // The current network is read at click time and handed to the initializer, so it
            // reflects whichever network is current when the sheet opens.
            val currentNetwork: GlobalNetwork? = CoreData.getInstance().networkManager.getCurrentNetwork()
            // With the fragment detached there is no activity, and the click does nothing instead
            // of opening a dialog.
            val activity = fragment.activity ?: return
            UiUtils.showBottomDialog(activity, com.oe.platform.android.white.neutral.R.layout.dialog_network,
                NetworkDialogInitializer(this, activity, currentNetwork))
        }

        /**
         * Runs once the bottom dialog layout is inflated, filling its fields from listener.network
         * and wiring each action row to its own listener.
         */
        internal class NetworkDialogInitializer(
            private val listener: ShowNetworkDialogListener,
            private val activity: FragmentActivity,
            val currentNetwork: GlobalNetwork?
        ) : UiUtils.DialogReadyListener {
            override fun onDialogReady(dialog: Dialog, window: Window) {
                val tvUse = window.decorView.findViewById<View>(R.id.tvUse) as TextView
                val llShare = window.decorView.findViewById<LinearLayout>(ViewIds.llShare)
                val tvShare = window.decorView.findViewById<TextView>(ViewIds.tvShare)
                val llSync = window.decorView.findViewById<LinearLayout>(ViewIds.llSync)
                val llRename = window.decorView.findViewById<LinearLayout>(ViewIds.llRename)
                val llDelete = window.decorView.findViewById<LinearLayout>(ViewIds.llDelete)
                // These defaults are shown when the target is neither type, including null: name
                // empty, owner "--", 0 devices and timestamp 0 passed to the date formatter.
                var numberOfDevices = 0
                var owner = "--"
                var netName = ""
                var timestamp: Long = 0
                val target = listener.network
                if (target is GlobalNetwork) {
                    val globalNet = target
                    numberOfDevices = globalNet.getNodeCount()
                    netName = globalNet.getNetworkName()
                    // Every role is checked, so if several roles share the owner id the last one
                    // wins; with no match the owner stays "--".
                    for (u in globalNet.getAllRoles()) {
                        if (u.userId == globalNet.getOwnerId()) {
                            owner = u.getEmailOrPhone()
                        }
                    }
                    timestamp = globalNet.getStartTime()
                } else if (target is DeviceRecord) {
                    val record = target
                    // For a local record, the device count is the number of entries in its
                    // tagCache, and the owner is always the local-user string.
                    numberOfDevices = record.tagCache.count()
                    netName = record.name
                    owner = UiUtils.getStringRes(com.oe.platform.android.white.neutral.R.string.local_user_name)
                    timestamp = record.createUtc
                }
                tvUse.setBackground(UiUtils.getTintedDrawable(R.drawable.round_rect_orange, ThemeColors.getThemeMode()))
                (window.decorView.findViewById<View>(ViewIds.tvNetwork) as TextView).text = netName
                (window.decorView.findViewById<View>(ViewIds.tvOwner) as TextView).text =
                    UiUtils.formatString(com.oe.platform.android.white.neutral.R.string.network_owner, owner)
                (window.decorView.findViewById<View>(ViewIds.tvTime) as TextView).text =
                    UiUtils.formatString(com.oe.platform.android.white.neutral.R.string.create_at, UiUtils.formatDateTime(timestamp))
                (window.decorView.findViewById<View>(ViewIds.tvCount) as TextView).text =
                    UiUtils.formatString(com.oe.platform.android.white.neutral.R.string.device_count, numberOfDevices)
                // The same upload flag picks the text of both the use button and the share row, so
                // the two always agree.
                tvUse.setText(activity.getString(if (listener.upload) com.oe.platform.android.white.neutral.R.string.upload_place else com.oe.platform.android.white.neutral.R.string.use_place))
                tvUse.setOnClickListener(ApplyClickListener(this, dialog))
                tvShare.setText(activity.getString(if (listener.upload) R.string.upload_and_share else R.string.share_net))
                llShare.setOnClickListener(DismissApplyClickListener(this, dialog))
                llSync.setOnClickListener(SyncClickListener(dialog))
                // Rename applies only to a GlobalNetwork; for a DeviceRecord the row is hidden,
                // although its click listener is still attached.
                llRename.setVisibility(if (listener.network is GlobalNetwork) View.VISIBLE else View.GONE)
                llRename.setOnClickListener(ApplyNetClickListener(this, dialog))
                llDelete.setOnClickListener(DeleteClickListener(this, dialog))
            }
        }
    }

    /**
     * Fills the create-or-edit dialog when it is shown; create selects createNetwork on save,
     * otherwise the given network is renamed and relabelled, and network may be null when
     * creating.
     */
    internal class NetworkEditDialogShowListener(
        fragment: SimNetlistFragment,
        dialog: AlertDialog,
        network: GlobalNetwork?,
        activity: FragmentActivity,
        create: Boolean,
    ) :
        DialogInterface.OnShowListener {
        private val activity: FragmentActivity
        private val dialog: AlertDialog
        private val create: Boolean
        private val network: GlobalNetwork?
        private val fragment: SimNetlistFragment

        init {
            this.fragment = fragment
            this.dialog = dialog
            this.network = network
            this.activity = activity
            this.create = create
        }

        override fun onShow(dialog: DialogInterface) {
            // Views are looked up through the stored AlertDialog, not the DialogInterface
            // argument, so this listener must be attached to that same dialog.
            val etName = this.dialog.window.decorView.findViewById<EditText>(ViewIds.etName)
            // A null network gives an empty name field; the cursor is then moved to the end of
            // whatever text was set.
            var netName = network?.getNetworkName() ?: ""
            etName.setText(netName)
            etName.setSelection(etName.text.length)
            val labels = network?.getCustomRoles()
            val etLocation = this.dialog.window.decorView.findViewById<EditText>(ViewIds.etLocation)
            val defaultLocation = UiUtils.getStringRes(com.oe.platform.android.white.neutral.R.string.all)
            // Only the first custom role is used as the location; a null or empty array falls back
            // to the "all" string, which is also the default the save step compares against.
            if (labels != null && labels.isNotEmpty()) {
                etLocation.setText(labels[0])
            } else {
                etLocation.setText(defaultLocation)
            }
            etLocation.setSelection(etLocation.text.length)
            val spLocation = this.dialog.window.decorView.findViewById<Spinner>(ViewIds.spinner)
            val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item)
            // The spinner lists the entries returned by getLabels for the fragment; picking one
            // copies its text into the location field, replacing anything typed.
            adapter.addAll(*getLabels(fragment))
            spLocation.adapter = adapter
            spLocation.onItemSelectedListener = LocationSpinnerListener(etLocation)
            val tvOk = this.dialog.window.decorView.findViewById<TextView>(ViewIds.tvOk)
            // The original labels go to the save listener so it can tell a new location from one
            // the network already has.
            tvOk.setOnClickListener(SaveNetworkClickListener(this, etName, etLocation, defaultLocation, labels))
            val tvCancel = this.dialog.window.decorView.findViewById<TextView>(ViewIds.tvCancel)
            tvCancel.setOnClickListener(CancelClickListener(this))
        }

        /**
         * The chosen row view is cast to TextView, which matches the simple_spinner_dropdown_item
         * layout used by the adapter.
         */
        internal class LocationSpinnerListener(private val editText: EditText) : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                editText.setText((view as TextView).text)
                editText.setSelection(editText.text.length)
            }

            /**
             * Nothing selected clears the location, which the save step then rejects as empty
             * input.
             */
            override fun onNothingSelected(parent: AdapterView<*>?) {
                editText.setText("")
            }
        }

        internal class CancelClickListener(private val listener: NetworkEditDialogShowListener) : View.OnClickListener {
            override fun onClick(v: View) {
                listener.dialog.dismiss()
            }
        }

        /**
         * Validates the dialog input and starts the matching asynchronous network call, then
         * closes the dialog at once.
         */
        internal class SaveNetworkClickListener(
            listener: NetworkEditDialogShowListener,
            etName: EditText,
            etLocation: EditText,
            defaultLocation: String,
            labels: Array<String>?,
        ) : View.OnClickListener {
            private val nameEdit: EditText
            private val locationEdit: EditText
            private val defaultLocation: String
            private val locations: Array<String>?
            private val listener: NetworkEditDialogShowListener

            init {
                this.listener = listener
                nameEdit = etName
                locationEdit = etLocation
                this.defaultLocation = defaultLocation
                locations = labels
            }

            override fun onClick(v: View) {
                // Checks run in order (empty name, empty location, comma in location) and the
                // first failure shows a toast and returns with the dialog still open.
                val name = nameEdit.text.toString()
                if (name.isEmpty()) {
                    UiUtils.showShortToastRes(com.oe.platform.android.white.neutral.R.string.input_cannot_be_empty)
                    return
                }
                val location = locationEdit.text.toString()
                if (location.isEmpty()) {
                    UiUtils.showShortToastRes(com.oe.platform.android.white.neutral.R.string.input_cannot_be_empty)
                    return
                }
                // Both the ASCII comma and the full-width comma are refused, so "Home,Office" and
                // "Home，Office" are both rejected.
                if (location.any { it == ',' || it == '，' }) {
                    UiUtils.showShortToastRes(com.oe.platform.android.white.neutral.R.string.do_not_use_special_symbols)
                    return
                }
                if (listener.create) {
                    // When creating, a location equal to the default ignoring case is sent as
                    // null, so with default "All" an input of "ALL" creates the network without a
                    // location.
                    CoreData.getInstance().networkManager.createNetwork(
                        name,
                        if (defaultLocation.equals(location,ignoreCase = true)) null else location,
                        CreateNetworkCallback(this)
                    )
                } else {
                    // A rename is requested only when the name changed, and the safe call skips it
                    // when network is null.
                    if (name != listener.network?.getNetworkName()) {
                        listener.network?.resolveName(
                            name,RenameNetworkCallback(this)
                        )
                    }
                    // The default location clears the labels; a location already among them is not set again
                    var shouldSetLocation = true
                    var newLocation = ""
                    // Here the comparison is exact. With default "All" and labels ["Home"]: "All"
                    // calls setLabels(""), "Home" makes no call, and "Garage" calls
                    // setLabels("Garage"); with labels null, "Garage" makes no call.
                    if (defaultLocation != location) {
                        if (locations != null && !locations.contains(location)) {
                            newLocation = location
                        } else {
                            shouldSetLocation = false
                        }
                    }
                    if (shouldSetLocation) {
                        listener.network?.setLabels(newLocation, SetLocationCallback(this))
                    }
                }
                // The dialog closes before any callback runs, so the callbacks below report
                // through toasts and the fragment, never through the dialog.
                listener.dialog.dismiss()
            }

            /**
             * Reports a failed rename with its proc code, then posts a pager refresh whether or
             * not the rename succeeded.
             */
            internal class RenameNetworkCallback(saveListener: SaveNetworkClickListener) : ProcCodes.StatusCallback {
                private val saveListener: SaveNetworkClickListener

                init {
                    this.saveListener = saveListener
                }

                override fun onStatus(procCode: Int, extMsg: String?) {
                    if (procCode != ProcCodes.SUCC) {
                        UiUtils.showShortToast("${UiUtils.getStringRes(com.oe.platform.android.white.neutral.R.string.rename_field)}:$procCode")
                    }
                    saveListener.listener.fragment.postIfAlive(RefreshAfterRenameTask(this))
                }

                /**
                 * Runs through postIfAlive, so the refresh happens only as that method allows for
                 * the fragment's state.
                 */
                internal class RefreshAfterRenameTask(private val renameCallback: RenameNetworkCallback) : Runnable {
                    override fun run() {
                        notifyPager(renameCallback.saveListener.listener.fragment)
                    }
                }
            }

            /**
             * On failure it shows the code and returns without refreshing; only success calls
             * onShow2 and shows the success toast.
             */
            internal class SetLocationCallback(saveListener: SaveNetworkClickListener) : ProcCodes.StatusCallback {
                private val saveListener: SaveNetworkClickListener

                init {
                    this.saveListener = saveListener
                }

                override fun onStatus(procCode: Int, extMsg: String?) {
                    if (procCode != ProcCodes.SUCC) {
                        UiUtils.showShortToast("${UiUtils.getStringRes(com.oe.platform.android.white.neutral.R.string.set_up_location_failed)}:$procCode")
                        return
                    }
                    saveListener.listener.fragment.onShow2()
                    UiUtils.showShortToastRes(com.oe.platform.android.white.neutral.R.string.operate_success)
                }
            }

            /**
             * A SUCC code with a null network is still treated as a failure, so the success steps
             * below always have a non-null network.
             */
            internal class CreateNetworkCallback(saveListener: SaveNetworkClickListener) : ProcCodes.ResultCallback<GlobalNetwork> {
                private val saveListener: SaveNetworkClickListener

                init {
                    this.saveListener = saveListener
                }

                override fun onResult(procCode: Int, extMsg: String?, result: GlobalNetwork?) {
                    if (procCode != ProcCodes.SUCC || result == null) {
                        UiUtils.showShortToast("${UiUtils.getStringRes(com.oe.platform.android.white.neutral.R.string.create_network_failed)}:$procCode")
                        return
                    }
                    Logger.info(
                        getLogTag(
                            saveListener.listener.fragment
                        ), "Create network " + result.getNetworkName() + " successfully!"
                    )
                    // The new network is subscribed to push topics before the fragment is
                    // refreshed.
                    SdkUtil.subscribePushTopic(result)
                    saveListener.listener.fragment.onShow2()
                }
            }
        }
    }

    /**
     * Failures are dropped silently; on success a request built from the record's networkId is
     * sent, so record must be a DeviceRecord for the cast to pass.
     */
    internal class SyncNetworkCallback(record: Any?) : ProcCodes.ResultCallback<GlobalNetwork> {
        private val record: Any?

        init {
            this.record = record
        }

        override fun onResult(procCode: Int, extMsg: String?, result: GlobalNetwork?) {
            if (procCode != ProcCodes.SUCC) {
                return
            }
            SdkUtil.sendRequest(CoreData.getInstance().networkManager.buildRequest((record as DeviceRecord).networkId))
        }
    }

    /**
     * Finishes an upload of a local DeviceRecord: on success it deletes the local copy, then
     * resyncs all networks, and only at the end passes the upload's own result on to the optional
     * caller callback.
     */
    internal class UploadNetworkCallback(
        fragment: SimNetlistFragment,
        callback: ProcCodes.ResultCallback<GlobalNetwork?>?,
        deviceRecord: DeviceRecord,
    ) :
        ProcCodes.ResultCallback<GlobalNetwork?> {
        private val callback: ProcCodes.ResultCallback<GlobalNetwork?>?
        private val deviceRecord: DeviceRecord
        private val fragment: SimNetlistFragment

        init {
            this.fragment = fragment
            this.callback = callback
            this.deviceRecord = deviceRecord
        }

        override fun onResult(procCode: Int, extMsg: String?, result: GlobalNetwork?) {
            // On upload failure the caller's callback gets the failure at once and the delete and
            // sync steps never run.
            if (procCode != ProcCodes.SUCC) {
                UiUtils.showToastRes(
                    com.oe.platform.android.white.neutral.R.string.upload_net_failed,
                    false
                )
                callback?.onResult(procCode, extMsg, result)
                return
            }
            fragment.onShow2()
            // The local record is removed by its networkId; the upload's code, message and network
            // are carried along so they can be forwarded after the sync.
            CoreData.getInstance().networkManager.deleteNetwork(
                deviceRecord.networkId,
                DeleteNetworkCallback(this, procCode, extMsg, result)
            )
        }

        /**
         * Holds the upload outcome (prevCode, prevExtMsg, prevNetwork) until the sync finishes.
         */
        internal class DeleteNetworkCallback(
            upload: UploadNetworkCallback, prevCode: Int, prevExtMsg: String?, prevNetwork: GlobalNetwork?,
        ) :
            ProcCodes.ResultCallback<GlobalNetwork?> {
            private val prevCode: Int
            private val prevExtMsg: String?
            private val prevNetwork: GlobalNetwork?
            private val upload: UploadNetworkCallback

            init {
                this.upload = upload
                this.prevCode = prevCode
                this.prevExtMsg = prevExtMsg
                this.prevNetwork = prevNetwork
            }

            override fun onResult(procCode: Int, extMsg: String?, result: GlobalNetwork?) {
                // A failed delete only shows a toast; the refresh, progress message and sync still
                // run, so a local copy may remain beside the uploaded one.
                if (procCode != ProcCodes.SUCC) {
                    UiFeedbackHelper.showToast(
                        UiUtils
                            .getStringRes(com.oe.platform.android.white.neutral.R.string.delete_local_net_failed), false
                    )
                }
                upload.fragment.onShow2()
                // The progress message is changed through postIfAlive and the sync is started
                // straight after, without waiting for that post to run.
                upload.fragment.postIfAlive(SyncProgressRunnable(this))
                CoreData.getInstance().syncManager.syncNetworks(
                    false,
                    true,
                    SyncNetworksCallback(
                        this
                    )
                )
            }

            /**
             * Sets the synchronizing message on the fragment's progress dialog, which
             * getProgressDialog is expected to return as non-null here.
             */
            internal class SyncProgressRunnable(deleteCallback: DeleteNetworkCallback) : Runnable {
                private val deleteCallback: DeleteNetworkCallback

                init {
                    this.deleteCallback = deleteCallback
                }

                override fun run() {
                    getProgressDialog(deleteCallback.upload.fragment)!!.setMessage(
                        UiUtils.getStringRes(com.oe.platform.android.white.neutral.R.string.Synchronizing_network)
                    )
                }
            }

            internal class SyncNetworksCallback(deleteCallback: DeleteNetworkCallback) :
                ProcCodes.ResultCallback<MutableList<DeviceRecord>?> {
                private val deleteCallback: DeleteNetworkCallback

                init {
                    this.deleteCallback = deleteCallback
                }

                /**
                 * Whether the sync succeeded or not, the fragment is refreshed and the progress
                 * dialog is made cancelable and dismissed; the caller then receives the earlier
                 * upload result, so it sees SUCC even if the delete or sync failed.
                 */
                override fun onResult(procCode: Int, extMsg: String?, result: MutableList<DeviceRecord>?) {
                    if (procCode != ProcCodes.SUCC) {
                        UiUtils.showToastRes(com.oe.platform.android.white.neutral.R.string.sync_net_failed, false)
                    }
                    deleteCallback.upload.fragment.onShow2()
                    getProgressDialog(deleteCallback.upload.fragment)!!.setCancelable(true)
                    getProgressDialog(deleteCallback.upload.fragment)!!.dismiss()
                    deleteCallback.upload.callback?.onResult(
                        deleteCallback.prevCode,
                        deleteCallback.prevExtMsg,
                        deleteCallback.prevNetwork
                    )
                }
            }
        }
    }

    /**
     * Wires the copy button of the given AlertDialog to dismiss the dialog and tints its
     * background for the current theme mode; window is read from the stored dialog, which must
     * already be showing.
     */
    internal class CopyViewShowListener(private val alertDialog: AlertDialog) : DialogInterface.OnShowListener {
        override fun onShow(dialog: DialogInterface) {
            val window: Window = alertDialog.window!!
            val tvCopy = window.findViewById<View>(R.id.tv_copy) as TextView
            tvCopy.setOnClickListener(DismissClickListener(dialog))
            tvCopy.setBackground(UiUtils.tintDrawable(ThemeColors.getThemeMode(), tvCopy.background))
        }

        /**
         * Dismisses the dialog it was built with, whichever view is clicked.
         */
        internal class DismissClickListener(private val di: DialogInterface) : View.OnClickListener {
            override fun onClick(v: View?) {
                di.dismiss()
            }
        }
    }
}
