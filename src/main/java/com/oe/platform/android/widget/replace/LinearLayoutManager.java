/*
 * The list layout manager the app's lists use: RecyclerView's own LinearLayoutManager.
 */
package com.oe.platform.android.widget.replace;

import android.content.Context;

public class LinearLayoutManager extends androidx.recyclerview.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context) {
        super(context);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
