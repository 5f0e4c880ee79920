/*
 * Caches the icon and name views of one service cell, found by id once at construction, for
 * ServiceAdapter to fill in on each bind.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.white.neutral.R;

public final class ServiceHolder extends RecyclerView.ViewHolder {
    private final ImageView icon;
    private final TextView name;

    /**
     * The casts fail if the item layout uses other view types under these ids.
     */
    public ServiceHolder(View view) {
        super(view);
        this.icon = (ImageView) view.findViewById(R.id.ivIcon);
        this.name = (TextView) view.findViewById(R.id.tvName);
    }

    public final ImageView getIcon() {
        return this.icon;
    }

    public final TextView getName() {
        return this.name;
    }
}
