/*
 * Shows a list of devices the user can pick as a trigger source and hands the chosen device back
 * through a ResultCallback. On view creation the fragment takes the callback stored under
 * requestKey. It also reads filter flags and an optional type list from its arguments, then runs
 * DeviceLoader, which fills targets from the network's configs. ShowListTask then either shows a
 * message dialog when nothing matched or attaches TriggerAdapter to the list. Tapping a row
 * reports the device and pops the fragment, so targets must be filled before the adapter is
 * attached.
 */
package com.oe.platform.android.styles.sim

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.Target
import com.oe.platform.android.styles.sim.adapter.AdapterHelper
import com.oe.platform.android.util.AppDiagnostics
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.oe.platform.android.widget.replace.StableIdAdapter
import com.peldebex.widget.dialog.MessageDialog
import com.ws.up.frame.network.NetworkConfig

/**
 * 场景联动
 */
class TriggerSourceFragment : TitleBarFragment() {
    companion object {
        /**
         * Key used to fetch the ResultCallback from Global extras; being a companion var, one
         * value is shared by all instances.
         */
        var requestKey = 106
    }

    /**
     * Receives the picked device; stays null when no callback was found, in which case the
     * fragment pops itself.
     */
    private var selectListener: ResultCallback? = null

    private var containsPanel = false
    private var containsSpecialSensor = false
    /**
     * Filled by DeviceLoader and read by TriggerAdapter by position; nothing here ever clears it.
     */
    private val targets = ArrayList<Target>()

    override fun createTitleBar(): LinearLayout? {
        return view?.findViewById<LinearLayout>(ViewIds.llTitle)
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_select_trigger_src, container, false) as LinearLayout
    }

    override fun onContentViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)
        requireView().findViewById<TintImageView>(ViewIds.ivBack).setOnClickListener { popBackStackSafely() }

        // If the fetched value is not a ResultCallback (null included) the fragment pops back, yet
        // the loading below still runs.
        val listener = Global.removeExtra(requestKey)
        if (listener !is ResultCallback) {
            popBackStackSafely()
        } else {
            selectListener = listener
        }

        // With no arguments the safe call yields null and the field keeps its false default;
        // containsNormalSensor instead defaults to true.
        containsPanel = arguments?.getBoolean("containsPanel", containsPanel)?:containsPanel
        containsSpecialSensor = arguments?.getBoolean("containsSpecialSensor", containsSpecialSensor)?:containsSpecialSensor
        val containsNormalSensor = arguments?.getBoolean("containsNormalSensor", true)?:true
        val types = arguments?.getIntArray("types")
        // types may be null, in which case only the flag-based branches in DeviceLoader can match.
        UiUtils.runOnMainThread(DeviceLoader(containsNormalSensor, types))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Walks every config of the network and keeps those whose resolved type passes the first
     * matching branch, so a config is added at most once per run.
     */
    private inner class DeviceLoader(private val containsNormalSensor: Boolean, private val types: IntArray?): Runnable {

        override fun run() {
            network?.getAllConfigs()?.forEach {
                val type = it.resolvedType
                // Example: with containsNormalSensor false and types holding door, a door
                // sensor skips this branch and is still added by the types branch.
                if (containsNormalSensor && (type==NetworkConfig.DeviceTypes.SensorTypes.door || type==NetworkConfig.DeviceTypes.SensorTypes.pyroelectric)) {
                    targets.add(Target(it))
                } else if (containsPanel && NetworkConfig.DeviceTypes.RemoteTypes.isPanel(type)) {
                    targets.add(Target(it))
                } else if (containsSpecialSensor && AppDiagnostics.isBlockedType(type)) {
                    targets.add(Target(it))
                } else if (null!=types && types.contains(type)) {
                    targets.add(Target(it))
                }
            }
            postIfAlive(ShowListTask())
        }

        private inner class ShowListTask: Runnable {

            override fun run() {
                // Without a context no dialog or layout manager can be built, so the task does
                // nothing.
                val context = context?: return
                if (targets.isEmpty()) {
                    val dialog: MessageDialog
                    val listener: DialogInterface.OnClickListener
                    // containsPanel is not checked here: when neither sensor flag is set, the
                    // dialog's button also leaves the fragment; otherwise it only closes the
                    // dialog and the empty screen stays.
                    if (!containsNormalSensor && !containsSpecialSensor) {
                        dialog = MessageDialog(context)
                        dialog.setTitle(R.string.cozy_tips)
                        dialog.setMessage(getString(R.string.no_corresponding_device))
                        dialog.setCancelVisible(false)
                        listener = DialogInterface.OnClickListener { dialog, _ ->
                            popBackStackSafely()
                            dialog.dismiss()
                        }
                    } else {
                        dialog = MessageDialog(context)
                        dialog.setTitle(R.string.cozy_tips)
                        dialog.setMessage(getString(R.string.no_triggerable_device))
                        dialog.setCancelVisible(false)
                        listener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
                    }
                    dialog.setButtonListener(listener)
                    dialog.show()
                } else {
                    // The adapter reads targets directly, so it shows the list exactly as
                    // DeviceLoader left it.
                    requireView().findViewById<RecyclerView>(ViewIds.rv).adapter = TriggerAdapter()
                    requireView().findViewById<RecyclerView>(ViewIds.rv).layoutManager = LinearLayoutManager(context)
                }
            }
        }
    }

    inner class TriggerAdapter : StableIdAdapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            return targets.size
        }

        override fun getItemId(position: Int): Long {
            // Seeds longHashCode with the adapter's hash code plus the position, so each row
            // passes a different seed.
            return targets[position].longHashCode(hashCode().toLong() + position)
        }

        override fun getItemViewType(position: Int): Int {
            return AdapterHelper.getViewType(targets[position])
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            AdapterHelper.bindViewHolder(targets[position], holder)
            holder.itemView.setOnClickListener {
                //选取返回
                selectListener?.onResult(network?.getDeviceOf(targets[position].uniId()))
                popBackStackSafely()
            }
        }

        /**
         * View types come from AdapterHelper.getViewType, so creation and binding both depend on
         * AdapterHelper agreeing on them.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return AdapterHelper.createViewHolder(layoutInflater, parent, viewType)
        }
    }
}
