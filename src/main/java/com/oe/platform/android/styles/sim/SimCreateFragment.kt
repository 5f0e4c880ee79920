/*
 * Builds and submits a new remote device for the network device identified by the shortId
 * argument. Types 4 and 5 take two passes. On the first, the finish button opens a brand-or-model
 * choice and forwards the partly built RemoteConfig to BrandListFragment in extConfig, with first
 * set to false. On the second, this screen's config and the forwarded config are both stored in
 * the CommProperty, while other types store a single config. Every path that creates a device asks
 * for a name, looks up the device config and sends a TransDeviceAdd whose listener handles the
 * result.
 */
package com.oe.platform.android.styles.sim

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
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
import com.ws.utils.logging.Logger

class SimCreateFragment : SimControlFragment() {
    override fun onContentViewCreated(contentView: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(contentView, savedInstanceState)
        requireView().findViewById<ImageView>(ViewIds.ivMore)?.visibility = View.GONE
        requireView().findViewById<LinearLayout>(ViewIds.llTitle).visibility = View.VISIBLE
        // All arguments are read through arguments!!, so the fragment must be opened with a
        // Bundle; channelIndex keeps the index for the click handler.
        val type = arguments!!.getInt("type")
        channelIndex = arguments!!.getInt("index")
        val way = arguments!!.getInt("way")
        val shortId = arguments!!.getInt("shortId")
        val first = arguments!!.getBoolean("first", false)
        val extConfig = arguments!!.getBundle("extConfig")
        val name = arguments!!.getString("name")
        // Falls back to the current network; if neither exists, a toast with code 1004 is shown
        // and the method returns before any button listener is set.
        if (network == null) {
            network = currentNetwork
        }
        if (network == null) {
            UiUtils.showShortToast("${UiUtils.getStringRes(R.string.error_code)}1004")
            return
        }
        remote = network?.getDevice(shortId)
        // Maps the incoming type to deviceType: types 4 and 5 give 1 on the first pass, otherwise
        // 3 for type 4 and 2 for type 5; any other type passes through, e.g. 7 stays 7.
        deviceType = if (type in 4..5) {
            if (first) {
                1
            } else {
                if (type == 4) {
                    3
                } else {
                    2
                }
            }
        } else {
            type
        }
        requireView().findViewById<TextView>(ViewIds.tvPre).setOnClickListener { popBackStackSafely() }
        requireView().findViewById<TextView>(ViewIds.tvPre).visibility = View.VISIBLE
        requireView().findViewById<TextView>(ViewIds.tvFinish).visibility = View.VISIBLE
        // The first pass of types 4 and 5 only opens a choice dialog, so the finish button is
        // labelled as a next step.
        if (type in 4..5 && first) {
            requireView().findViewById<TextView>(ViewIds.tvFinish).setText(R.string.next_step)
        }
        requireView().findViewById<TextView>(ViewIds.tvFinish).setOnClickListener {
            val rmConfigToSave = NetworkConfig.CommProperty.RemoteConfig()
            rmConfigToSave.ver = 1
            rmConfigToSave.index = channelIndex!!
            // way 0 stores name as the brand, any other way as the model.
            if (way == 0) {
                rmConfigToSave.brand = name
            } else {
                rmConfigToSave.model = name
            }
            // The code entry is taken only when channelIndex falls inside code table 2; with a
            // table of 3 entries and index 5 the code stays unset.
            val code = RemoteKeyMaps.codeProvider.getCodeTable(2)
            if (code != null && channelIndex != null && channelIndex!! < code.size) {
                rmConfigToSave.code = code[channelIndex!!]
            }
            // Filled only on the second pass of types 4 and 5, from the config forwarded in
            // extConfig.
            var rmConfigToWillSave: NetworkConfig.CommProperty.RemoteConfig? = null
            val property = NetworkConfig.CommProperty("{}")
            if (type in 4..5) {
                if (first) {
                    rmConfigToSave.type = RemoteKeyMaps.NetworkKeyMapper.toNetworkKey(1)
                } else {
                    rmConfigToSave.type = if (type == 4) NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmTvBox else NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmIptv
                }
                if (first) {
                    val activity = activity
                    if (activity != null) {
                        val et = EditTextDialog(activity)
                        et.setTitle(UiUtils.getStringRes(R.string.next_step))
                        et.setMessage(UiUtils.getStringRes(if (type == 4) R.string.choose_way_to_create_tvbox_remote else R.string.choose_way_to_create_iptv_remote))
                        et.setButtonText(UiUtils.getStringRes(R.string.by_brand), 0)
                        et.setButtonText(UiUtils.getStringRes(R.string.by_model), 1)
                        et.setButtonTextColor(Color.BLACK, 0)
                        et.setButtonTextColor(Color.BLACK, 1)
                        et.setEditVisible(false)
                        // Button 0 selects by brand (way 0), any other button by model (way 1);
                        // the config built so far travels in extConfig.
                        et.setButtonListener(DialogInterface.OnClickListener { bd: DialogInterface, whichBtn: Int ->
                            bd.dismiss()
                            val argsBundle = Bundle()
                            argsBundle.putInt("type", type)
                            argsBundle.putInt("way", if (whichBtn == 0) 0 else 1)
                            argsBundle.putInt("shortId", shortId)
                            argsBundle.putBoolean("first", false)
                            argsBundle.putBundle("extConfig", SdkUtil.remoteConfigToBundle(rmConfigToSave))
                            openFragmentWith(BrandListFragment::class.java, argsBundle)
                        })
                        et.showDialog()
                    }
                    // Ends the click here so no device is created on the first pass.
                    return@setOnClickListener
                } else {
                    rmConfigToWillSave = if (extConfig != null) {
                        SdkUtil.remoteConfigFromBundle(extConfig)
                    } else {
                        null
                    }
                    // This screen's config becomes the payload config; the forwarded one, when
                    // present, becomes the main remote config.
                    property.setRmPayloadConfig(rmConfigToSave)
                    if (rmConfigToWillSave != null) {
                        property.setRmConfig(rmConfigToWillSave)
                    }
                }
            } else {
                rmConfigToSave.type = RemoteKeyMaps.NetworkKeyMapper.toNetworkKey(type)
                property.setRmConfig(rmConfigToSave)
            }
            val context = context
            if (context != null) {
                val et = EditTextDialog(context)
                et.setTitle(getString(R.string.input_remot_name))
                et.setButtonListener(DialogInterface.OnClickListener { bd: DialogInterface, whichBtn: Int ->
                    UiUtils.hideKeyboard(et.editText.windowToken)
                    if (whichBtn == 0) {
                        bd.dismiss()
                    } else if (whichBtn == 1) {
                        val customName = et.getButtonText(2)
                        // An empty name leaves the dialog open after the toast, so the user can
                        // retry.
                        if (TextUtils.isEmpty(customName)) {
                            UiUtils.showShortToastRes(R.string.input_cannot_be_empty)
                            return@OnClickListener
                        }
                        bd.dismiss()
                        // The device config is looked up only after confirming; if it is gone, the
                        // dialog is already dismissed and nothing is sent.
                        val device = network.getConfigByShortId(shortId)
                        if (device == null) {
                            UiUtils.showShortToast(getString(R.string.target_not_found))
                            return@OnClickListener
                        }
                        Logger.debug("SimTvConfirm", "Create remote with property: $property")
                        // The device type comes from this screen's config, so on the second pass
                        // of type 4 it is TV_BOX and of type 5 IPTV.
                        val transDeviceAdd = NetTrans.TransDeviceAdd(
                            rmConfigToSave.type,
                            customName,
                            property.getJsonMap(),
                            device,
                            network
                        )
                        transDeviceAdd.setListener { trans: NetTrans?, error: Int, msg: String? ->
                            if (error == TransactionQueue.ERROR_NONE) {
                                UiUtils.showShortToastRes(R.string.operate_success)
                                // The created device is pushed to recent targets, and the return
                                // to SimRemoteFragment is posted only while the fragment is alive.
                                val res = Target((trans as NetTrans.TransDeviceAdd).devConf)
                                RecentTargets.pushRecent(res) { }
                                postIfAlive {
                                    popBackStackTo(
                                        SimRemoteFragment::class.java
                                    )
                                }
                            } else {
                                // Any other result code is shown as its name followed by the
                                // number.
                                UiUtils.showShortToast("${ErrorCodeNames.getMessage(error)}: $error")
                            }
                        }
                        SdkUtil.sendRequest(transDeviceAdd)
                    }
                })
                et.showDialog()
            }
        }
    }

    /**
     * Layout hints for the host: space is reserved at the bottom and the screen is not full
     * screen.
     */
    override fun needsBottomSpace(): Boolean {
        return true
    }

    override fun isFullScreen(): Boolean {
        return false
    }
}
