/*
 * Row holder with no views of its own, for items that only occupy space.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class EmptyViewHolder extends RecyclerView.ViewHolder {
    public EmptyViewHolder(View view) {
        super(view);
    }
}
