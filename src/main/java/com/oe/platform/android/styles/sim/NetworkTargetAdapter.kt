/*
 * Shows a network's targets in a pinyin-sorted RecyclerView list and binds each target row through
 * AdapterHelper. A long press on a row opens a more-options dialog. The dialog's icon callback
 * writes the chosen icon id into the target's config and reloads the row icon. Its text callback
 * renames the target and resets the adapter's entities. Items have stable ids so RecyclerView can
 * keep rows matched across these resets.
 */
package com.oe.platform.android.styles.sim

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.w.IntCallback
import com.oe.platform.android.w.StringCallback
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.Target
import com.oe.platform.android.styles.sim.adapter.AdapterHelper
import com.oe.platform.android.styles.sim.adapter.DetailedDeviceViewHolder
import com.oe.platform.android.styles.sim.adapter.DeviceViewHolder
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.white.neutral.R
import com.peldebex.widget.recycler.PinyinEntity
import com.peldebex.widget.recycler.PinyinSortAdapter
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig
import java.lang.ref.WeakReference

class NetworkTargetAdapter(ft: BaseFragment, currNet: GlobalNetwork, targets: ArrayList<Target>)
    : PinyinSortAdapter<RecyclerView.ViewHolder>(targets)
{
    val fragment: BaseFragment = ft
    /**
     * Passed to AdapterHelper for every entity row; nothing else here reads it.
     */
    private val network: GlobalNetwork = currNet

    init
    {
        // With stable ids on, getItemId must return the same value for the same item every time it
        // is asked.
        setHasStableIds(true)
    }

    /**
     * Taken from the fragment once, at construction; the non-null assertion throws if the fragment
     * has no inflater at that point.
     */
    private val inflater: LayoutInflater = fragment.layoutInflater!!

    override fun onCreateEntityViewHolder(group: ViewGroup?, titleType: Int): RecyclerView.ViewHolder = DetailedDeviceViewHolder(inflater.inflate(R.layout.item_common_target_g, group, false))
    override fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder, entity: TitleEntity, position: Int)
    {
        (holder as TextViewHolder).textView.text = entity.title.uppercase()
    }

    override fun onCreateTitleViewHolder(group: ViewGroup?, entityType: Int): RecyclerView.ViewHolder
    {
        return TextViewHolder(inflater.inflate(R.layout.item_letter, group, false))
    }

    override fun onBindEntityViewHolder(holder: RecyclerView.ViewHolder, entity: PinyinEntity, position: Int)
    {
        val target = entity as Target

        holder as DetailedDeviceViewHolder
        // Fills the row from the target and the network before the long-press listener is
        // attached.
        AdapterHelper.bindTargetItem(fragment, network, target, holder as DeviceViewHolder)
        holder.itemView.setOnLongClickListener(object: View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean
            {
                // The rename callback reaches the fragment only through this weak reference, so it
                // does nothing once the fragment has been collected.
                val f = WeakReference(fragment)
                val context = fragment
                // The icon view's selected state is passed to the dialog as the starred flag.
                val starred = holder.icon.isSelected
                // The last argument picks the screen class the dialog is given:
                // AboutDeviceFragment for a device, SimEditGroup for a group, and null for any
                // other target, such as a tag.
                SdkUtil.showMoreDialog(context, target, starred, object: IntCallback {
                    override fun onValue(v: Int) {
                        // Writes the chosen id into the config type that matches the target's
                        // kind. A target of none of the three kinds keeps its config unchanged,
                        // but its icon is still reloaded below.
                        if(target.isDevice)  (target.subject as NetworkConfig.DeviceBaseConfig).custIcon = v.toLong()
                        else if(target.isGroup)  (target.subject as NetworkConfig.ContentTrans).custIcon = v.toLong()
                        else if(target.isTag)  (target.subject as NetworkConfig.NetworkAddressConfig).custIcon = v.toLong()
                        // Reloads into the same holder's icon, so the row shows the new icon
                        // without a rebind.
                        Global.imageLoader.loadTargetIcon(target, holder.icon)
                    }
                }, object: StringCallback {
                    override fun onText(text: String?) {
                        // The block runs through the fragment's postIfAlive; a null text leaves
                        // both the target and the list untouched.
                        f.get()?.postIfAlive {
                            if(text != null) {
                                target.rename(text)
                                // rebuild the entity list without the letter headers
                                val newEntities = java.util.ArrayList<PinyinEntity>()
                                newEntities.addAll(entities)
                                newEntities.removeAll(titles)
                                // setEntities receives only target entries, so no old letter entry
                                // is carried into the new list.
                                setEntities(newEntities)
                            }
                        }
                    }
                }, null, if(target.isDevice) AboutDeviceFragment::class.java else if(target.isGroup) SimEditGroup::class.java else null)
                // Returning true consumes the long press, so no click is delivered after it.
                return true
            }
        })
    }

    /**
     * A Target gets its id from longHashCode seeded with its own hashCode. Any other entity, such
     * as a letter header, uses its hashCode widened to Long, so two such entities with equal hash
     * codes share an id.
     */
    override fun getItemId(position: Int): Long
    {
        val entity = entities[position]
        return when (entity)
        {
            is Target -> entity.longHashCode(entity.hashCode().toLong())
            else -> entity.hashCode().toLong()
        }
    }
}
