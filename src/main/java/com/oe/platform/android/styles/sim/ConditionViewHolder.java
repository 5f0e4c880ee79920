/*
 * Holds the icon, title, condition and count views of one condition row, looked up once in the
 * constructor so binding code reads them through getters instead of searching the layout again.
 */
package com.oe.platform.android.styles.sim;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * View holder of a condition item: icon, title, condition text and count.
 */
public final class ConditionViewHolder extends RecyclerView.ViewHolder {

    private final ImageView icon;
    private final TextView title;
    private final TextView condition;
    private final TextView count;

    public final ImageView getIcon() {
        return this.icon;
    }

    public final TextView getConditionView() {
        return this.condition;
    }

    public final TextView getCountView() {
        return this.count;
    }

    public final TextView getTitleView() {
        return this.title;
    }

    /**
     * A missing id leaves that field null, and a view of another type under one of these ids makes
     * the constructor throw ClassCastException.
     */
    public ConditionViewHolder(View itemView) {
        super(itemView);
        View view = itemView.findViewById(com.oe.platform.android.white.neutral.R.id.ivIcon);
        this.icon = (ImageView) view;
        view = itemView.findViewById(com.oe.platform.android.white.neutral.R.id.tvTitle);
        this.title = (TextView) view;
        view = itemView.findViewById(com.oe.platform.android.white.neutral.R.id.tvCondition);
        this.condition = (TextView) view;
        view = itemView.findViewById(com.oe.platform.android.white.neutral.R.id.tvCount);
        this.count = (TextView) view;
    }
}
