/*
 * The RecyclerView the app's screens name; its Adapter and ViewHolder are RecyclerView's own.
 */
package com.oe.platform.android.widget.replace;

import android.content.Context;
import android.util.AttributeSet;

public class RecyclerView extends androidx.recyclerview.widget.RecyclerView {

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
