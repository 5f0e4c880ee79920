/*
 * Runnable that replaces a TargetAdapter's list and then notifies all of its items, used to
 * refresh cards after binding.
 */
package com.oe.platform.android.styles.sim.adapter;

import java.util.ArrayList;

final class DataRefreshTask implements Runnable {

    final TargetAdapter adapter;
    final ArrayList list;

    DataRefreshTask(TargetAdapter adapter, ArrayList list) {
        this.adapter = adapter;
        this.list = list;
    }

    @Override
    public final void run() {
        // The list is set before the notify so the redraw sees the new contents.
        adapter.setTargets(list);
        adapter.notifyDataSetChanged();
    }
}
