/*
 * Shows a three-column grid of home-page background images and lets the user pick one. The inner
 * adapter reads the saved index from the "acc" preferences once, when it is built, and marks that
 * cell. On a tap it stores the new index and redraws only the previous and the new cell. The back
 * icon pops this screen off the back stack.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.common.AppSettings
import com.oe.platform.android.constant.IconResIds
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.peldebex.widget.rclayout.RCImageView

class HomeBackgroundFragment : TitleBarFragment() {

    override fun showsBluetoothTip(): Boolean {
        return false
    }

    /**
     * requireView() throws if the fragment's view does not exist yet, so this must only be called
     * after the layout has been created.
     */
    override fun createTitleBar(): ViewGroup {
        requireView().findViewById<RelativeLayout>(ViewIds.rlTitle).tag = true
        return requireView().findViewById(ViewIds.rlTitle)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_home_bg, container, false) as LinearLayout
    }

    override fun onContentViewCreated(root: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(root, savedInstanceState)

        requireView().findViewById<TintImageView>(ViewIds.ivBack).setOnClickListener {
            popBackStackSafely()
        }

        val adapter = BackgroundAdapter()
        // Stable ids come from getItemId, which returns each cell's drawable resource id.
        adapter.setHasStableIds(true)
        requireView().findViewById<RecyclerView>(ViewIds.rvImgs).adapter = adapter
        // The span count of 3 must match the column count that GridSpacingDecoration assumes, or
        // the left insets land on the wrong cells.
        requireView().findViewById<RecyclerView>(ViewIds.rvImgs).layoutManager = GridLayoutManager(context, 3)
        requireView().findViewById<RecyclerView>(ViewIds.rvImgs).addItemDecoration(GridSpacingDecoration())

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    inner class BackgroundAdapter() : RecyclerView.Adapter<BackgroundHolder>() {
        /**
         * Debug mode switches both the icon set and the preference key, so each mode keeps its own
         * saved selection. The saved index is used as a position in whichever array is active.
         */
        private val icons: IntArray = if (AppSettings.debugMode) IconResIds.panelIcons else IconResIds.lightIcons
        private val prefKey = if (AppSettings.debugMode) "homePageBackgroundForPad" else "homePageBackground"

        // The selected background index is persisted in the "acc" preferences.
        private var selectedIndex = UiUtils.getPrefInt("acc", prefKey, 0)

        public fun getSelected(): Int {
            return selectedIndex
        }

        public fun getPrefKey(): String {
            return prefKey
        }

        public fun setSelected(value: Int) {
            selectedIndex = value
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BackgroundHolder {
            val root = layoutInflater.inflate(R.layout.item_home_bg, parent, false)
            return BackgroundHolder(root)
        }

        override fun onBindViewHolder(holder: BackgroundHolder, position: Int) {
            loadImageResource(holder.image(), icons[position])
            // Only the cell whose position equals selectedIndex shows the mark; if the saved index
            // is outside the array, no cell is marked.
            holder.mark().visibility = if (selectedIndex == position) View.VISIBLE else View.GONE

            holder.itemView.setOnClickListener {
                // Tapping the already selected cell does nothing. Otherwise, e.g. with 0 selected
                // and cell 2 tapped, the index becomes 2 and 2 is saved under the current key.
                // Cells 0 and 2 are then rebound, so the mark moves from 0 to 2.
                if (getSelected() == position) return@setOnClickListener
                var oldIndex = getSelected()
                setSelected(position)
                UiUtils.putPrefInt("acc", getPrefKey(), position)
                notifyItemChanged(oldIndex)
                notifyItemChanged(position)
            }
        }

        override fun getItemCount(): Int {
            return icons.size
        }

        override fun getItemId(position: Int): Long {
            return icons[position].toLong()
        }

    }

    class BackgroundHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The views are looked up once per holder and kept as plain ImageView references for the
         * adapter.
         */
        private val imageView: ImageView = itemView.findViewById<RCImageView>(ViewIds.ivImg) as ImageView
        private val markView: ImageView = itemView.findViewById<TintImageView>(ViewIds.ivMark) as ImageView

        fun image(): ImageView {
            return imageView
        }

        fun mark(): ImageView {
            return markView
        }
    }
}
