/*
 * Lets the user view and edit a device's TV channel list, then pushes the result to the device.
 * The list comes from Global's pending value, with the adapter's presets added under a sentinel
 * number. Tapping a null item opens a dialog that adds a named custom channel. Tapping an existing
 * item opens a number dialog that changes its channel. Both paths rebuild a name-to-number map
 * from every valid entry and send it as a device-modify request. The device is identified by the
 * "shortId" argument, and the list then refreshes.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.constant.Global
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.peldebex.widget.dialog.EditTextDialog
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig

class SimChannelFragment : TitleBarFragment() {

    override fun createTitleBar(): ViewGroup {
        // The title bar is tagged before it is handed to the base class.
        requireView().findViewById<LinearLayout>(ViewIds.llTitle).tag = true
        return requireView().findViewById<LinearLayout>(ViewIds.llTitle)
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_edit_tv_channels, container, false) as LinearLayout
    }

    override fun onContentViewCreated(contentView: View, savedInstanceState: Bundle?) {

        super.onContentViewCreated(contentView, savedInstanceState)

        requireView().findViewById<TintImageView>(ViewIds.ivBack)
            .setOnClickListener { popBackStackSafely() }

        val channels = ArrayList<Channel>()
        // The caller must have left a List<Channel> pending in Global before this fragment is
        // shown; any other type throws ClassCastException here.
        val chs = Global.takePendingValue() as List<Channel>
        // arguments!! throws if the fragment was created without arguments, and a missing
        // "shortId" falls back to 0.
        val shortId = arguments!!.getInt("shortId", 0)
        channels.addAll(chs)
        // Presets not yet assigned a channel number use Int.MAX_VALUE
        for (channel in ChannelAdapter.Companion.getChannelLogos().entries) {
            // contains relies on Channel equality, so a preset is skipped only when an entry with
            // the same name and the sentinel number already exists. A preset that the device
            // already lists with a real number is still added again with Int.MAX_VALUE.
            if (!channels.contains(Channel(channel.key, Int.MAX_VALUE))) {
                channels.add(Channel(channel.key, Int.MAX_VALUE))
            }
        }

        // If the fragment is not attached, no adapter, divider or layout manager is set.
        context?.let {

            requireView().findViewById<RecyclerView>(ViewIds.recycler).adapter =
                ChannelAdapter(it, channels, object : OnItemActionListener {
                    override fun onItemSelected(position: Int, data: Channel?) {

                        // A null item opens the custom-channel dialog; a non-null item is
                        // renumbered in place.
                        if (data == null) {

                            val alertDialog = AlertDialog.Builder(it).run {

                                setView(R.layout.dialog_custom_channel)
                                create()
                            }

                            // Buttons are wired in the show listener because the views of the
                            // custom layout can only be reached through the dialog window once it
                            // has been shown.
                            alertDialog.setOnShowListener {

                                alertDialog.window!!.decorView.run {

                                    findViewById<View>(ViewIds.tvCancel)
                                        .setOnClickListener {

                                            alertDialog.dismiss()
                                        }

                                    findViewById<View>(ViewIds.tvOk)
                                        .setOnClickListener {
                                            val channelText = (findViewById<View>(ViewIds.etChannel) as EditText).text.toString()
                                            val name = (findViewById<View>(ViewIds.etName) as EditText).text.toString()
                                            // Both fields must be non-empty. Otherwise the dialog
                                            // stays open and an empty-input toast is shown.
                                            if (name.isNotEmpty() && channelText.isNotEmpty()) {
                                                try {
                                                    // toInt() throws for non-numeric or out-of-range
                                                    // text, which falls into the catch below; the entry
                                                    // is added to the shared list before anything is
                                                    // sent.
                                                    channels.add(Channel(name, channelText.toInt()))
                                                    // When network is null, the new entry stays in the
                                                    // local list, but nothing is sent, the list is not
                                                    // refreshed and the dialog stays open.
                                                    if (network == null) {
                                                        return@setOnClickListener
                                                    }
                                                    val property = NetworkConfig.CommProperty("{}")
                                                    val channelMap = HashMap<String, Int>()
                                                    for (channel in channels) {
                                                        // Only numbers from 0 to Int.MAX_VALUE - 1 are sent,
                                                        // so unassigned presets holding the sentinel and any
                                                        // negative number are left out. The map is keyed by
                                                        // name in list order, so with two entries named
                                                        // "News" at 3 and then 7, the device receives
                                                        // News=7.
                                                        if (channel.channel in 0..Int.MAX_VALUE - 1) {
                                                            channelMap[channel.name] = channel.channel
                                                        }
                                                    }
                                                    property.channels = channelMap
                                                    // The whole channel map is sent, not just the
                                                    // changed entry, and the device id is looked up from
                                                    // shortId.
                                                    SdkUtil.sendRequest(
                                                        NetTrans.TransDeviceModify(
                                                            network!!.getIdByShortId(
                                                                shortId
                                                            ), property
                                                        )
                                                    )
                                                    requireView().findViewById<RecyclerView>(ViewIds.recycler).adapter?.notifyDataSetChanged()
                                                } catch (e: Exception) {
                                                    // Any failure, including a parse error, shows the
                                                    // same empty-input toast and keeps the dialog open.
                                                    UiUtils.showShortToastRes(R.string.input_cannot_be_empty)
                                                    return@setOnClickListener
                                                }
                                                // The dialog is dismissed only after a successful
                                                // send.
                                                alertDialog.dismiss()
                                                return@setOnClickListener
                                            }
                                            UiUtils.showShortToastRes(R.string.input_cannot_be_empty)
                                        }
                                }
                            }

                            alertDialog.show()
                        }
                        else {
                            activity?.let { ifc ->
                                val editTextDialog = EditTextDialog(ifc)
                                editTextDialog.editText.inputType = InputType.TYPE_CLASS_NUMBER
                                editTextDialog.setTitle(UiUtils.getStringRes(R.string.set_channel))
                                editTextDialog.showEditText()
                                editTextDialog.setMessage(data.name)
                                // Only which == 1 applies a change. Any other button value skips
                                // to hiding the keyboard and dismissing.
                                editTextDialog.setButtonListener { dialog, which ->
                                    if (which == 1) {
                                        // The text from getButtonText(2) is taken as the new
                                        // channel number and is checked for emptiness first.
                                        val str = editTextDialog.getButtonText(2)
                                        if (str.isEmpty()) {
                                            UiUtils.showShortToastRes(R.string.input_cannot_be_empty)
                                            return@setButtonListener
                                        }
                                        try {
                                            // The number is written into the adapter's own item
                                            // before sending, so it stays changed even if network
                                            // is null or sending fails afterwards.
                                            data.channel = str.toInt()
                                            if (network == null) {
                                                // Returning here, like the empty and failure cases,
                                                // leaves the dialog open without hiding the
                                                // keyboard.
                                                return@setButtonListener
                                            }
                                            val property = NetworkConfig.CommProperty("{}")
                                            val channelMap = HashMap<String, Int>()
                                            // The map is built with the same range filter as the
                                            // custom-channel path, so an item set to a negative
                                            // number is kept locally but not sent.
                                            for (channel in channels) {
                                                if (channel.channel in 0..Int.MAX_VALUE - 1) {
                                                    channelMap[channel.name] = channel.channel
                                                }
                                            }
                                            property.channels = channelMap
                                            SdkUtil.sendRequest(
                                                NetTrans.TransDeviceModify(
                                                    network!!.getIdByShortId(
                                                        shortId
                                                    ), property
                                                )
                                            )
                                            requireView().findViewById<RecyclerView>(ViewIds.recycler).adapter?.notifyDataSetChanged()
                                        }
                                        catch (e: Exception) {
                                            UiUtils.showShortToastRes(R.string.input_cannot_be_empty)
                                            return@setButtonListener
                                        }
                                    }
                                    // The keyboard is hidden and the dialog is closed both after a
                                    // successful change and for any button other than 1.
                                    UiUtils.hideKeyboard(editTextDialog.editText.windowToken)
                                    dialog.dismiss()
                                }
                                editTextDialog.showDialog()
                            }
                        }
                    }
                })

            // The divider and the layout manager are added after the adapter, all on the same
            // RecyclerView.
            requireView().findViewById<RecyclerView>(ViewIds.recycler).addItemDecoration(
                UiUtils.createHorizontalDivider(
                    it
                ))

            requireView().findViewById<RecyclerView>(ViewIds.recycler).layoutManager = LinearLayoutManager(it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
