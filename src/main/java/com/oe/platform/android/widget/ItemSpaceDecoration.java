/*
 * RecyclerView decoration that gives each item an 8 dp gap on its left, right and bottom, and adds
 * the same gap on top only for the item at layout position 0. This way the first item has a gap
 * above it and neighbouring items are separated by a single gap.
 */
package com.oe.platform.android.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.util.UiUtils;

public class ItemSpaceDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int space = UiUtils.dpToPx(8.0F);


        int itemPosition = parent.getChildLayoutPosition(view);
        if (itemPosition == 0){/*判断是否是第一项*/
            outRect.top = space;
        }
        outRect.bottom = space;
        outRect.left = space;
        outRect.right = space;
    }
}
