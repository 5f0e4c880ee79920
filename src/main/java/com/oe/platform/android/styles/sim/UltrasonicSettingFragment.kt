/*
 * Lets the user view and change two settings of one device, tags 288 and 289, next to its measured
 * value under tag 98. When the view is created, the device is looked up by the shortId argument, a
 * network listener is registered and a repeating read of the three tags is scheduled. Replies
 * arrive through the listener, which fills the screen and stops polling once each tag has been
 * seen. Typing into a field marks it edited, so later updates no longer overwrite it, and the set
 * button writes both fields back. onDestroyView removes the listener and cancels the schedule.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.ws.up.base.protocol.BaseProt
import com.ws.up.base.protocol.BufProcessor
import com.ws.up.base.protocol.Tags.TagValueStat
import com.ws.up.base.protocol.TlvMap
import com.ws.up.base.protocol.VarIntTlv
import com.ws.up.frame.CoreData
import com.ws.up.frame.device.BaseDevice
import com.ws.up.frame.dispatch.ActionSender
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkEventDispatcher
import com.ws.utils.Schedulers
import com.ws.utils.logging.Logger

class UltrasonicSettingFragment : BaseFragment() {

    private var device: BaseDevice? = null

    /**
     * Set by SimpleTextWatcher on the first change to the matching field. Once true, incoming
     * device values no longer replace that field's text, and nothing in this fragment resets it.
     */
    private var normalEdited = false
    private var triggerEdited = false

    /** True while device values are written into the fields, so the watchers ignore those changes. */
    private var fillingFromDevice = false

    override fun createContentView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?) = inflater.inflate(R.layout.frag_sim_ultrasonic, group, false) as LinearLayout

    override fun needsBottomSpace() = false

    override fun onDestroyView() {
        super.onDestroyView()
        // Both the poll and the listener were started in onViewCreated, and stopping them here
        // keeps them from outliving the view.
        Schedulers.getSerialPool().cancel(refreshTask)
        CoreData.getInstance().networkListeners.remove(networkListener)
    }

    private var deviceShortId = -1

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // -1 is used only when arguments is null; a Bundle without the key yields 0 from getInt.
        deviceShortId = arguments?.getInt("shortId") ?: -1
        CoreData.getInstance().networkListeners.add(networkListener)
        device = network?.getDevice(deviceShortId)
        // Runs refreshTask repeatedly on the serial pool with the two given millisecond values
        // until the listener cancels it once all tags have arrived, or onDestroyView cancels it.
        Schedulers.getSerialPool().scheduleRepeating(refreshTask, 5 * 1000L, 200L)
        requireView().findViewById<EditText>(ViewIds.etNormal).addTextChangedListener(SimpleTextWatcher(requireView().findViewById<EditText>(ViewIds.etNormal)))
        requireView().findViewById<EditText>(ViewIds.etTrigger).addTextChangedListener(SimpleTextWatcher(requireView().findViewById<EditText>(ViewIds.etTrigger)))

        requireView().findViewById<TextView>(ViewIds.tvSet).setOnClickListener { button ->
            button.isEnabled = false

            try {
                // toInt throws on empty or non-numeric text, and the catch below turns that into
                // an input_invalid toast. Values above 32767 are rejected the same way by the
                // explicit throw.
                val normal = requireView().findViewById<EditText>(ViewIds.etNormal).text.toString().toInt()
                val trigger = requireView().findViewById<EditText>(ViewIds.etTrigger).text.toString().toInt()
                if (normal > 32767 || trigger > 32767) throw Exception("Input invalid")
                // Both values go in one TlvMap as variable-length integer tags 288 and 289, the
                // same tags refreshTask reads back.
                device?.sendWrapper(TlvMap().apply {
                    put(VarIntTlv(288, normal))
                    put(VarIntTlv(289, trigger))
                }, object : BaseDevice.ReplyCallback {
                    override fun onReply(session: BaseProt.SessionProt?, code: BaseProt.ProcessCodeProt?, buffer: BufProcessor?, status: Int) {
                        // The toast resource is chosen from BaseDevice.isSuccess. On success the
                        // button stays disabled until a field is edited again; on failure it is
                        // re-enabled so the user can retry.
                        UiUtils.showShortToastRes(if (BaseDevice.isSuccess(session, code, status)) {
                            postIfAlive {
                                button.isEnabled = false
                            }
                            R.string.operate_success
                        } else {
                            postIfAlive {
                                button.isEnabled = true
                            }
                            R.string.operate_failed
                        })
                    }
                })
            } catch (e: Exception) {
                UiUtils.showShortToastRes(R.string.input_invalid)
                e.printStackTrace()
            }
        }
    }

    override fun isFullScreen() = true

    // Polls the measured distance together with the normal and trigger values
    private val refreshTask = Runnable {
        (device as? ActionSender)?.apply {
            // Tags 98, 288 and 289 are the same ones onDeviceStatusChanged reads from the device state.
            onEvent(BaseProt.TlvProt.Event().apply {
                tags.add(98)
                tags.add(288)
                tags.add(289)
            })
        }
    }

    /**
     * One flag per polled tag: index 0 for 98, 1 for 288 and 2 for 289. Flags only ever turn true.
     */
    private val receivedFlags = booleanArrayOf(false, false, false)

    private val networkListener: NetworkEventDispatcher.NetworkListener = object : NetworkEventDispatcher.NoOpNetworkListener() {

        override fun onDeviceStatusChanged(network: GlobalNetwork?, addressConfig: NetworkConfig.DeviceBaseConfig?, deviceType: Int) {
            // Ignores updates from other networks or for other devices by comparing the network
            // localId, and the config devId with this device's uniId.
            if (network?.localId == this@UltrasonicSettingFragment.network?.localId && addressConfig != null && addressConfig.devId == device?.uniId) {
                with(addressConfig.tlvs.protocol) {
                    val distance = tlvs[98]
                    val normal = tlvs[288]
                    val trigger = tlvs[289]

                    // A flag is set only if the tag holds the expected type, so a missing tag or
                    // one of another type keeps polling alive.
                    if (distance is BaseProt.TlvIntProt) receivedFlags[0] = true
                    if (normal is VarIntTlv) receivedFlags[1] = true
                    if (trigger is VarIntTlv) receivedFlags[2] = true

                    Logger.debug(getFragmentName(), "distance: $distance")
                    Logger.debug(getFragmentName(), "normal: $normal")
                    Logger.debug(getFragmentName(), "delta: $trigger")

                    // Stop polling once all three values have arrived
                    with(false in receivedFlags) {
                        // this is the Boolean result of false in receivedFlags, so cancellation
                        // happens only when all three flags are true. Since flags are never
                        // cleared, polling stays off for the rest of this view.
                        if (!this) Schedulers.getSerialPool().cancel(refreshTask)
                    }

                    postIfAlive {
                        if (distance is BaseProt.TlvIntProt) view?.findViewById<TextView>(ViewIds.tvCurrent)
                                ?.text = UiUtils.formatString(R.string.current_measurement_result, distance.value)
                        // Edited fields are skipped so user input is not overwritten. The raw
                        // value is passed through TagValueStat.scale for its tag and truncated
                        // with toInt before display.
                        fillingFromDevice = true
                        try {
                            if (normal is VarIntTlv && !normalEdited) view?.findViewById<TextView>(ViewIds.etNormal)
                                    ?.text = TagValueStat.scale(288, normal.value.toLong()).toInt().toString()
                            if (trigger is VarIntTlv && !triggerEdited) view?.findViewById<TextView>(ViewIds.etTrigger)
                                    ?.text = TagValueStat.scale(289, trigger.value.toLong()).toInt().toString()
                        } finally {
                            fillingFromDevice = false
                        }
                    }
                }
            }
        }
    }


    /**
     * One instance serves each input field, and the textView it was built with decides which
     * edited flag it sets.
     */
    private inner class SimpleTextWatcher(private val textView: TextView) : TextWatcher {

        override fun afterTextChanged(editable: Editable?) {
            if (fillingFromDevice) return
            // Any field other than etNormal counts as the trigger field.
            if (textView == view?.findViewById<EditText>(ViewIds.etNormal)) {
                normalEdited = true
            } else {
                triggerEdited = true
            }
            // Any edit re-enables the set button, which the click handler disabled.
            view?.findViewById<TextView>(ViewIds.tvSet)?.isEnabled = true
        }

        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
    }
}
