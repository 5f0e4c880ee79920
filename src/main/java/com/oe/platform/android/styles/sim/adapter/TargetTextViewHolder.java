/*
 * RecyclerView holder whose entire item view is a TextView, so adapters can set its text directly.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 整个条目就是一个TextView的ViewHolder
 */
public final class TargetTextViewHolder extends RecyclerView.ViewHolder {

    private final TextView textView;

    public final TextView getTextView() {
        return this.textView;
    }

    public TargetTextViewHolder(View itemView) {
        super(itemView);
        // The item layout's root must be a TextView, or this cast throws.
        this.textView = (TextView) itemView;
    }
}
