/*
 * Lets the user learn an infrared remote key from a device and pick a matching code. The fragment
 * reads the device id and remote type from its arguments and looks up the device. It then installs
 * a raw listener whose callbacks drive four mutually exclusive panels: start, waiting, success and
 * failed. Learned bytes go through IrCodeMatcher, and any matches fill the result list. Tapping a
 * result opens a creation screen with the chosen code index. The listener is removed when the view
 * is destroyed, so the device stops calling into a gone view.
 */
package com.oe.platform.android.styles.sim

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.ws.up.frame.device.BaseDevice
import com.ws.up.frame.devices.ir.IrCodeMatcher
import com.ws.utils.logging.Logger
import java.util.concurrent.atomic.AtomicBoolean

class IrLearnFragment : TitleBarFragment() {
    // Views of frag_sim_ir_learn, looked up in the current view.
    private val llTitle get() = requireView().findViewById<LinearLayout>(R.id.llTitle)
    private val ivBack get() = requireView().findViewById<View>(R.id.ivBack)
    private val tvStart get() = requireView().findViewById<TextView>(R.id.tvStart)
    private val tvRestart get() = requireView().findViewById<TextView>(R.id.tvRestart)
    private val tvAgain get() = requireView().findViewById<TextView>(R.id.tvAgain)
    private val tvPre get() = requireView().findViewById<TextView>(R.id.tvPre)
    private val llFailed get() = requireView().findViewById<LinearLayout>(R.id.llFailed)
    private val llWaiting get() = requireView().findViewById<LinearLayout>(R.id.llWaiting)
    private val llSuccess get() = requireView().findViewById<LinearLayout>(R.id.llSuccess)
    private val rvResult get() = requireView().findViewById<RecyclerView>(R.id.rvResult)

    /**
     * Both values stay 0 unless the arguments supply them; type is sent with the learn command,
     * passed to the matcher and forwarded on result taps.
     */
    private var shortId: Int = 0
    private var type: Int = 0

    private var device: BaseDevice? = null

    /**
     * Each show method makes exactly one of tvStart, llFailed, llWaiting and llSuccess visible and
     * hides the other three.
     */
    private fun showFailed() {
        tvStart.visibility = View.GONE
        llFailed.visibility = View.VISIBLE
        llWaiting.visibility = View.GONE
        llSuccess.visibility = View.GONE
    }

    private fun startLearning() {
        // The command's outcome does not come back as a return value but later, through
        // rawListener's onValue and onBytes; with no device nothing is sent.
        device?.sendRemoteKey(type, 0x1E.toByte())
    }

    private fun showSuccess() {
        tvStart.visibility = View.GONE
        llFailed.visibility = View.GONE
        llWaiting.visibility = View.GONE
        llSuccess.visibility = View.VISIBLE
    }

    private fun showWaiting() {
        tvStart.visibility = View.GONE
        llFailed.visibility = View.GONE
        llWaiting.visibility = View.VISIBLE
        llSuccess.visibility = View.GONE
    }

    fun showStart() {
        // Only this state touches isEnabled, so returning to start always leaves the start button
        // tappable again.
        tvStart.isEnabled = true
        tvStart.visibility = View.VISIBLE
        llFailed.visibility = View.GONE
        llWaiting.visibility = View.GONE
        llSuccess.visibility = View.GONE
    }

