/*
 * Feeds each touch event the RecyclerView passes in to a detector built around GestureListener.
 * GestureListener finds the child under a single tap or long press and calls onItemClick or
 * onItemLongClick with that child's holder. Subclasses override those two methods. The
 * onInterceptTouchEvent override returns false after forwarding each event.
 */
package com.peldebex.widget.recycler;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 通过 addOnItemTouchListener 添加到RecyclerView上，<br/>
 * 重写{@link #onItemClick(RecyclerView.ViewHolder)}和{@link #onItemLongClick(RecyclerView.ViewHolder)}<br/>
 * 来处理条目的单击和长按事件。
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    /**
     * Kept for hit-testing inside GestureListener, so one listener serves only this RecyclerView.
     */
    private RecyclerView recyclerView;
    private GestureDetectorCompat gestureDetector;

    public RecyclerItemClickListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        gestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new GestureListener());
    }

    public void onItemClick(RecyclerView.ViewHolder viewHolder) {
    }

    public void onItemLongClick(RecyclerView.ViewHolder viewHolder) {
        throw null;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * 单击ItemView时调用这个。
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // findChildViewUnder returns null over empty space, so such taps reach no callback,
            // yet true is still returned.
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (view != null) {
                onItemClick(recyclerView.getChildViewHolder(view));
            }
            return true;
        }

        /**
         * 长按的回调
         */
        @Override
        public void onLongPress(MotionEvent e) {
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (view != null) {
                onItemLongClick(recyclerView.getChildViewHolder(view));
            }
        }
    }

}
