/*
 * Lists targets in a pinyin-sorted RecyclerView with stable ids. Choosing the row type, creating
 * the holder for that type and binding a target row are all left to AdapterHelper.
 */
package com.oe.platform.android.styles.sim

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.entity.Target
import com.oe.platform.android.styles.sim.adapter.AdapterHelper
import com.oe.platform.android.white.neutral.R
import com.peldebex.widget.recycler.PinyinEntity
import com.peldebex.widget.recycler.PinyinSortAdapter
import com.ws.up.frame.network.GlobalNetwork

class TargetAdapter(ft: BaseFragment, currNet: GlobalNetwork, targets: ArrayList<Target>)
                                    : PinyinSortAdapter<RecyclerView.ViewHolder>(targets)
{
    private val fragment: BaseFragment = ft

    init
    {
        setHasStableIds(true)
    }

    /**
     * Taken from the fragment at construction; the non-null assertion throws if the fragment has
     * no inflater yet.
     */
    private val inflater = fragment.layoutInflater!!

    /**
     * A Target gets its view type from AdapterHelper; any other entity falls back to the type
     * chosen by the base adapter.
     */
    override fun getEntityViewType(entity: PinyinEntity?, position: Int): Int{
        if(entity is Target) return AdapterHelper.getViewType(entity)
        return super.getEntityViewType(entity, position)
    }

    override fun onCreateEntityViewHolder(group: ViewGroup?, titleType: Int): RecyclerView.ViewHolder
    {
        return AdapterHelper.createViewHolder(inflater, group, titleType)
    }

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
        // AdapterHelper fills the holder from the target alone; no fragment or network is passed
        // to it.
        AdapterHelper.bindViewHolder(target, holder)
    }

    /**
     * A Target's id comes from longHashCode seeded with its hashCode; other entities use their
     * hashCode widened to Long.
     */
    override fun getItemId(position: Int): Long
    {
        val obj = entities[position]
        return when (obj)
        {
            is Target -> obj.longHashCode(obj.hashCode().toLong())
            else -> obj.hashCode().toLong()
        }
    }
}
