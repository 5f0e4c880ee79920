/*
 * Holder whose entire row is a single TextView, used for plain text lists such as
 * ConditionAdapter.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class TextViewHolder extends RecyclerView.ViewHolder {
    private final TextView text;

    public TextViewHolder(View view) {
        super(view);
        // The root view must itself be a TextView, or this cast throws.
        text = (TextView) view;
    }

    public final TextView getText() {
        return text;
    }
}
