/*
 * Holds the views of the security card so SecurityBinder can switch between the empty message and
 * the status, camera and count texts. The binder also wires the more view and attaches the camera
 * recycler here. All lookups happen once in the constructor and are exposed through read-only
 * getters.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.white.neutral.R;

/**
 * 安全防护的ViewHolder
 * @see SecurityBinder
 */
public final class SecurityViewHolder extends RecyclerView.ViewHolder {

    /**
     * Each cast assumes the inflated layout has a view of that type under the id; a view of
     * another type there makes the cast fail.
     */
    public SecurityViewHolder(View view) {
        super(view);
        emptyView = (TextView) view.findViewById(R.id.tvEmpty);
        statusView = (TextView) view.findViewById(R.id.tvStatus);
        cameraView = (TextView) view.findViewById(R.id.tvCamera);
        countView = (TextView) view.findViewById(R.id.tvCount);
        moreView = (TextView) view.findViewById(R.id.tvMore);
        recycler = (RecyclerView) view.findViewById(R.id.recycler);
    }

    /**
     * Status line whose text and colour SecurityBinder sets.
     */
    private final TextView statusView;
    private final TextView cameraView;
    private final TextView countView;
    /**
     * Shown alone when there are no cameras and no security items.
     */
    private final TextView emptyView;
    private final TextView moreView;
    private final RecyclerView recycler;

    public final RecyclerView getRecycler() {
        return this.recycler;
    }

    public final TextView getCameraView() {
        return this.cameraView;
    }

    public final TextView getCountView() {
        return this.countView;
    }

    public final TextView getEmptyView() {
        return this.emptyView;
    }

    public final TextView getMoreView() {
        return this.moreView;
    }

    public final TextView getStatusView() {
        return this.statusView;
    }
}
