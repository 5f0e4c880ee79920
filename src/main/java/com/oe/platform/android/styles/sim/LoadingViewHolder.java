/*
 * Plain holder for the loading row's view; it keeps no fields beyond what RecyclerView.ViewHolder
 * stores.
 */
package com.oe.platform.android.styles.sim;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class LoadingViewHolder extends RecyclerView.ViewHolder {
    public LoadingViewHolder(View itemView) {
        super(itemView);
        Intrinsics.checkParameterIsNotNull(itemView, "itemView");
    }
}
