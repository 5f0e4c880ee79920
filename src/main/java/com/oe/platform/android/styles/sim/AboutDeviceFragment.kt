/*
 * Fills a device details screen for the config whose short id is passed in the arguments. It
 * resolves the network, falling back to the current one, and looks up the config. It then writes
 * the type, short id, six-byte address, name and image into the inflated layout, plus fixed brand
 * and info texts.
 */
package com.oe.platform.android.styles.sim

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.RoundImageView
import com.oe.platform.android.widget.TintImageView
import com.ws.up.frame.network.NetworkConfig

/**
 * 设备详情Fragment
 */
@SuppressLint("SetTextI18n")
class AboutDeviceFragment : TitleBarFragment() {
    override fun createTitleBar(): RelativeLayout? {
        return view?.findViewById(ViewIds.rlTitle)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_about_device, container, false) as LinearLayout
    }

    override fun onContentViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)
        // arguments!! throws if the fragment was opened without arguments; a missing key reads as
        // 0.
        val shortId = arguments!!.getInt("shortId")
        if (network==null) {
            network = getCurrentNetwork()
        }
        // With no network even after the fallback, a toast with an error code is shown and the
        // views keep their layout values.
        val curNetwork = network?: run {
            UiUtils.showShortToast(UiUtils.getStringRes(R.string.error_code) + "1004")
            return
        }
        // An unknown short id also returns early, leaving every field as inflated.
        val deviceConfig = curNetwork.getConfigByShortId(shortId) ?: return

        val tvProductType= requireView().findViewById<TextView>(ViewIds.tvProductType)
        val type = deviceConfig.resolvedType
        // toString(16) gives lowercase hex without padding, e.g. type 26 becomes "0x1a(" plus the
        // type name and ")".
        val typeStr = "0x" + type.toString(16) + "(" + NetworkConfig.DeviceTypes.nameOf(type) + ")"
        tvProductType.text = typeStr

        val deviceIdStr = "0x" + deviceConfig.shortId.toString(16)
        requireView().findViewById<TextView>(ViewIds.tvShortId).text = deviceIdStr

        val dataByte = deviceConfig.devId.toShrunkBytes()
        // Only a six-byte result is shown: each byte prints as two uppercase hex digits, a
        // negative byte such as -1 as FF, joined by colons; other lengths leave the address view
        // untouched.
        if (dataByte.size==6) {
            val address = String.format(
                "%02X:%02X:%02X:%02X:%02X:%02X",
                dataByte[0], dataByte[1], dataByte[2], dataByte[3], dataByte[4], dataByte[5]
            )
            requireView().findViewById<TextView>(ViewIds.tvAddress).text = address
        }

        requireView().findViewById<TextView>(ViewIds.tvProductName).text = deviceConfig.deviceName

        val ivProductBrand = requireView().findViewById<ImageView>(ViewIds.ivProductBrand)
        ivProductBrand.visibility = View.GONE
        requireView().findViewById<TextView>(ViewIds.tvProductBrand).setText(R.string.oe)
        requireView().findViewById<TextView>(ViewIds.tvProductInfo).text = "https://www.device-vendor.example"
        // The click opens whatever text the view holds at that moment.
        requireView().findViewById<TextView>(ViewIds.tvProductInfo).setOnClickListener {
            UiUtils.openUrl(requireView().findViewById<TextView>(ViewIds.tvProductInfo)!!.text.toString())
        }
        loadNetworkExImage(deviceConfig, requireView().findViewById<RoundImageView>(ViewIds.ivLogo))

        requireView().findViewById<TintImageView>(ViewIds.ivBack).setOnClickListener { popBackStackSafely() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
