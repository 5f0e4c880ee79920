/*
 * Drives an IR remote to tune a TV. It lists the device's stored channels sorted by number. When a
 * channel is picked from the list or from the recent-channel logos, it sends the channel's digits
 * as IR key presses 700 ms apart while a modal progress dialog is shown. onViewCreated resolves
 * the device, its default remote config and an optional payload config, and sendKey uses these to
 * route each key. The recent-channel history is shared state: it is loaded from preferences on a
 * background task, updated by playChannel, trimmed by showRecentViews and saved back when the view
 * is destroyed.
 */
package com.oe.platform.android.styles.sim

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.constant.Global
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.ws.up.frame.device.BaseDevice
import com.ws.up.frame.devices.ir.RemoteKeyMaps
import com.ws.up.frame.network.NetworkConfig
import com.ws.utils.logging.Logger

class SimTvChannelsFragment : BaseFragment() {
    /**
     * Created in onViewCreated only once a context exists, and playChannel shows it, so a channel
     * can be played only after that point.
     */
    private lateinit var dialog: ProgressDialog
    lateinit var channels: List<Channel>
    var remote: BaseDevice? = null
    var deviceConfig: NetworkConfig.DeviceBaseConfig? = null
    /**
     * Optional key route: when non-null, sendKey sends through its type and index instead of the
     * default remote.
     */
    private var payloadConfig: NetworkConfig.CommProperty.RemoteConfig? = null
    /**
     * Index of the default remote, copied from defaultConfig in onViewCreated; sendKey uses 0
     * while this is null.
     */
    var remoteIndex: Int? = null
    private val logTag = SimTvChannelsFragment::class.java.simpleName
    private var defaultConfig = NetworkConfig.CommProperty.RemoteConfig()

    /**
     * Starts from a fresh config's type and is recomputed in onViewCreated after the device's
     * remote config is loaded.
     */
    var deviceType: Int =
        RemoteKeyMaps.NetworkKeyMapper.fromNetworkKey(defaultConfig.type)
    /**
     * Channel names, most recent first, capped by showRecentViews at the number of recent image
     * views.
     */
    val history: ArrayList<String> = ArrayList<String>()
    val gson = Gson()

    /**
     * Play the specified channel, same function for launched from history selection and channel
     * list and select function.
     */
    private fun playChannel(u: Channel) {
        val chl = u.channel
        // For channel 123 this gives [1, 2, 3], which become KEY_1, KEY_2 and KEY_3.
        val chlDigits = digitsOf(chl)

        dialog.setMessage(UiUtils.getStringRes(R.string.executing))
        dialog.setCancelable(false)
        dialog.show()

        // Removing the name before inserting it at the front moves an already listed name to the
        // top instead of duplicating it.
        history.remove(u.name)
        history.add(0, u.name)
        val imageViews = arrayOf(
            requireView().findViewById<ImageView>(ViewIds.iv0),
            requireView().findViewById(ViewIds.iv1),
            requireView().findViewById(ViewIds.iv2),
            requireView().findViewById(ViewIds.iv3),
            requireView().findViewById(ViewIds.iv4)
        )
        showRecentViews(imageViews)
        // Digit k is sent k*700 ms after the call, so channel 123 sends its keys at 0, 700 and
        // 1400 ms.
        for ((index, digit) in chlDigits.withIndex()) {
            postDelayedOnWorker(
                {
                    sendKey(
                        when (digit) {
                            0 -> RemoteKeyMaps.RemoteKey.KEY_0
                            1 -> RemoteKeyMaps.RemoteKey.KEY_1
                            2 -> RemoteKeyMaps.RemoteKey.KEY_2
                            3 -> RemoteKeyMaps.RemoteKey.KEY_3
                            4 -> RemoteKeyMaps.RemoteKey.KEY_4
                            5 -> RemoteKeyMaps.RemoteKey.KEY_5
                            6 -> RemoteKeyMaps.RemoteKey.KEY_6
                            7 -> RemoteKeyMaps.RemoteKey.KEY_7
                            8 -> RemoteKeyMaps.RemoteKey.KEY_8
                            else -> RemoteKeyMaps.RemoteKey.KEY_9
                        }
                    )
                },
                index * 700L
            )
        }
        // The dialog is dismissed at digits*700 ms, 700 ms after the last key (2100 ms for three
        // digits), and it cannot be cancelled until then.
        postDelayedTask({
            dialog.setCancelable(true)
            dialog.dismiss()
        }, chlDigits.size * 700L)
    }

