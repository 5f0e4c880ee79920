/*
 * Holds one RecyclerView row whose root view is itself the TextView, so the text can be reached
 * without a lookup.
 */
package com.oe.platform.android.styles.sim;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class TextViewHolder extends RecyclerView.ViewHolder {

    private TextView textView;

    public TextViewHolder(View itemView) {
        super(itemView);
        Intrinsics.checkParameterIsNotNull(itemView, "itemView");
        // The cast throws ClassCastException unless the inflated row's root is a TextView.
        this.textView = (TextView) itemView;
    }

    public TextView getTextView() {
        return this.textView;
    }
}
