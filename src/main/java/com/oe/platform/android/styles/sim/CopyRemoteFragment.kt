/*
 * Shows a list of remote-control configurations of one type and lets the user copy one as a new
 * device under a target chosen by shortId. On view creation, the fragment reads shortId and type
 * from its arguments, then calls onShown. onShown loads matching configs on a background task and
 * hands the finished list to the UI thread, where RemoteConfigAdapter is attached. When the user
 * taps copy on a row and enters a name, an add-device transaction is built from that row's configs
 * and sent.
 */
package com.oe.platform.android.styles.sim

import android.app.ProgressDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.common.RecentTargets
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.Target
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.oe.platform.android.widget.replace.StableIdAdapter
import com.peldebex.widget.dialog.EditTextDialog
import com.peldebex.widget.dialog.MessageDialog
import com.ws.up.frame.ErrorCodeNames
import com.ws.up.frame.TransactionQueue
import com.ws.up.frame.devices.ir.RemoteKeyMaps
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig
import com.ws.utils.logging.Logger

class CopyRemoteFragment: TitleBarFragment() {

    /**
     * Id of the device the copied remote is added under; it is only resolved to a config when the
     * user confirms a name.
     */
    private var shortId: Int = 0
    /**
     * Defaults to 1 when the "type" argument is absent, and may be rewritten by normalizeKey
     * before use.
     */
    private var remoteType = 1
    private var progressDialog: ProgressDialog? = null

    /**
     * Replaced as a whole on the UI thread, never mutated in place, so the adapter always reads a
     * complete list.
     */
    private var configs = ArrayList<NetworkConfigHolder>()


    override fun createTitleBar(): ViewGroup = requireView().findViewById<LinearLayout>(ViewIds.llTitle).apply {
        tag = true
    }

