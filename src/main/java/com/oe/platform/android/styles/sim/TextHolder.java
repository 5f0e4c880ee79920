/*
 * Wraps a row whose root view must itself be a TextView. The constructor casts it once and keeps
 * it, and fails with ClassCastException for any other view.
 */
package com.oe.platform.android.styles.sim;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class TextHolder extends RecyclerView.ViewHolder {
    private final TextView textView;

    public TextHolder(View itemView) {
        super(itemView);
        Intrinsics.checkParameterIsNotNull(itemView, "itemView");
        this.textView = (TextView) itemView;
    }

    public final TextView getTextView() {
        return this.textView;
    }
}
