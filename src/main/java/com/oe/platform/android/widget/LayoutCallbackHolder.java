/*
 * Holds the callback that fills a fragment's content layout (TitleBarFragment.refreshContent takes
 * an OnLayoutListener); reset drops it when the fragment's view is destroyed, so nothing fills a
 * layout that is gone.
 */
package com.oe.platform.android.widget;

import android.widget.LinearLayout;

public class LayoutCallbackHolder {

    public interface OnLayoutListener {
        void onLayout(LinearLayout layout);
    }

    private OnLayoutListener listener;

    public void reset() {
        listener = null;
    }
}
