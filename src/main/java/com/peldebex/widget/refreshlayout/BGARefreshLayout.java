/*
 * A vertical layout that puts its refresh view holder's header above the content it wraps. When
 * the content is scrolled to its top and the user drags down, the header shows the pull prompt,
 * then the release prompt past a threshold; letting go there begins a refresh: the delegate's
 * onBGARefreshLayoutBeginRefreshing runs and the header reads "refreshing" until endRefreshing.
 */
package com.peldebex.widget.refreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The header is kept at child index 0, and each gesture is judged against the first child after
 * it; nothing can be pulled until a refresh view holder is set.
 */
public class BGARefreshLayout extends LinearLayout {

    public interface BGARefreshLayoutDelegate {
        void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout);

        /** @return true when more is being loaded (endLoadingMore follows). */
        boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout);
    }

    private BGARefreshLayoutDelegate delegate;
    private BGARefreshViewHolder refreshViewHolder;
    /**
     * While true, both touch methods ignore drags, so no second pull can start until endRefreshing
     * clears it.
     */
    private boolean refreshing;
    /**
     * Y of the ACTION_DOWN that began a pull at the content's top, or -1 when the gesture is not a
     * pull; a negative value sends touches to the default handling.
     */
    private float downY = -1;
    private final float threshold;

    public BGARefreshLayout(Context context) {
        this(context, null);
    }

    public BGARefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 64 dp in pixels, e.g. 192 px at density 3; a pull at or past this shows the release text
        // and refreshes on release.
        threshold = 64 * context.getResources().getDisplayMetrics().density;
    }

    public void setDelegate(BGARefreshLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    public void setRefreshViewHolder(BGARefreshViewHolder holder) {
        if (refreshViewHolder != null) removeView(refreshViewHolder.getRefreshHeaderView());
        refreshViewHolder = holder;
        if (holder != null) {
            View header = holder.getRefreshHeaderView();
            // A view that has a parent cannot be added again, so the header is first detached from
            // wherever it sits.
            if (header.getParent() instanceof ViewGroup) ((ViewGroup) header.getParent()).removeView(header);
            addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public BGARefreshViewHolder getRefreshViewHolder() {
        return refreshViewHolder;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void beginRefreshing() {
        if (refreshing) return;
        refreshing = true;
        // The header changes before the delegate runs, so a delegate that calls endRefreshing at
        // once leaves the header hidden.
        if (refreshViewHolder != null) refreshViewHolder.showRefreshing();
        if (delegate != null) delegate.onBGARefreshLayoutBeginRefreshing(this);
    }

    public void endRefreshing() {
        refreshing = false;
        if (refreshViewHolder != null) refreshViewHolder.hide();
    }

    public void endLoadingMore() {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (refreshViewHolder == null || refreshing) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A pull can only start when the content cannot scroll up any further; otherwise -1
            // lets the content scroll as usual.
            downY = contentAtTop() ? ev.getY() : -1;
            return false;
        }
        // Takes over the gesture once the finger has moved more than 8 px down, e.g. down at 100
        // and a move at 109; later events then go to onTouchEvent.
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && downY >= 0 && ev.getY() - downY > 8;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshViewHolder == null || refreshing || downY < 0) return super.onTouchEvent(ev);
        // Negative when the finger has gone back above its start, which still shows the pull text.
        float pulled = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                refreshViewHolder.showPulling(pulled >= threshold);
                return true;
            case MotionEvent.ACTION_UP:
                downY = -1;
                // downY is reset first so the next gesture must begin a new pull; with a threshold
                // of 192, a release at 200 px refreshes and one at 150 px just hides the header.
                if (pulled >= threshold) beginRefreshing();
                else refreshViewHolder.hide();
                return true;
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                refreshViewHolder.hide();
                return true;
            default:
                // Other actions are consumed too, so the rest of the pull gesture stays with this
                // layout.
                return true;
        }
    }

    /** True when the first content child (the one after the header) can't scroll further up. */
    private boolean contentAtTop() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (refreshViewHolder != null && child == refreshViewHolder.getRefreshHeaderView()) continue;
            return !canScrollUp(child);
        }
        // With no content child, the layout counts as being at its top.
        return true;
    }

    /**
     * Checks the view and, recursively, every visible descendant, so a plain container wrapping a
     * scrolled list still counts as able to scroll up.
     */
    private static boolean canScrollUp(View view) {
        if (view.canScrollVertically(-1)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE && canScrollUp(child)) return true;
            }
        }
        return false;
    }
}
