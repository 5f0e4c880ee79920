/*
 * Shows the target picker dialog with a prepared list, posted to the main thread by
 * LoadTargetsTask. If the binder's last dialog exists and is hidden, it is reused and only its
 * adapter's list is replaced. Otherwise a RecyclerView is inflated, a new dialog is built around
 * it, and both the dialog and its adapter are stored back on MusicTargetAdapter for later runs.
 */
package com.oe.platform.android.styles.sim.adapter

import android.content.Context
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.entity.Target
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.ws.utils.ValueCallback

internal class ShowTargetDialogTask(
    val musicAdapter: MusicTargetAdapter,
    val context: Context,
    val onSelect: ValueCallback<Target>,
    val list: ArrayList<Target>
) : Runnable {

    override fun run() {
        var dialog: AlertDialog? = musicAdapter.targetDialog
        // A hidden dialog is reused; otherwise a new one is built
        if (dialog == null || dialog.isShowing()) {
            val selectView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_select_music_target, null, false) as RecyclerView
            val builder =
                AlertDialog.Builder(context)
            builder.setView(selectView)
            musicAdapter.targetDialog = builder.create()
            selectView.addItemDecoration(UiUtils.createHorizontalDivider(context))
            // The new adapter takes this run's list and callback, so later reuses only need to
            // replace its targets.
            musicAdapter.targetAdapter = musicAdapter.TargetListAdapter(list, onSelect)
            selectView.setAdapter(musicAdapter.targetAdapter)
            selectView.setLayoutManager(LinearLayoutManager(context))
            dialog = musicAdapter.targetDialog
            // The dialog was assigned just above, so it is non-null here.
            dialog!!.show()
        } else {
            musicAdapter.targetAdapter?.targets = list
            dialog.show()
        }
    }
}
