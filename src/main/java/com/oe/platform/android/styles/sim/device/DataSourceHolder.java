/*
 * Row holder whose root view is the TextView that shows a data-source line.
 */
package com.oe.platform.android.styles.sim.device;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

// 数据来源
public final class DataSourceHolder extends RecyclerView.ViewHolder {
    private final TextView text;

    public final TextView getText() {
        return this.text;
    }

    public DataSourceHolder(View itemView) {
        super(itemView);
        // The layout root must be a TextView, or this cast throws.
        this.text = (TextView) itemView;
    }
}
