/*
 * Holds the views of one key card for TargetBlockBinder: the icon, title, more link, empty text,
 * horizontal target recycler and content container. The binder fixes the container's height. All
 * views are looked up once and exposed through read-only getters.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.white.neutral.R;

/**
 * 展示等筛选类的paper门户卡片部分
 * @see TargetBlockBinder
 */
public class TargetBlockViewHolder extends RecyclerView.ViewHolder {

    /**
     * The ids must match the views of the layout TargetBlockBinder inflates, and the casts fix
     * their types.
     */
    public TargetBlockViewHolder(View itemView) {
        super(itemView);
        icon = (ImageView) itemView.findViewById(R.id.ivIcon);
        nameView = (TextView) itemView.findViewById(R.id.tvName);
        moreView = (TextView) itemView.findViewById(R.id.tvMore);
        emptyView = (TextView) itemView.findViewById(R.id.tvEmpty);
        recycler = (RecyclerView) itemView.findViewById(R.id.recycler);
        content = (RelativeLayout) itemView.findViewById(R.id.rlContent);
    }

    private final ImageView icon;
    private final TextView nameView;
    private final TextView moreView;
    /**
     * Shown in place of the recycler when a key's list is empty.
     */
    private final TextView emptyView;
    private final RecyclerView recycler;
    /**
     * Content area that TargetBlockBinder sizes to one cell height when it creates the holder.
     */
    private final RelativeLayout content;

    public final ImageView getIcon() {
        return this.icon;
    }

    public final RecyclerView getRecycler() {
        return this.recycler;
    }

    public final RelativeLayout getContent() {
        return this.content;
    }

    public final TextView getEmptyView() {
        return this.emptyView;
    }

    public final TextView getMoreView() {
        return this.moreView;
    }

    public final TextView getNameView() {
        return this.nameView;
    }
}
