/*
 * Minimal holder for the no-timer row. It keeps no view references, since that row's content never
 * changes.
 */
package com.oe.platform.android.styles.sim;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class NoTimerHolder extends RecyclerView.ViewHolder {
    public NoTimerHolder(View itemView) {
        super(itemView);
        Intrinsics.checkParameterIsNotNull(itemView, "itemView");
    }
}
