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
        View findViewById = view.findViewById(R.id.tvMore);
        moreText = (TextView) findViewById;
        View findViewById2 = view.findViewById(R.id.llAction);
        actionLayout = (LinearLayout) findViewById2;
        View findViewById3 = view.findViewById(R.id.tvAction);
        actionText = (TextView) findViewById3;
        View findViewById4 = view.findViewById(R.id.ivAction);
        actionIcon = (ImageView) findViewById4;
        View findViewById5 = view.findViewById(R.id.llInfo);
        infoLayout = (LinearLayout) findViewById5;
        View findViewById6 = view.findViewById(R.id.tvLabel);
        label = (TextView) findViewById6;
        View findViewById7 = view.findViewById(R.id.tvWhen);
        whenText = (TextView) findViewById7;
        View findViewById8 = view.findViewById(R.id.tvMain);
        mainText = (TextView) findViewById8;
        View findViewById9 = view.findViewById(R.id.tvEmpty);
        emptyText = (TextView) findViewById9;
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
