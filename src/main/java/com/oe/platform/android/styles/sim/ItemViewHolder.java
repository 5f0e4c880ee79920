/*
 * Bare RecyclerView holder that only wraps the item view and looks up no child views.
 */
package com.oe.platform.android.styles.sim;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewHolder extends RecyclerView.ViewHolder {
    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