    /**
     * send infrared key code to IR mapper type
     */
    private fun sendKey(key: RemoteKeyMaps.RemoteKey) {
        // With no payload config, every key goes to the default remote (deviceType, and
        // remoteIndex or 0).
        if (payloadConfig != null) {
            val rType = RemoteKeyMaps.NetworkKeyMapper.fromNetworkKey(payloadConfig!!.type)

            // The payload route is used only when its mapped type passes isModeKey and its index
            // is non-negative; otherwise the key is only logged and nothing is sent.
            if (RemoteKeyMaps.NetworkKeyMapper.isModeKey(rType) && payloadConfig!!.index >= 0) {
                // For payload type 3, SILENCE goes to the default remote instead; every other key
                // goes to the payload remote.
                if (rType == 3
                    && key == RemoteKeyMaps.RemoteKey.SILENCE
                ) {
                    remote?.sendIrKey(deviceType, remoteIndex ?: 0, key)
                } else {
                    remote?.sendIrKey(rType, payloadConfig!!.index, key)
                }
                // POWER is also sent to the default remote 700 ms later, so both remotes receive
                // it.
                if (key == RemoteKeyMaps.RemoteKey.POWER) {
                    postDelayedOnWorker({
                        remote?.sendIrKey(deviceType, remoteIndex ?: 0, key)
                    }, 700L)
                }
            } else {
                Logger.error(
                    logTag,
                    "Payload remote config seems incorrect! Please check payload type or index: $payloadConfig"
                )
            }
        } else {
            remote?.sendIrKey(deviceType, remoteIndex ?: 0, key)
        }
    }

