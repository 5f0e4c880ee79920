/*
 * Holds the views of a header row: the llHeader container, the tvFunVisibility text view and a
 * nested recycler, all looked up once from the inflated layout.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.white.neutral.R;

/**
 * 头部位置
 */
public final class HeaderViewHolder extends RecyclerView.ViewHolder {

    /**
     * The ids must exist in the layout inflated for this holder, and the casts fix their types.
     */
    public HeaderViewHolder(View itemView) {
        super(itemView);
        header = (LinearLayout) itemView.findViewById(R.id.llHeader);
        funVisibilityView = (TextView) itemView.findViewById(R.id.tvFunVisibility);
        recycler = (RecyclerView) itemView.findViewById(R.id.recycler);
    }

    private final LinearLayout header;
    private final TextView funVisibilityView;
    private final RecyclerView recycler;

    public final LinearLayout getHeader() {
        return header;
    }

    public final RecyclerView getRecycler() {
        return recycler;
    }

    public final TextView getFunVisibilityView() {
        return this.funVisibilityView;
    }
}
