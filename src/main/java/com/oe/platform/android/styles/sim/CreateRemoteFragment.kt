/*
 * Builds a remote-control device from fragment arguments and adds it to the current network. The
 * finish button turns the arguments into a RemoteConfig: the index, a brand or model name, and an
 * IR code when one exists. For types 4 and 5 on the first pass, it asks whether to continue by
 * brand or by model. It then opens BrandListFragment with the partial config and first set to
 * false. Otherwise it asks for a name and sends a TransDeviceAdd transaction. On success it
 * records the new target and returns to SimRemoteFragment.
 */
package com.oe.platform.android.styles.sim

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.common.RecentTargets
import com.oe.platform.android.entity.Target
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.peldebex.widget.dialog.EditTextDialog
import com.ws.up.frame.ErrorCodeNames
import com.ws.up.frame.TransactionQueue
import com.ws.up.frame.devices.ir.RemoteKeyMaps
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig
import com.ws.utils.ErrorCodes
import com.ws.utils.logging.Logger

/**
 * network, dbc, irCodeIndex and the navigation helpers used below are not declared here and
 * come from the AirConditionerFragment base.
 */
class CreateRemoteFragment : AirConditionerFragment() {
    private val tag = CreateRemoteFragment::class.java.simpleName

    override fun onContentViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)

        // arguments!! throws when the fragment has no arguments; getInt returns 0 for a missing
        // key, so a missing type is treated as 0.
        val type = arguments!!.getInt("type")
        irCodeIndex = arguments!!.getInt("index")
        val way = arguments!!.getInt("way")
        val shortId = arguments!!.getInt("shortId")
        val first = arguments!!.getBoolean("first", false)
        // Null unless the caller passed a bundle under extConfig; it is read only on the type 4
        // and 5 path.
        val extConfig = arguments!!.getBundle("extConfig")
        val name = arguments!!.getString("name")

        dbc = network?.getDevice(shortId)

        requireView().findViewById<TextView>(ViewIds.tvPre).setOnClickListener { popBackStackSafely() }
        requireView().findViewById<TextView>(ViewIds.tvPre).visibility = View.VISIBLE
        requireView().findViewById<TextView>(ViewIds.tvFinish).visibility = View.VISIBLE
        if (network == null) {
            network = currentNetwork
        }
        // Returning here leaves tvFinish visible but with no click handler attached.
        if (network == null) {
            Logger.error(tag, UiUtils.getStringRes(R.string.error_code) + "1004")
            return
        }
        // On the first pass for types 4 and 5, finish leads to a choice dialog rather than
        // creating the device, so the button reads as a next step.
        if (type in 4..5 && first) {
            requireView().findViewById<TextView>(ViewIds.tvFinish).setText(R.string.next_step)
        }
        requireView().findViewById<TextView>(ViewIds.tvFinish).setOnClickListener {
            val config = NetworkConfig.CommProperty.RemoteConfig()
            config.ver = 1
            // A null irCodeIndex falls back to index 0 in the config, but the code lookup below is
            // skipped in that case.
            config.index = irCodeIndex ?: 0
            // way 0 means name is a brand; any other value stores it as a model.
            if (way == 0) {
                config.brand = name
            } else {
                config.model = name
            }
            val bs = RemoteKeyMaps.codeProvider.getCodeTable(2)
            var rmConfig: NetworkConfig.CommProperty.RemoteConfig? = null
            if (!(bs == null || irCodeIndex == null)) {
                // The code is copied only for an in-range index; for example, with 10 entries,
                // index 10 leaves config.code unset.
                if (irCodeIndex!! < bs.size) {
                    config.code = bs[irCodeIndex!!]
                }
            }
            // The property starts from an empty JSON object and gets its remote configs from the
            // branch below.
            val property = NetworkConfig.CommProperty("{}")
            if (type in 4..5) {
                // Type 4 maps to infraRmTvBox and 5 to infraRmIptv, but the first pass always uses
                // infraRmTv.
                config.type = if (first) {
                    NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmTv
                } else if (type == 4) {
                    NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmTvBox
                } else {
                    NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmIptv
                }
                if (first) {
                    activity?.let { activity ->
                        EditTextDialog(activity)
                            .run {
                                setTitle(UiUtils.getStringRes(R.string.next_step))
                                setMessage(UiUtils.getStringRes(
                                    if (type == 4) R.string.choose_way_to_create_tvbox_remote
                                    else R.string.choose_way_to_create_iptv_remote
                                ))
                                setButtonText(UiUtils.getStringRes(R.string.by_brand), 0)
                                setButtonText(UiUtils.getStringRes(R.string.by_model), 1)
                                setButtonTextColor(Color.BLACK, 0)
                                setButtonTextColor(Color.BLACK, 1)
                                setEditVisible(false)
                                // Button 0 gives way 0 (by brand) and any other index gives way 1.
                                // The next screen gets first=false and the current config packed
                                // into extConfig.
                                setButtonListener { dialogInterface, i ->
                                    dialogInterface.dismiss()
                                    val bundle = Bundle()
                                    bundle.putInt("type", type)
                                    bundle.putInt("way", if (i == 0) 0 else 1)
                                    bundle.putInt("shortId", shortId)
                                    bundle.putBoolean("first", false)
                                    bundle.putBundle("extConfig", SdkUtil.remoteConfigToBundle(config))
                                    openFragmentWith(BrandListFragment::class.java, bundle)
                                }
                                showDialog()
                            }
                    }
                    // The early return skips the name dialog, so nothing is created on the first
                    // pass.
                    return@setOnClickListener
                }
                // On the second pass, the config carried from the first pass becomes the rm
                // config, and the config built now becomes the payload config.
                if (extConfig != null) {
                    rmConfig = SdkUtil.remoteConfigFromBundle(extConfig)
                }
                property.setRmPayloadConfig(config)
                if (rmConfig != null) {
                    property.setRmConfig(rmConfig)
                }
            } else {
                // For other types, the raw type number is stored as the config type and the config
                // is the only rm config.
                config.type = type
                property.setRmConfig(config)
            }
            context?.let {
                EditTextDialog(it)
                    .run {
                        val text = getString(R.string.input_remot_name)
                        setTitle(text)
                        setButtonListener { dialogInterface, i ->
                            UiUtils.hideKeyboard(editText.windowToken)
                            when (i) {
                                0 -> dialogInterface.dismiss()
                                1 -> {
                                    // The name is read through getButtonText(2). Returning before
                                    // dismiss on an empty name keeps the dialog open.
                                    val deviceName = getButtonText(2)
                                    if (TextUtils.isEmpty(deviceName)) {
                                        UiUtils.showShortToastRes(R.string.input_cannot_be_empty)
                                        return@setButtonListener
                                    }
                                    dialogInterface.dismiss()
                                    // The host config is looked up by shortId at confirm time.
                                    // When it is missing, the dialog is already dismissed and only
                                    // a toast remains.
                                    val deviceConfig = network.getConfigByShortId(shortId)
                                    if (deviceConfig == null) {
                                        UiUtils.showShortToast(getString(R.string.target_not_found))
                                        return@setButtonListener
                                    }
                                    Logger.debug(tag, "Create remote with property: $property")
                                    // The transaction type is chosen separately from config.type.
                                    // Types 1, 4, 5 and any unlisted value all add a infraRmTv
                                    // device. For example, type 5 on the second pass stores
                                    // infraRmIptv in the payload config but adds the device as
                                    // infraRmTv.
                                    val deviceType = when (type) {
                                        0 -> {
                                            NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmCond
                                        }
                                        2 -> {
                                            NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmIptv
                                        }
                                        3 -> {
                                            NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmTvBox
                                        }
                                        else -> {
                                            NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmTv
                                        }
                                    }
                                    // property.toMap() is taken now, so later changes to property
                                    // do not reach this transaction.
                                    val trans = NetTrans.TransDeviceAdd(
                                        deviceType,
                                        deviceName,
                                        property.getJsonMap(),
                                        deviceConfig,
                                        network
                                    )
                                    trans.setListener(object : TransactionQueue.ErrorListener<NetTrans> {
                                        // The error listener also receives success: a code of
                                        // ErrorCodes.CommonCodes.ok is treated as the device having
                                        // been added.
                                        override fun onError(transaction: NetTrans?, code: Int, msg: String?) {
                                            if (code == ErrorCodes.CommonCodes.ok) {
                                                UiUtils.showShortToastRes(R.string.operate_success)
                                                val transAdd = transaction as NetTrans.TransDeviceAdd
                                                val devConf = transAdd.devConf
                                                // The new device is pushed to recent targets, and
                                                // its boolean result is discarded through
                                                // NoOpBooleanCallback.
                                                RecentTargets.pushRecent(Target(devConf), NoOpBooleanCallback)
                                                // Navigation is posted through postIfAlive rather
                                                // than run directly inside the transaction callback.
                                                postIfAlive {
                                                    popBackStackTo(SimRemoteFragment::class.java)
                                                }
                                                return
                                            }
                                            // A failure shows the message for the code followed by
                                            // the numeric code, and it stays on this screen.
                                            UiUtils.showShortToast(ErrorCodeNames.getMessage(code) + ":" + code)
                                        }
                                    })
                                    // The result of the request arrives only through the listener
                                    // attached above.
                                    SdkUtil.sendRequest(trans)
                                }
                            }
                        }
                        showDialog()
                    }
            }
        }
    }

    /**
     * Only delegates to the base class; no extra teardown happens here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
