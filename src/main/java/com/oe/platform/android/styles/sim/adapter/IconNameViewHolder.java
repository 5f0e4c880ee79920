/*
 * Holds the icon and name views of one list row, looked up by id once when the holder is built, so
 * binders reuse them through the getters instead of searching the view tree on every bind.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.white.neutral.R;

public final class IconNameViewHolder extends RecyclerView.ViewHolder {

    private final ImageView icon;
    private final TextView name;

    public IconNameViewHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.ivIcon);
        name = itemView.findViewById(R.id.tvName);
    }

    public final ImageView getIcon() {
        return icon;
    }

    public final TextView getName() {
        return name;
    }

}
