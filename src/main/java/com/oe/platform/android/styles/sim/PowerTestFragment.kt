/*
 * Screen for trying successive infrared code groups against one device: the arguments pick a
 * device type, key table and starting row, and the buttons send a power, volume or temperature
 * command with the code group the user has selected. createContentView resolves the network,
 * fetches one row of the index table whose first entry is the number of groups, and binds every
 * listener around the shared index field, which the edit box, the previous/next buttons and the
 * send paths all read or write. Types 4 and 5 are remapped through resolveDeviceType before lookup
 * and sending. The next link forwards the chosen code and the original arguments to a creation
 * screen.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.ws.up.frame.ProcCodes
import com.ws.up.frame.devices.ir.RemoteKeyMaps
import com.ws.utils.logging.Logger
import java.util.Arrays

class PowerTestFragment : TitleBarFragment() {

    private val logTag = PowerTestFragment::class.java.simpleName

    private var titleLayout: LinearLayout? = null
    private var backButton: ImageView? = null
    private var titleView: TextView? = null

    private var codeView: TextView? = null
    private var preButton: ImageView? = null
    private var powerButton: ImageView? = null
    private var nextButton: ImageView? = null
    private var nextTextView: TextView? = null
    private var indexEdit: EditText? = null

    /**
     * Raw device type from the arguments; types 4 and 5 are never sent as they are but resolved
     * first.
     */
    private var type = 0
    // 当前码组序号，从 1 开始
    private var index = 1
    /**
     * Time of the last accepted power, previous or next click, shared by all three so the 700 ms
     * throttle spans them.
     */
    private var lastClickTime: Long = 0
    /**
     * Makes types 4 and 5 resolve to 1 when set; also forwarded unchanged to the next screen.
     */
    private var first = false
    /**
     * Forwarded to the next screen only when non-null.
     */
    private var extConfig: Bundle? = null
    /**
     * Temperature for type 0, kept within 19..30 by the volume buttons; starts at 25.
     */
    private var temperature = 25

    /**
     * Maps types 4 and 5 to the type used for tables and sending: with first set both give 1,
     * otherwise 4 gives 3 and 5 gives 2; any other type passes through, so 7 stays 7.
     */
    private fun resolveDeviceType(): Int {
        if (type in 4..5) {
            return if (first) {
                1
            } else {
                if (type == 4)
                    3
                else 2
            }
        }
        return type
    }

    override fun showsBluetoothTip(): Boolean {
        return true
    }

    /**
     * Relies on titleLayout having been set by createContentView; if called earlier, the !!
     * throws.
     */
    override fun createTitleBar(): ViewGroup {
        titleLayout!!.tag = true
        return titleLayout!!
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        val rootView = inflater.inflate(R.layout.frag_sim_power_test, container, false) as LinearLayout
        titleLayout = rootView.findViewById(R.id.ll_title) as LinearLayout
        backButton = rootView.findViewById(R.id.iv_back) as ImageView
        titleView = rootView.findViewById(R.id.tv_title) as TextView
        codeView = rootView.findViewById(R.id.tv_code) as TextView
        preButton = rootView.findViewById(R.id.iv_pre) as ImageView
        powerButton = rootView.findViewById(R.id.iv_power) as ImageView
        nextButton = rootView.findViewById(R.id.iv_next) as ImageView
        nextTextView = rootView.findViewById(R.id.tv_next) as TextView
        indexEdit = rootView.findViewById(R.id.etIndex) as EditText
        val minImage = rootView.findViewById(R.id.ivMin) as ImageView
        val plusImage = rootView.findViewById(R.id.ivPlus) as ImageView
        val desc = rootView.findViewById(R.id.tvResult) as TextView
        backButton?.setOnClickListener { popBackStackSafely() }
        // All inputs come from the fragment arguments, which must be present; missing int keys
        // read as 0.
        val name = arguments!!.getString("name")
        titleView?.text = name
        type = arguments!!.getInt("type")
        val codeIndex = arguments!!.getInt("index")
        val way = arguments!!.getInt("way")
        first = arguments!!.getBoolean("first", false)
        val shortId = arguments!!.getInt("shortId")
        extConfig = arguments!!.getBundle("extConfig")
        // Falls back to currentNetwork; without any network an error toast is shown and the bare
        // layout is returned with no listeners bound.
        if (network == null) network = currentNetwork
        if (network == null) {
            UiUtils.showShortToast(UiUtils.getStringRes(R.string.error_code) + 1004)
            return rootView
        }

        // 设备不在线，要给出提示
        runBackgroundTask(Runnable {
            val udp = network!!.getDevice(shortId)
            udp?.ensureConnected(object : ProcCodes.StatusCallback {
                override fun onStatus(code: Int, msg: String) {
                    if (code != ProcCodes.SUCC) {
                        // Any status other than SUCC posts the offline toast through postIfAlive.
                        postIfAlive(OfflineToastRunnable)
                    }
                    Logger.debug(logTag, "U remote online status: ${code == ProcCodes.SUCC}")
                }
            })
        })
        Logger.debug(logTag, "type: $type, index: $codeIndex")
        var codeTable: Array<ByteArray>
        var deviceType = type
        val dataProvider = RemoteKeyMaps.codeProvider
        var codeInfo: IntArray
        // codeInfo is one row of the index table: element 0 is the number of code groups and
        // elements 1..count are the codes sent; codeTable serves only the log check below.
        if (type in 4..5) {
            deviceType = resolveDeviceType()
            codeTable = dataProvider.getCodeTable(deviceType)
            codeInfo = dataProvider.getIndexTable(deviceType, way)[codeIndex]
        } else {
            codeTable = dataProvider.getCodeTable(type)
            codeInfo = dataProvider.getIndexTable(type, way)[codeIndex]
        }

        codeView?.text = codeInfo[0].toString()
        indexEdit?.setText(this.index.toString())
        indexEdit?.addTextChangedListener(object : TextWatcher {
            lateinit var before: String
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                before = s.toString()
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Validates typed group numbers: empty text leaves index unchanged, a value below 1 or
            // above codeInfo[0] or a non-number restores the previous text with a toast, otherwise
            // index takes the value; with 10 groups, typing 0 or 12 reverts. Restoring calls
            // setText, which re-enters this watcher with the old, valid text.
            override fun afterTextChanged(s: Editable) {
                val indexString = s.toString()
                if (indexString.isEmpty()) return

                val tempIndex = indexString.toIntOrNull()
                if (tempIndex != null) {
                    if (tempIndex < 1 || tempIndex > codeInfo.get(0)) {
                        indexEdit?.setText(
                            before
                        )
                        val errorHint =
                            getString(R.string.over_index, codeInfo[0])
                        UiUtils.showShortToast(errorHint)
                    } else {
                        this@PowerTestFragment.index = tempIndex
                    }
                } else {
                    indexEdit?.setText(
                        before
                    )
                    val errorNumber =
                        getString(R.string.not_number)
                    UiUtils.showShortToast(errorNumber)
                }
                // Keeps the cursor at the end after any rewrite.
                indexEdit?.setSelection(indexEdit?.text?.length ?: 0)
            }
        })
        Logger.debug(logTag, "info = " + Arrays.toString(codeInfo))
        // Only checks and logs whether the starting code points inside codeTable; nothing is
        // blocked when it does not.
        if (index >= 0 && codeInfo[index] < codeTable.size) {
            Logger.debug(logTag, "data row: " + Arrays.toString(codeTable[codeInfo[index]]))
        } else {
            Logger.error(logTag, "Code table error! Index < 0? " +
                (index < 0) +
                    " Index >= table size? " +
                    (codeInfo[index] >= codeTable.size)
            )
        }
        val designate: View.OnClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                // Clicks within 700 ms of the last accepted one are refused with a toast and send
                // nothing.
                if (System.currentTimeMillis() - lastClickTime < 700) {
                    UiUtils.showShortToastRes(R.string.dont_be_frequent)
                    return
                }
                lastClickTime = System.currentTimeMillis()
                if (v == nextButton || v == preButton) {
                    // Steps with wraparound over 1..count: with 10 groups, next from 9 gives 10 %
                    // 10 = 0, raised to 10; next from 10 gives 1; previous from 1 gives 0, also
                    // raised to 10.
                    index = if (v == nextButton) index + 1 else index - 1
                    index %= codeInfo[0]
                    if (index < 1) {
                        index = codeInfo[0]
                    } else if (index > codeInfo[0]) {
                        index = 1
                    }
                    // Updating the box runs the watcher, which stores the same value back into
                    // index.
                    indexEdit?.setText(index.toString())
                }

                UiUtils.zoomView(v)
                UiUtils.zoomView(powerButton)

                // Type 0 sends the raw code with a fixed parameter array; other types send the
                // POWER key under the resolved type.
                if (type == 0) {
                    val device = network!!.getDevice(shortId)
                    device!!.sendIrCode(codeInfo[index], byteArrayOf(25, 1, 2, 1, 1, 1, 2))
                } else {
                    network!!.getDevice(shortId)!!
                        .sendIrKey(resolveDeviceType(),
                            codeInfo[index], RemoteKeyMaps.RemoteKey.POWER)
                }
            }
        }
        powerButton?.setOnClickListener(designate)
        preButton?.setOnClickListener(designate)
        nextButton?.setOnClickListener(designate)

        // Passes codeInfo[index], the code itself rather than the group number, as the next
        // screen's index. Because deviceType is resolved, types 4 and 5 never equal 0, so only
        // type 0 opens CreateRemoteFragment.
        nextTextView?.setOnClickListener { v: View? ->
            val args = Bundle()
            args.putInt("type", type)
            args.putInt("index", codeInfo[index])
            args.putInt("way", way)
            args.putString("name", name)
            args.putInt("shortId", shortId)
            args.putBoolean("first", first)
            if (extConfig != null) {
                args.putBundle("extConfig", extConfig)
            }
            openFragmentWith(
                if (deviceType == 0) CreateRemoteFragment::class.java else SimCreateFragment::class.java,
                args
            )
        }
        // Only type 0 is treated as a temperature device; every other type gets the volume label.
        val isTemp = type == 0
        desc.text = getString(if (isTemp) R.string.temp else R.string.vol)
        // Volume buttons: for non-zero deviceType they send VOL_MIN or VOL_PLUS with the current
        // code; for type 0 they step the temperature instead. These clicks are not throttled.
        val click: View.OnClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                UiUtils.zoomView(v)
                val udp = network!!.getDevice(shortId)
                // A device missing from the network makes the click do nothing beyond the zoom.
                if (udp == null) return
                if (deviceType != 0) {
                    val key =
                        if (v == minImage) RemoteKeyMaps.RemoteKey.VOL_MIN else RemoteKeyMaps.RemoteKey.VOL_PLUS
                    udp.sendIrKey(deviceType, codeInfo[index], key)
                    return
                }

                // Clamped to 19..30 with a toast at either bound; plus at 30 gives 31, clamped
                // back to 30, and 30 is still sent.
                temperature += if (v == minImage) -1 else 1
                if (temperature > 30) {
                    temperature = 30
                    UiUtils.showShortToast(getString(R.string.max_30c))
                } else if (temperature < 19) {
                    temperature = 19
                    UiUtils.showShortToast(getString(R.string.minimal_19c))
                }
                desc.text = getString(R.string.temp) + ":" + temperature + "℃"
                // The temperature goes in the first byte, and the sixth byte differs between minus
                // and plus.
                udp.sendIrCode(
                    codeInfo[index], byteArrayOf(
                        temperature.toByte(), 1, 2, 1, 1,
                        (if (v == minImage) 7 else 6).toByte(), 2
                    )
                )
            }
        }
        minImage.setOnClickListener(click)
        plusImage.setOnClickListener(click)
        return rootView
    }
}
