/*
 * Even gaps in a grid of spanCount columns: every cell gets the same share of the spacing (in dp)
 * on its left and right, the grid edges included, and the first row a gap on top as every row has
 * one below. With no arguments: 4 dp and one column.
 */
package com.oe.platform.android.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacingDp;
    private final int spanCount;

    public GridSpacingDecoration() {
        this(4, 1);
    }

    public GridSpacingDecoration(int spacingDp, int spanCount) {
        this.spacingDp = spacingDp;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int spacing = Math.round(spacingDp * view.getResources().getDisplayMetrics().density);
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;
        outRect.top = position < spanCount ? spacing : 0;
        outRect.bottom = spacing;
    }
}
