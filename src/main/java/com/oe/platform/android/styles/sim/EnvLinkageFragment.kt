/*
 * Shows the temperature, humidity and light linkage settings of one device, identified by the
 * "shortId" argument. onViewCreated reads that id and the device config, then calls onShown.
 * onShown looks up the device's triggers on a background runnable, fills the two tag-keyed maps
 * and posts updateLinkageViews back to the UI. Tapping a row packs the tag, the device config and
 * any existing trigger into an EnvLinkageParam, hands it over through Global, then opens
 * SimLinkageFragment.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.EnvLinkageParam
import com.oe.platform.android.entity.Target
import com.oe.platform.android.white.neutral.R
import com.ws.up.frame.network.NetworkConfig

/**
 * Environment linkage settings
 *
 */
class EnvLinkageFragment : BaseFragment() {
    private var shortId = -1
    private var deviceConfig: NetworkConfig.DeviceBaseConfig? = null

    /**
     * Both maps use the trigger tag as their key. A tag appears in linkageItems only after a
     * target was resolved for it in linkageTargets.
     */
    private val linkageTargets = HashMap<String, Target>()
    private val linkageItems = HashMap<String, NetworkConfig.CreateItem>()

    //---------------------------------------View related---------------------------------------
    /**
     * Update view
     *
     */
    private fun updateLinkageViews() {
        // A tag with no resolved target shows the "none" string instead of a target name.
        linkageTargets["tempLinkage"]?.also {
            requireView().findViewById<TextView>(ViewIds.tvTemp).text = it.name()
        } ?: run {
            requireView().findViewById<TextView>(ViewIds.tvTemp).setText(R.string.none)
        }
        linkageTargets["humidityLinkage"]?.also {
            requireView().findViewById<TextView>(ViewIds.tvHumidity).text = it.name()
        } ?: run {
            requireView().findViewById<TextView>(ViewIds.tvHumidity).setText(R.string.none)
        }
        linkageTargets["lightLinkage"]?.also {
            requireView().findViewById<TextView>(ViewIds.tvLight).text = it.name()
        } ?: run {
            requireView().findViewById<TextView>(ViewIds.tvLight).setText(R.string.none)
        }

        val clickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                // Any clicked view that is neither the temperature row nor the humidity row is
                // handled as the light row.
                val type = if (v === requireView().findViewById<View>(ViewIds.llTemp)) {
                    "tempLinkage"
                } else if (v === requireView().findViewById<View>(ViewIds.llHumidity)) {
                    "humidityLinkage"
                } else {
                    "lightLinkage"
                }
                // When deviceConfig is null the click does nothing.
                deviceConfig?.also {
                    // This is null when no trigger exists yet for the tag, and EnvLinkageParam
                    // receives the null.
                    val current = linkageItems[type]

                    val envLinkageParam = EnvLinkageParam(type, it, current)

                    // The parameter is stored before openFragment, so SimLinkageFragment can read
                    // it from Global.
                    Global.setPendingValue(envLinkageParam)

                    openFragment(SimLinkageFragment::class.java)
                }
            }
        }
        requireView().findViewById<View>(ViewIds.llTemp).setOnClickListener(clickListener)
        requireView().findViewById<View>(ViewIds.llHumidity).setOnClickListener(clickListener)
        requireView().findViewById<View>(ViewIds.llLight).setOnClickListener(clickListener)
    }

    override fun createContentView(
        inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?
    ): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_env_linkage, parent, false) as LinearLayout
    }

    override fun needsBottomSpace() = false

    override fun onShown() {
        super.onShown()
        (network ?: currentNetwork)?.also { n ->
            runBackgroundTask(object : Runnable {
                override fun run() {
                    // The short id is turned into the full id, and the triggers are then fetched
                    // through getDestConfigs with that id as the middle argument.
                    n.getIdByShortId(shortId)?.also { id ->
                        for (trigger in n.getDestConfigs(null, id, null)) {
                            if (listOf("tempLinkage", "humidityLinkage", "lightLinkage").contains(trigger.tag)) {
                                // A config from getConfigOrLocal takes priority over a node
                                // config. If neither is found, the tag gets no target, and the
                                // check below then skips storing the trigger.
                                val config = n.getConfigOrLocal(trigger.targetId)
                                val nodeConfig = n.getNodeConfig(trigger.targetId)
                                if (config != null) {
                                    linkageTargets[trigger.tag] = Target(config)
                                } else if (nodeConfig != null) {
                                    linkageTargets[trigger.tag] = Target(nodeConfig)
                                }

                                if (linkageTargets.containsKey(trigger.tag)) {
                                    linkageItems[trigger.tag] = trigger
                                }
                            }

                            // all three linkage types found
                            if (linkageItems.size == 3) {
                                break
                            }
                        }

                        // The views are touched only through postIfAlive, never from inside this
                        // background runnable.
                        postIfAlive(object : Runnable {
                            override fun run() {
                                updateLinkageViews()
                            }
                        })
                    }
                }
            })
        }
    }

    override fun isFullScreen() = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This throws if the fragment has no arguments. It must run before the next line and
        // before onShown, because both use shortId.
        shortId = arguments!!.getInt("shortId")
        deviceConfig = network?.getConfigByShortId(shortId)

        onShown()
    }
}