    override fun createContentView(
        inflater: LayoutInflater,
        group: ViewGroup?,
        bundle: Bundle?
    ): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_copy_remote, group, false) as LinearLayout
    }

    override fun onContentViewCreated(view: View?, bundle: Bundle?) {
        super.onContentViewCreated(view, bundle)
        val ivBack = requireView().findViewById<TintImageView>(ViewIds.ivBack)
        ivBack.setOnClickListener {
            popBackStackSafely()
        }
        requireView().findViewById<RecyclerView>(ViewIds.rvRemote).apply {
            addItemDecoration(UiUtils.createHorizontalDivider(this@CopyRemoteFragment.context))
        }

        // A missing bundle or missing key keeps the current field value, so the defaults above
        // survive.
        shortId = arguments?.getInt("shortId", shortId) ?: shortId
        remoteType = arguments?.getInt("type", remoteType) ?: remoteType

        // When isVolumeKey reports true, remoteType is replaced by normalizeKey's result before
        // toNetworkKey in onShown converts it.
        if (RemoteKeyMaps.NetworkKeyMapper.isVolumeKey(remoteType)) {
            remoteType = RemoteKeyMaps.NetworkKeyMapper.normalizeKey(remoteType)
        }
        onShown()
    }

    override fun onShown() {
        val context = this.context ?: return
        // Reuses an existing dialog, so repeated onShown calls do not stack new progress dialogs.
        progressDialog = progressDialog?: ProgressDialog(context)
        progressDialog?.setMessage(getString(R.string.loading_device_list))
        progressDialog?.show()
        runBackgroundTask {
            val network = this.network ?: getCurrentNetwork()
            val netType = RemoteKeyMaps.NetworkKeyMapper.toNetworkKey(remoteType)
            // This local shadows the configs field; the field is only assigned later on the UI
            // thread.
            val configs = network?.getConfigsOfType(netType)
            Logger.debug("SimCopyRemote", "Try to execute remote of type: $netType")
            val newConfig = ArrayList<NetworkConfigHolder>()

            configs?.forEach {
                // Keeps only sub-devices whose rm config loads as non-null; the payload config may
                // be null and is still kept.
                if (!it.isSubDevice) return@forEach
                val rmConfig = it.prop?.loadRmConfig(null)
                val payloadConfig = it.prop?.loadRmPayloadConfig(null)
                if (rmConfig == null) return@forEach
                newConfig.add(NetworkConfigHolder(rmConfig, payloadConfig, it))
            }
            runOnUiThread {
                this.configs = newConfig
                // The adapter is installed even when the list is empty, which clears any rows from
                // an earlier load.
                requireView().findViewById<RecyclerView>(ViewIds.rvRemote).apply {
                    adapter = RemoteConfigAdapter()
                }
                requireView().findViewById<RecyclerView>(ViewIds.rvRemote).apply {
                    layoutManager = LinearLayoutManager(context)
                }
                progressDialog?.dismiss()
                // With nothing to copy, a tip dialog is shown, and dismissing it by any means
                // leaves the screen.
                if (this.configs.isEmpty()) {
                    MessageDialog(context).apply {
                        setTitle(UiUtils.getStringRes(R.string.cozy_tips))
                        setMessage(UiUtils.getStringRes(R.string.no_remote_of_this_type))
                        setCancelVisible(false)
                        setButtonListener { builder, i ->
                           builder.dismiss()
                        }
                        show()
                        dialog.setOnDismissListener {
                            popBackStackSafely()
                        }
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Caches the row's icon, name and copy views, looked up once per inflated row.
     */
    class RemoteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView = itemView.findViewById<View>(ViewIds.ivIcon) as ImageView
        val nameView = itemView.findViewById<View>(ViewIds.tvName) as TextView
        val copyView = itemView.findViewById<View>(ViewIds.tvCopy) as TextView
    }

    /**
     * Inner class, so it reads the fragment's current configs, shortId and network directly.
     */
    inner class RemoteConfigAdapter: StableIdAdapter<RemoteViewHolder>() {
        override fun onBindViewHolder(holder: RemoteViewHolder, position: Int) {
            val item = configs[position]
            Global.imageLoader.loadVirtualRemoteIcon(item.baseConfig.devId, holder.iconView)
            holder.nameView?.text = item.baseConfig.deviceName
            holder.copyView?.setOnClickListener {
                // The property starts from an empty JSON object; the holder's remoteConfig is always
                // set, and backupConfig only when it is non-null.
                val prop = NetworkConfig.CommProperty("{}").apply {
                    setRmConfig(item.remoteConfig)
                    item.backupConfig?.let { backup ->
                        setRmPayloadConfig(backup)
                    }
                }

                // Without an attached context, the tap is ignored and no dialog opens.
                val context = context ?: return@setOnClickListener
                val dialog = EditTextDialog(context)
                dialog.setTitle(getString(R.string.input_remot_name))
                dialog.setButtonListener { builder, i ->
                    UiUtils.hideKeyboard(dialog.editText.windowToken)
                    // Button 0 only closes the dialog; button 1 validates the entered name, and an
                    // empty name leaves the dialog open with a toast.
                    if (i == 0) {
                        builder.dismiss()
                    } else if (i == 1) {
                        val deviceName = dialog.getButtonText(2)
                        if (TextUtils.isEmpty(deviceName)) {
                            UiUtils.showShortToastRes(R.string.input_cannot_be_empty)
                        } else {
                            builder.dismiss()
                            // The target is looked up at confirm time, so a device removed since
                            // the screen opened gives a toast and no transaction.
                            val targetConf = network.getConfigByShortId(shortId)
                            if (targetConf == null) {
                                UiUtils.showShortToast(getString(R.string.target_not_found))
                                return@setButtonListener
                            }
                            Logger.debug("SimCopyRemote", "Create remote with property: $prop")
                            // The new device takes the type of the copied base config, the user's
                            // name, and the property map built when copy was tapped.
                            val trans = NetTrans.TransDeviceAdd(item.baseConfig.type, deviceName, prop.getJsonMap(), targetConf, network)
                            trans.setListener(object : TransactionQueue.ErrorListener<NetTrans> {

                                override fun onError(
                                    targetTrans: NetTrans?,
                                    error: Int,
                                    message: String?
                                ) {
                                    if (error == TransactionQueue.ERROR_NONE) {
                                        UiUtils.showShortToastRes(R.string.operate_success)
                                        // Casts the transaction back to TransDeviceAdd to read the
                                        // created device config and record it as a recent target.
                                        val devCfg = (targetTrans as NetTrans.TransDeviceAdd).devConf
                                        RecentTargets.pushRecent(Target(devCfg)) {}
                                        // Navigation back to SimRemoteFragment is wrapped in
                                        // postIfAlive rather than run directly from the listener
                                        // callback.
                                        postIfAlive {
                                            popBackStackTo(SimRemoteFragment::class.java)
                                        }
                                    } else {
                                        // Other errors show the library's message for the code
                                        // followed by the numeric code, for example "<message>:5"
                                        // for code 5.
                                        UiUtils.showShortToast(
                                            ErrorCodeNames.getMessage(error) + ":" + error
                                        )
                                    }
                                }

                            })
                            // The transaction is only sent after the listener is attached, so no
                            // result can arrive unhandled.
                            SdkUtil.sendRequest(trans)
                        }
                    }
                }
                dialog.showDialog()
            }

        }

        override fun getItemCount(): Int = configs.size

        /**
         * Stable ids come from each remote config's composite key, so two rows sharing a key would
         * share an id.
         */
        override fun getItemId(position: Int): Long {
            return configs[position].baseConfig.getCompositeKey()
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RemoteViewHolder {
            // Inflated with the parent for layout params but not attached; RecyclerView attaches
            // it itself.
            return RemoteViewHolder(layoutInflater.inflate(R.layout.item_remote_copy, parent, false))
        }

    }
}
