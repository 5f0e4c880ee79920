/*
 * Holds the views of the timer card for TimerItemBinder and exposes them through getters. The
 * binder switches between two states: the empty text alone, or the action layout, info layout and
 * main text together.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.white.neutral.R;

public final class TimerViewHolder extends RecyclerView.ViewHolder {
    /**
     * Holds the action icon and text. It is shown only when a timer config is present.
     */
    private final LinearLayout actionLayout;
    private final ImageView actionIcon;
    private final TextView actionText;
    /**
     * Shown by itself when the binder has no config.
     */
    private final TextView emptyText;
    private final LinearLayout infoLayout;
    private final TextView label;
    private final TextView mainText;
    private final TextView moreText;
    private final TextView whenText;

    /**
     * Each lookup is cast to a concrete widget type, so the layout's views must match these types
     * or construction throws ClassCastException.
     */
    public TimerViewHolder(View view) {
        super(view);
        moreText = (TextView) view.findViewById(R.id.tvMore);
        actionLayout = (LinearLayout) view.findViewById(R.id.llAction);
        actionText = (TextView) view.findViewById(R.id.tvAction);
        actionIcon = (ImageView) view.findViewById(R.id.ivAction);
        infoLayout = (LinearLayout) view.findViewById(R.id.llInfo);
        label = (TextView) view.findViewById(R.id.tvLabel);
        whenText = (TextView) view.findViewById(R.id.tvWhen);
        mainText = (TextView) view.findViewById(R.id.tvMain);
        emptyText = (TextView) view.findViewById(R.id.tvEmpty);
    }

    public final ImageView getActionIcon() {
        return actionIcon;
    }

    public final LinearLayout getActionLayout() {
        return actionLayout;
    }

    public final LinearLayout getInfoLayout() {
        return infoLayout;
    }

    public final TextView getActionText() {
        return actionText;
    }

    public final TextView getEmptyText() {
        return emptyText;
    }

    public final TextView getLabel() {
        return label;
    }

    public final TextView getMainText() {
        return mainText;
    }

    public final TextView getMoreText() {
        return moreText;
    }

    public final TextView getWhenText() {
        return whenText;
    }
}
