/*
 * Binds the music card in a multitype list. Storage permission and the track list decide what
 * shows: a permission panel, an empty message, or the current track with its controls and
 * associated target. The change button runs LoadTargetsTask on the main thread. That task builds a
 * sorted target list and posts ShowTargetDialogTask through this binder's handler, which creates
 * or reuses the targetDialog and targetAdapter kept here. Picking a row dismisses the dialog, sets
 * the music control target and reports the choice through onSelect. The bound String item is used
 * only for its id.
 */
package com.oe.platform.android.styles.sim.adapter

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.disposables.Disposable
import com.oe.platform.android.App
import com.oe.platform.android.common.MusicController
import com.oe.platform.android.entity.Target
import com.oe.platform.android.service.SpectrumRecorder
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.ws.up.frame.CoreData
import com.ws.utils.ValueCallback
import me.drakeet.multitype.ItemViewBinder

class MusicTargetAdapter(
    val onSelect: ValueCallback<Target>
) : ItemViewBinder<String, MusicHolder>() {

    /**
     * Main-looper handler, so the dialog step that LoadTargetsTask posts through it runs on the UI
     * thread.
     */
    val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Kept across binds: ShowTargetDialogTask reuses it while it is hidden and replaces it while
     * it is showing, and rows dismiss it on click.
     */
    var targetDialog: AlertDialog? = null
    /**
     * Adapter of the dialog in use; when a hidden dialog is reused, it gets the new list through
     * its targets setter.
     */
    var targetAdapter: TargetListAdapter? = null

    /**
     * Lists targets as single text rows; it is inner so that a click can dismiss the outer
     * binder's targetDialog.
     */
    inner class TargetListAdapter(
        items: ArrayList<Target>,
        val onSelect: ValueCallback<Target>
    ) : RecyclerView.Adapter<TargetTextViewHolder>() {
        /**
         * Assigning a new list redraws every row through notifyDataSetChanged.
         */
        var targets: ArrayList<Target> = items
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TargetTextViewHolder {
            return TargetTextViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    android.R.layout.simple_list_item_1, parent, false
                )
            )
        }

        override fun getItemCount(): Int = targets.size

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: TargetTextViewHolder, position: Int) {
            val target = targets[position]
            // Devices show only their name; any other target gets the localized groups label in
            // parentheses after its name.
            holder.textView.text = target.name() +
                    (if (target.isDevice()) "" else "(" + UiUtils.getStringRes(R.string.groups) + ")")
            holder.itemView.setOnClickListener {
                // The dialog closes before the target changes, and onSelect is called last, after
                // the controller and the recorder are updated.
                targetDialog?.dismiss()
                MusicController.setControlTarget(target.shortId(), target.rawType())
                // The spectrum recorder gets the target only when audio recording is already
                // granted; otherwise only MusicController learns of it.
                if (ContextCompat.checkSelfPermission(
                        holder.itemView.context,
                        Manifest.permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    SpectrumRecorder.getInstance()
                        .setDevice(target.shortId(), target.rawType())
                }
                onSelect.onValue(target)
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun loadTargets(context: Context, onSelect: ValueCallback<Target>) {
        // With no global network nothing is loaded and no dialog appears.
        val network = CoreData.getInstance().getCurrentNetwork()
        if (network != null) UiUtils.runOnMainThread(
            LoadTargetsTask(
                this,
                network,
                context,
                onSelect
            )
        )
    }

    override fun getItemId(item: String): Long {
        // The id is the string's hash widened to Long, so equal strings share one id.
        return item.hashCode().toLong()
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): MusicHolder {
        return MusicHolder(
            inflater.inflate(
                R.layout.item_common_music,
                parent,
                false
            )
        )
    }

    /**
     * Runs the base onViewRecycled, then checks the row's tag. If the tag is the Disposable request that
     * PermissionRequestListener stored, it is disposed unless it already is.
     */
    override fun onViewRecycled(
        holder: MusicHolder
    ) {
        super.onViewRecycled(holder)
        val tag = holder.itemView.tag
        if (tag is Disposable) {
            //取消权限申请
            if (!tag.isDisposed()) {
                tag.dispose()
            }
        }
    }

    public override fun onBindViewHolder(
        holder: MusicHolder,
        item: String
    ) {
        // With no current activity the row is left as it was bound before.
        val mainActivity = App.currentActivity ?: return
        // Without read-storage permission only the permission panel shows, and its grant button
        // gets a listener tied to this holder.
        if (PermissionChecker.checkSelfPermission(
                mainActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            holder.empty.visibility = View.GONE
            holder.detailLayout.visibility = View.GONE
            holder.permissionLayout.visibility = View.VISIBLE
            holder.grant.setOnClickListener(PermissionRequestListener(mainActivity, holder))
            return
        }
        val tracks = MusicController.getTracks()
        // Exactly one of the three panels is visible after each branch; with permission but no
        // tracks, that panel is the empty message.
        if (tracks.isEmpty()) {
            holder.empty.visibility = View.VISIBLE
            holder.detailLayout.visibility = View.GONE
            holder.permissionLayout.visibility = View.GONE
            return
        } else {
            holder.empty.visibility = View.GONE
            holder.detailLayout.visibility = View.VISIBLE
            holder.permissionLayout.visibility = View.GONE
        }
        // A position outside the track list falls back to the first track; for example, -1 or 5
        // with 3 tracks both show index 0.
        val position = MusicController.getPosition().let {
            if (it < 0 || it >= tracks.size) 0 else it
        }
        val track = tracks[position]
        UiUtils.loadMusicCover(track, holder.cover)
        holder.musicName?.text = track.displayName
        val targetShortId = MusicController.getTargetShortId()
        // A negative id means no association. Otherwise the name comes from the device config,
        // then from getByShortId, and last from the not-associated text.
        if (targetShortId < 0) holder.device.text = UiUtils.formatString(
            R.string.associated_target,
            UiUtils.getStringRes(R.string.not_associated)
        ) else {
            val deviceBaseConfig =
                CoreData.getInstance().getCurrentNetwork()?.getConfigByShortId(targetShortId)
            val contentTrans =
                CoreData.getInstance().getCurrentNetwork()?.getByShortId(targetShortId)
            val showName: String =
                deviceBaseConfig?.deviceName ?: contentTrans?.name ?: UiUtils.getStringRes(
                    R.string.not_associated
                )
            holder.device.text = UiUtils.formatString(R.string.associated_target, showName)
        }
        holder.getSwitch().isSelected = MusicController.isPlaying()
        // These listeners are shared objects that keep no per-row state, so rebinding reuses them.
        holder.getSwitch().setOnClickListener(PlayPauseClickListener)
        holder.prev.setOnClickListener(PreviousClickListener)
        holder.next.setOnClickListener(NextClickListener)
        // The clicked view's context is the one the target dialog is built with.
        holder.change.setOnClickListener {
            loadTargets(
                it.context,
                onSelect
            )
        }
    }
}
