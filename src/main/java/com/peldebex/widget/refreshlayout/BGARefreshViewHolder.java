/*
 * The header a BGARefreshLayout shows above its content while the user pulls down: one line of
 * text that reads the pull prompt, then the release prompt once the pull is far enough, then
 * "refreshing" until the layout's owner ends the refresh.
 */
package com.peldebex.widget.refreshlayout;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class BGARefreshViewHolder {
    protected final Context context;
    protected final boolean loadingMoreEnabled;
    protected String pullDownRefreshText = "Pull down to refresh";
    protected String releaseRefreshText = "Release to refresh";
    protected String refreshingText = "Refreshing...";
    private TextView header;

    public BGARefreshViewHolder(Context context, boolean isLoadingMoreEnabled) {
        this.context = context;
        this.loadingMoreEnabled = isLoadingMoreEnabled;
    }

    public boolean isLoadingMoreEnabled() {
        return loadingMoreEnabled;
    }

    public View getRefreshHeaderView() {
        if (header == null) {
            header = new TextView(context);
            header.setGravity(Gravity.CENTER);
            int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
            header.setPadding(pad, pad, pad, pad);
            header.setVisibility(View.GONE);
        }
        return header;
    }

    void showPulling(boolean farEnough) {
        getRefreshHeaderView().setVisibility(View.VISIBLE);
        header.setText(farEnough ? releaseRefreshText : pullDownRefreshText);
    }

    void showRefreshing() {
        getRefreshHeaderView().setVisibility(View.VISIBLE);
        header.setText(refreshingText);
    }

    void hide() {
        getRefreshHeaderView().setVisibility(View.GONE);
    }
}
