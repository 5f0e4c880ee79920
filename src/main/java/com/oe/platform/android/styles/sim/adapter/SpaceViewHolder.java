/*
 * Bare holder for placeholder rows; it keeps no view references.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 占位的Holder
 */
public final class SpaceViewHolder extends RecyclerView.ViewHolder {

    public SpaceViewHolder(View itemView) {
        super(itemView);
    }
}
