/*
 * Holder for an add row; it exposes the tvAdd child so adapters can attach a click action to it.
 */
package com.oe.platform.android.styles.sim.device;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.white.neutral.R;

public final class EmptyRoomViewHolder extends RecyclerView.ViewHolder {
    private final View addView;

    public final View getAddView() {
        return this.addView;
    }

    public EmptyRoomViewHolder(View itemView) {
        super(itemView);
        // Null if the inflated layout has no tvAdd view.
        this.addView = itemView.findViewById(R.id.tvAdd);
    }
}