    override fun createTitleBar(): ViewGroup {
        llTitle.tag = true
        return llTitle
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_ir_learn, container, false) as LinearLayout
    }

    override fun onContentViewCreated(contentView: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(contentView, savedInstanceState)

        ivBack.setOnClickListener {
            popBackStackSafely()
        }
        // A missing bundle or key keeps the current value, which is 0 on first use.
        shortId = arguments?.getInt("shortId", shortId) ?: shortId
        type = arguments?.getInt("type", type) ?: type
        // The device can be null here, and every later device call then silently does nothing.
        device = network?.getDevice(shortId)

        // Start, restart and again share one handler, which switches to waiting before sending so
        // the screen changes even if the device never answers.
        val click = View.OnClickListener {
            showWaiting()
            startLearning()
        }

        tvStart.setOnClickListener(click)
        tvRestart.setOnClickListener(click)
        tvAgain.setOnClickListener(click)

        tvPre.setOnClickListener {
            showStart()
        }

        rvResult.layoutManager = LinearLayoutManager(context)
        rvResult.addItemDecoration(UiUtils.createHorizontalDivider(context))
        // adapter is a property initialised when the fragment is constructed, so it already exists
        // although it is declared further down.
        rvResult.adapter = adapter


        // Replaces any earlier listener on this device; onViewDestroyedHook sets it back to null.
        device?.setRawListener(object : BaseDevice.RawListener {
            // Guards matchRemote so only one learned payload is matched at a time; bytes arriving
            // meanwhile are dropped, not queued.
            private val matching = AtomicBoolean(false)
            private val matcher = IrCodeMatcher()

            override fun onValue(value: Int) {
                postIfAlive {
                    // A non-zero value counts as a communication failure: the screen returns to
                    // start and a toast shows the code; zero keeps the waiting state.
                    if (value != 0) {
                        showStart()
                        UiUtils.showShortToast(UiUtils.formatString(R.string.communication_failure, value))
                    } else {
                        showWaiting()
                    }
                }
            }

            override fun onBytes(bytes: ByteArray) {
                // compareAndSet lets exactly one caller move the flag from false to true; every
                // other concurrent caller returns here.
                if (!matching.compareAndSet(false, true)) {
                    Logger.debug(tag, "Matching now, pass this learned data and return.")
                    return
                }

                try {
                    // Matching runs on whatever thread delivered the bytes, so all view changes go
                    // through postIfAlive.
                    val response = matcher.matchRemote(type, bytes)

                    postIfAlive {
                        if (response.code == 0) {
                            showSuccess()
                            adapter.setResults(response.results)
                        } else {
                            showFailed()
                        }
                    }
                    // Clearing the flag lets the next learned payload be matched; the catch branch
                    // clears it too, so an exception never leaves matching stuck.
                    matching.compareAndSet(true, false)
                    Logger.debug(tag, "Response: $response")
                } catch (tr: Throwable) {
                    tr.printStackTrace()
                    matching.compareAndSet(true, false)
                    postIfAlive { showFailed() }
                }
            }
        })
    }

    override fun onResumed() {
        super.onResumed()
        getStatusBarView()?.setBackgroundColor(Color.parseColor("#232e3b"))
    }

    private val adapter = ResultAdapter()

    override fun onViewDestroyedHook() {
        super.onViewDestroyedHook()
        device?.setRawListener(null)
    }

    private val tag: String = IrLearnFragment::class.java.simpleName
    /**
     * Captured at construction, so onViewCreated can switch tinting off only while the base class
     * builds the view and then restore the default.
     */
    private var initialFlag:Boolean = TitleBarFragment.isTintEnabled()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setTintEnabled(false)
        super.onViewCreated(view, savedInstanceState)
        setTintEnabled(initialFlag)
    }

    private class ResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val indexView: TextView = itemView.findViewById(ViewIds.tvIndex)
        val brandView: TextView = itemView.findViewById(ViewIds.tvBrand)
    }

    private inner class ResultAdapter : RecyclerView.Adapter<ResultViewHolder>() {
        /**
         * setResults clears and copies, so later changes to the caller's list do not reach the
         * adapter.
         */
        val results = ArrayList<IrCodeMatcher.MatchedKey>()

        fun setResults(rs: ArrayList<IrCodeMatcher.MatchedKey>) {
            results.clear()
            results.addAll(rs)
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
            holder.indexView.text = UiUtils.formatString(R.string.code_index, results[position].index)
            val brands = results[position].brands
            // Brands are joined by newlines with none after the last, so ["A","B"] becomes "A\nB";
            // an empty list shows the "other" string.
            holder.brandView.text = if (brands.isEmpty()) UiUtils.getStringRes(R.string.other) else run {
                val builder = StringBuilder()
                brands.forEachIndexed { i, str ->
                    builder.append(str)
                    if (i != brands.size - 1) builder.append("\n")
                }
                builder.toString()
            }

            // way is always 0 and name is the first brand or "other"; a type of 0 opens
            // CreateRemoteFragment and any other type opens SimCreateFragment.
            holder.itemView.setOnClickListener {
                val bundle = Bundle()
                bundle.putInt("type", type)
                bundle.putInt("index", results[position].index)
                bundle.putInt("way", 0)
                bundle.putInt("shortId", shortId)
                val mbrands = results[position].brands
                bundle.putString("name", if (mbrands.isEmpty()) UiUtils.getStringRes(R.string.other) else mbrands[0])
                val tar:Class<out BaseFragment> = if(type == 0) CreateRemoteFragment::class.java else SimCreateFragment::class.java
                openFragmentWith(tar, bundle)
            }
        }

        override fun getItemCount(): Int {
            return results.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
            val view = layoutInflater.inflate(R.layout.item_ir_learn, parent, false)
            return ResultViewHolder(view)
        }
    }
}
