/*
 * Holds the message row's inner RecyclerView and its more link, looked up once by id in the
 * constructor so CommonMsgBinder can reuse them on every bind; both lookups rely on the inflated
 * layout containing those ids.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.white.neutral.R;

import org.jetbrains.annotations.NotNull;

public final class CommonMsgHolder extends RecyclerView.ViewHolder {
    @NotNull
    public final RecyclerView getRecycler() {
        return this.recycler;
    }

    @NotNull
    public final TextView getMoreText() {
        return this.moreText;
    }

    @NotNull
    private final RecyclerView recycler;
    @NotNull
    private final TextView moreText;

    public CommonMsgHolder(@NotNull View itemView) {
        super(itemView);
        this.recycler = (RecyclerView)itemView.findViewById(R.id.recycler);
        this.moreText = (TextView)itemView.findViewById(R.id.tvMore);
    }
}