    private fun showRecentViews(imageViews: Array<ImageView>) {
        // Keep 5 histories at the most
        while (history.size > imageViews.size) {
            history.remove(history[history.size - 1])
        }
        val logos = ArrayList<Int>()
        val missing = ArrayList<String>()
        // The logos and the pruned history keep the same order, so logos[i] belongs to history[i]
        // in the click handler.
        for (name in history) {
            ChannelAdapter.Companion.getChannelLogos()[name]?.let { logos.add(it) } ?: missing.add(name)
        }
        // Drop histories whose channel has no logo
        history.removeAll(missing)

        for (i in imageViews.indices) {
            if (i < logos.size) {
                val resId = logos[i]
                val iv = imageViews[i]
                iv.setImageResource(resId)
                iv.visibility = View.VISIBLE
                // The listener reads history[i] when clicked, so it plays whatever name holds that
                // slot at that moment.
                iv.setOnClickListener { v ->
                    val recentUsed = history[i]
                    val idx = channels.indexOf(Channel(recentUsed, 0))
                    if (idx < 0) return@setOnClickListener
                    val u = channels[idx]
                    playChannel(u)
                }
            } else {
                imageViews[i].visibility = View.GONE
            }
        }
        val llRecent = requireView().findViewById<LinearLayout>(ViewIds.llRecent)
        // The recent row is shown only when at least one history entry has a logo.
        llRecent.visibility = if (logos.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout {
        return inflater
            .inflate(R.layout.frag_sim_tv_channels, container, false) as LinearLayout
    }

    override fun needsBottomSpace(): Boolean = false

    /**
     * Splits the decimal text of n into its digits, most significant first; 705 gives [7, 0, 5].
     */
    fun digitsOf(n: Int): IntArray {
        val value = n.toString()
        val digits = IntArray(value.toCharArray().size)
        for (i in digits.indices) {
            digits[i] = value[i] - '0'
        }
        return digits
    }

    override fun onViewDestroyedHook() {
        super.onViewDestroyedHook()
        // Saves the history as a JSON array under the same per-network, per-device key that
        // onViewCreated reads.
        this.runBackgroundTask {
            val json = gson.toJson(history)
            UiUtils.putPrefString(
                "config",
                "channelHistories${network?.localId}${deviceConfig?.devId}",
                json
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reuses a network that is already set, otherwise takes the current one; without a network
        // all of the setup below is skipped.
        network = network ?: getCurrentNetwork()
        network?.run {
            // The device comes from the shortId argument, or 0 when it is absent.
            remote = getDevice(arguments?.getInt("shortId", 0) ?: 0)
            deviceConfig = remote?.currentConfig()
            // The defaults are the device's irCodeIndex prop and the IR type; loadRmConfig may
            // replace them with a stored remote config.
            defaultConfig.index = deviceConfig?.getProp("irCodeIndex", 0) ?: 0
            defaultConfig.type = NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmTv
            defaultConfig = deviceConfig?.prop?.loadRmConfig(defaultConfig) ?: defaultConfig
            // deviceType and remoteIndex form the default route that sendKey uses.
            deviceType = RemoteKeyMaps.NetworkKeyMapper.fromNetworkKey(defaultConfig.type)
            remoteIndex = defaultConfig.index
            Logger.debug(
                logTag,
                "RemoteConfig of ${deviceConfig?.deviceName}: $defaultConfig"
            )
            payloadConfig = deviceConfig?.prop?.loadRmPayloadConfig(null)

            // Without a context, the rest of the setup, including the dialog, is skipped.
            val ctx = context ?: return
            dialog = ProgressDialog(ctx)

            val imageViews = arrayOf(
                requireView().findViewById<ImageView>(ViewIds.iv0),
                requireView().findViewById(ViewIds.iv1),
                requireView().findViewById(ViewIds.iv2),
                requireView().findViewById(ViewIds.iv3),
                requireView().findViewById(ViewIds.iv4)
            )

            // Reads the saved history off the UI thread; missing data defaults to "[]", and
            // postIfAlive applies the result only while the fragment is still alive.
            this@SimTvChannelsFragment.runBackgroundTask {
                val json: String? =
                    ctx.getSharedPreferences(
                        "config",
                        Context.MODE_PRIVATE
                    )
                        .getString("channelHistories${network?.localId}${deviceConfig?.devId}", "[]")
                val channels: ArrayList<String>? = gson.fromJson(
                    json,
                    object : TypeToken<ArrayList<String?>?>() {}.type
                )
                val channelList = channels
                postIfAlive {
                    if (channelList != null && channelList.isNotEmpty()) {
                        // Replaces the in-memory history with the saved list before drawing the
                        // logos.
                        history.clear()
                        history.addAll(channelList)
                        showRecentViews(imageViews)
                    } else {
                        val llRecent = requireView().findViewById<LinearLayout>(ViewIds.llRecent)
                        llRecent.visibility = View.GONE
                    }
                }
            }

            fun getNames(unsorted: MutableMap<String, Int>): List<Channel> {
                val channels = ArrayList<Channel>()
                for (key in unsorted.keys) {
                    channels.add(Channel(key, unsorted[key] as Int))
                }
                // Channels are ordered by number; for example, {News=12, Movies=3} gives Movies,
                // then News.
                return channels.sortedBy { it.channel }
            }

            // A device without channel props gets an empty list.
            channels = getNames(deviceConfig?.prop?.channels ?: HashMap())

            val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.recycler)
            val adapter = ChannelAdapter(
                ctx, channels,
                object : OnItemActionListener {
                    override fun onItemSelected(pos: Int, channel: Channel?) {
                        // A null channel from the adapter opens SimChannelFragment, passing the
                        // current list through Global.setPendingValue and the device shortId as an
                        // argument.
                        if (channel == null) {
                            Global.setPendingValue(channels)
                            openFragmentWith(SimChannelFragment::class.java,
                                Bundle().apply {
                                    putInt("shortId", deviceConfig?.shortId ?: 0)
                                })
                        } else {
                            playChannel(channel)
                        }
                    }
                }
            )
            recyclerView?.adapter = adapter

            val divider: RecyclerView.ItemDecoration =
                UiUtils.createHorizontalDivider(ctx)
            requireView().findViewById<RecyclerView>(ViewIds.recycler)
                .addItemDecoration(divider)

            val layoutManager = LinearLayoutManager(ctx)
            requireView().findViewById<RecyclerView>(ViewIds.recycler)
                .layoutManager = layoutManager
        }
    }

    override fun isFullScreen(): Boolean = true
}
