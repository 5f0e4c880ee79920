/*
 * Reacts to item movement on a RecyclerView as a callback of the type SwipeTouchHelper accepts,
 * forwarding moves and swipes to an OnItemActionListener. Allowed drag directions depend on the
 * layout manager, and while actionState is 1 the item slides with dX and fades. The first time an
 * item leaves actionState 0, its background is captured once for this instance. Each released item
 * then gets full alpha and that background back before the optional OnDragFinishListener runs.
 */
package com.peldebex.widget.recycler;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ItemSwipeCallback extends ItemTouchHelper.Callback {

    /**
     * Receives every swipe and move; it is not null-checked, so a null listener throws on the
     * first one.
     */
    private OnItemActionListener swipeListener;

    /**
     * Captured original background Drawable; once set, every released item gets it.
     */
    private Drawable background = null;
    // Color.WHITE (-1) 表示还没有记录背景色
    private int backgroundColor = Color.WHITE;

    private OnDragFinishListener dragFinishListener;

    public ItemSwipeCallback(OnItemActionListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    /**
     * 设置拖拽结束后的回调 {@link OnDragFinishListener#onDragFinished()}
     */
    public ItemSwipeCallback setOnDragFinishListener(OnDragFinishListener l) {
        dragFinishListener = l;
        return this;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The direction is ignored; only the holder's current adapter position is reported.
        int oldPosition = viewHolder.getAdapterPosition();
        swipeListener.onItemSwiped(oldPosition);
    }

    @Override
    public void onChildDraw(Canvas c
            , RecyclerView recyclerView
            , RecyclerView.ViewHolder viewHolder
            , float dX
            , float dY
            , int actionState
            , boolean isCurrentlyActive) {

        // 1: 滑动状态
        if (actionState == 1) {
            // Fades linearly with horizontal distance: on a 400px wide item, a dX of -100 gives
            // alpha 0.75, and a full width gives 0.
            float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            // Every other state is drawn by the superclass unchanged.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // 3: 上下拖拽；15: 上下左右拖拽
        int dragFlags = 3;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            // Only a GridLayoutManager raises the flags to 15; every other layout manager keeps 3.
            dragFlags = 15;
        }
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Undoes the fade applied while sliding, so the view does not stay translucent.
        viewHolder.itemView.setAlpha(1);
        if (background != null) {
            viewHolder.itemView.setBackgroundDrawable(background);
        }
        // Color.TRANSPARENT was stored when the item had no background, so such items get a
        // transparent background here.
        if (backgroundColor != Color.WHITE) {
            viewHolder.itemView.setBackgroundColor(backgroundColor);
        }
        if (dragFinishListener != null) {
            dragFinishListener.onDragFinished();
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        // Always returns true after notifying, whatever the listener did with the data.
        swipeListener.onItemMoved(from, to);
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // 0: 空闲状态；第一次进入非空闲状态时记录 item 原来的背景
        if (actionState != 0 && background == null && backgroundColor == Color.WHITE) {
            Drawable background = viewHolder.itemView.getBackground();
            if (background == null) {
                // TRANSPARENT differs from the WHITE sentinel, so a missing background still
                // counts as recorded and the capture above never repeats.
                backgroundColor = Color.TRANSPARENT;
            } else {
                this.background = background;
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    /**
     * 当一个item被拖拽结束后触发，用于和背景相关的任务，或者其他任务
     */
    public interface OnDragFinishListener {

        /**
         * 回调了这里说明拖拽已经结束，布局已经恢复，背景已经设置好了
         */
        void onDragFinished();

    }

    public interface OnItemActionListener {

        /**
         * 取决于使用这里的逻辑，是否产生了交换数据
         *
         * @param from 被拖动的view的原始位置
         * @param to   移动过程中被拖动的view的最终位置
         */
        void onItemMoved(int from, int to);

        /**
         * item 被滑动后回调
         *
         * @param position 被滑动的item的位置
         */
        void onItemSwiped(int position);

    }

}
