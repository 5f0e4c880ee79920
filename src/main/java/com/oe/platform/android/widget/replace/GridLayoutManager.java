/*
 * The grid layout manager the app's grids use: RecyclerView's own GridLayoutManager.
 */
package com.oe.platform.android.widget.replace;

import android.content.Context;

public class GridLayoutManager extends androidx.recyclerview.widget.GridLayoutManager {

    public GridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
