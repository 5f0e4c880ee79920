/*
 * A RecyclerView adapter whose rows keep their ids across changes: subclasses give getItemId, and
 * stable ids are switched on from the start.
 */
package com.oe.platform.android.widget.replace;

import androidx.recyclerview.widget.RecyclerView;

public abstract class StableIdAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public StableIdAdapter() {
        setHasStableIds(true);
    }
}
