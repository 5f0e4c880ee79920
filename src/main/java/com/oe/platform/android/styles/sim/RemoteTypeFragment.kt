/*
 * Offers a grid of remote-control types for the device given by the "shortId" argument and routes
 * each choice into a creation flow. The type equal to directAdd adds a device directly: after an
 * admin check it asks for a name and submits a device-add transaction under the parent config
 * found by shortId. On success it opens the new device's detail screen. Every other type opens a
 * dialog whose entries forward the type id and shortId in a Bundle to the create, learn or copy
 * screens. Click handlers read shortId only when tapped, so it just has to be set before any tap.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.text.TextUtils
import android.content.DialogInterface
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.GridSpacingDecoration
import com.oe.platform.android.widget.TintImageView
import com.peldebex.widget.dialog.EditTextDialog
import com.ws.up.frame.ErrorCodeNames
import com.ws.up.frame.TransactionQueue
import com.ws.up.frame.UniId
import com.ws.up.frame.devices.ir.RemoteKeyMaps
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig
import com.ws.utils.ErrorCodes

class RemoteTypeFragment : TitleBarFragment() {
    /**
     * One grid entry holds the icon and label resources plus the type id. That id is compared with
     * directAdd and passed on as "type".
     */
    class TypeItem(val iconRes: Int, val labelRes: Int, val typeId: Int)

    /**
     * Read from the fragment arguments and 0 when absent. It is forwarded to every following
     * screen and used to find the parent config when adding directly.
     */
    private var shortId: Int = 0

    override fun createTitleBar(): ViewGroup {
        requireView().findViewById<RelativeLayout>(ViewIds.rlTitle).tag = true
        return requireView().findViewById(ViewIds.rlTitle)
    }

    override fun showsBluetoothTip(): Boolean {
        return false
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        return inflater.inflate(R.layout.ftag_sim_remote_type, container, false) as LinearLayout
    }

    override fun onContentViewCreated(root: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(root, savedInstanceState)

        requireView().findViewById<TintImageView>(ViewIds.ivBack).setOnClickListener {
            popBackStackSafely()
        }

        requireView().findViewById<RecyclerView>(ViewIds.recycler).adapter = RemoteTypeAdapter()
        requireView().findViewById<RecyclerView>(ViewIds.recycler).layoutManager = GridLayoutManager(context, 3)
        requireView().findViewById<RecyclerView>(ViewIds.recycler).addItemDecoration(GridSpacingDecoration(1, 3))

        // arguments!! throws if the fragment was opened without a Bundle.
        shortId = arguments!!.getInt("shortId", 0)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private inner class RemoteTypeAdapter : RecyclerView.Adapter<RemoteTypeHolder>() {
        /**
         * Display order is list order, not type-id order: type 5 appears before type 4.
         */
        private val items = arrayListOf(
            TypeItem(R.drawable.tv, R.string.tv, 1),
            TypeItem(R.drawable.iptv, R.string.iptv, 2),
            TypeItem(R.drawable.tv_box, R.string.tv_box, 3),
            TypeItem(R.drawable.tv, R.string.tv_iptv, 5),
            TypeItem(R.drawable.tv, R.string.tv_tvbox, 4),
            TypeItem(R.drawable.air_conditioning, R.string.air_conditioning, 0),
        )

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RemoteTypeHolder {
            val root = layoutInflater.inflate(R.layout.item_remote_type, parent, false)
            return RemoteTypeHolder(root)
        }

        override fun onBindViewHolder(holder: RemoteTypeHolder, position: Int) {
            val item = items[position]
            holder.icon().setImageResource(item.iconRes)
            holder.name().setText(item.labelRes)

            holder.itemView.setOnClickListener {
                if (item.typeId == NetworkConfig.DeviceTypes.DeviceTypeIds.infraCustom) {
                    // A null network and a network where this user is not the manager are both
                    // rejected with the same toast.
                    if (network?.isSelfManager != true) {
                        UiUtils.showShortToastRes(R.string.admin_permission_req)
                        return@setOnClickListener
                    }

                    val dialog = EditTextDialog(it.context)
                    dialog.setTitle(R.string.input_device_name)
                    dialog.showEditText()
                    // Any button other than index 0 counts as confirm, and index 0 just closes the
                    // dialog. Empty input shows a toast and leaves the dialog open, because
                    // dismiss is only reached with non-empty text.
                    dialog.setButtonListener { di, which ->
                        if (which != 0) {
                            val text = dialog.getButtonText(2)
                            if (TextUtils.isEmpty(text)) {
                                UiUtils.showShortToastRes(R.string.input_cannot_be_empty)
                            } else {
                                di.dismiss()
                                // If there is no network or no config for shortId, the dialog is
                                // already closed and nothing is submitted or shown.
                                network?.let {
                                    val parentConfig = it.getConfigByShortId(shortId)
                                    if (parentConfig != null) {
                                        val addTrans = NetTrans.TransDeviceAdd(NetworkConfig.DeviceTypes.DeviceTypeIds.infraCustom, text, HashMap(), parentConfig, network)
                                        // The error listener reports both outcomes. Success needs
                                        // an ok code together with a result config that carries a
                                        // device id; it opens DeviceDetailFragment with that id as
                                        // a string. Anything else toasts the code's message
                                        // followed by ": " and the code.
                                        addTrans.setListener(object : TransactionQueue.ErrorListener<NetTrans> {
                                            override fun onError(trans: NetTrans, code: Int, msg: String?) {
                                                val config = addTrans.devConf
                                                val devId: UniId? = if (config == null) null else config.devId
                                                if (code == ErrorCodes.CommonCodes.ok && devId != null) {
                                                    val bundle = Bundle()
                                                    bundle.putString("uniId", devId.toString())
                                                    openFragmentWith(CustomRemoteFragment::class.java, bundle)
                                                } else {
                                                    UiUtils.showShortToast(ErrorCodeNames.getMessage(code) + ": " + code)
                                                }
                                            }
                                        })

                                        executeAdminTrans(addTrans)
                                    }
                                }
                            }
                        } else {
                            di.dismiss()
                        }
                    }

                    dialog.showDialog()
                    return@setOnClickListener
                }

                // Every other type goes through the brand/model dialog; with no attached context
                // the tap does nothing.
                val context = this@RemoteTypeFragment.context
                if (context != null) {
                    val dialog: AlertDialog = AlertDialog.Builder(context)
                        .setView(R.layout.dialog_brand_or_model)
                        .create()

                    // Views are looked up in the show listener, once the dialog's content from
                    // setView is in place.
                    dialog.setOnShowListener(DialogInterface.OnShowListener {
                        val brand = dialog.window!!.findViewById<View>(R.id.tvBrand) as TextView
                        val model = dialog.window!!.findViewById<View>(R.id.tvModel) as TextView
                        val copy = dialog.window!!.findViewById<View>(R.id.tvCopy)
                        val line = dialog.window!!.findViewById<View>(R.id.line)
                        val learn = dialog.window!!.findViewById<View>(R.id.tvLearn)
                        val line2 = dialog.window!!.findViewById<View>(R.id.line2)

                        // When isVolumeKey is true for the type, brand, learn and both dividers
                        // are hidden. The model entry then becomes a single "create new remote"
                        // option that leads to a second choice dialog.
                        if (RemoteKeyMaps.NetworkKeyMapper.isVolumeKey(item.typeId)) {
                            brand.visibility = View.GONE
                            line.visibility = View.GONE
                            learn.visibility = View.GONE
                            line2.visibility = View.GONE
                            model.setText(UiUtils.getStringRes(R.string.create_new_remote))
                            model.setOnClickListener {
                                dialog.dismiss()
                                val editDialog: EditTextDialog = EditTextDialog(context)
                                editDialog.setTitle(UiUtils.getStringRes(R.string.first_step))
                                editDialog.setEditVisible(false)
                                editDialog.setMessage(UiUtils.getStringRes(R.string.choose_way_to_create_tv_remote))
                                editDialog.setButtonText(UiUtils.getStringRes(R.string.by_brand), 0)
                                editDialog.setButtonText(UiUtils.getStringRes(R.string.by_model), 1)
                                editDialog.setButtonTextColor(Color.BLACK, 0)
                                editDialog.setButtonTextColor(Color.BLACK, 1)
                                // Button 0 maps to way 0 (by brand) and any other button to way 1
                                // (by model). Only this path adds "first" = true.
                                editDialog.setButtonListener { di, which ->
                                    di.dismiss()
                                    val bundle = Bundle()
                                    bundle.putInt("type", item.typeId)
                                    bundle.putInt("way", if (which == 0) 0 else 1)
                                    bundle.putInt("shortId", shortId)
                                    bundle.putBoolean("first", true)
                                    openFragmentWith(BrandListFragment::class.java, bundle)
                                }

                                editDialog.showDialog()
                            }
                        } else {
                            // Brand and model share this listener: tapping the brand view sends
                            // way 0, and any other view sends way 1.
                            val listener = View.OnClickListener { v ->
                                dialog.dismiss()
                                val bundle = Bundle()
                                bundle.putInt("type", item.typeId)
                                bundle.putInt("way", if (v == brand) 0 else 1)
                                bundle.putInt("shortId", shortId)
                                openFragmentWith(BrandListFragment::class.java, bundle)
                            }

                            brand.setOnClickListener(listener)
                            model.setOnClickListener(listener)
                            // Learning needs no way, so only type and shortId are passed.
                            learn.setOnClickListener {
                                val bundle = Bundle()
                                bundle.putInt("type", item.typeId)
                                bundle.putInt("shortId", shortId)
                                openFragmentWith(IrLearnFragment::class.java, bundle)
                                dialog.dismiss()
                            }
                        }

                        // This is set after the branch, so copying is offered for every type that
                        // reaches this dialog.
                        copy.setOnClickListener {
                            val bundle = Bundle()
                            bundle.putInt("type", item.typeId)
                            bundle.putInt("shortId", shortId)
                            openFragmentWith(CopyRemoteFragment::class.java, bundle)
                            dialog.dismiss()

                        }
                    })

                    dialog.show()
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    private class RemoteTypeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The !! makes holder creation fail at once if the item layout lacks either view.
         */
        private val iconView: ImageView = itemView.findViewById<ImageView>(ViewIds.ivIcon)!!
        private val nameView: TextView = itemView.findViewById<TextView>(ViewIds.tvName)!!

        fun icon(): ImageView {
            return iconView
        }

        fun name(): TextView {
            return nameView
        }
    }
}
