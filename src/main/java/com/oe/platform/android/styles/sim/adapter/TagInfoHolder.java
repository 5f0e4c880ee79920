/*
 * Holds the views of one sensor-tag row so that TagInfoItemBinder can fill them in without
 * repeated lookups. The constructor resolves every view once by id, and getLayoutRes supplies the
 * layout that the binder inflates. The ids here must therefore exist in that layout.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.white.neutral.R;

public class TagInfoHolder extends RecyclerView.ViewHolder {

    public View line;
    public LinearLayout unitLayout;
    public TextView unitToken;
    public TextView unitName;
    public TextView value;
    public ImageView icon;
    public TextView label;

    public TagInfoHolder(View view) {
        super(view);
        // The icon id is resolved through a different R class from the other views, so the layout
        // has to define an id that matches that R class.
        icon = view.findViewById(R.id.icon);
        label = view.findViewById(com.oe.platform.android.white.neutral.R.id.label);
        value = view.findViewById(com.oe.platform.android.white.neutral.R.id.value);
        unitToken = view.findViewById(com.oe.platform.android.white.neutral.R.id.unit_token);
        unitName = view.findViewById(com.oe.platform.android.white.neutral.R.id.unit_name);
        LinearLayout llValue = view.findViewById(com.oe.platform.android.white.neutral.R.id.llValue);
        unitLayout = view.findViewById(com.oe.platform.android.white.neutral.R.id.llUnit);
        TextView level = view.findViewById(com.oe.platform.android.white.neutral.R.id.tvLevel);
        line = view.findViewById(com.oe.platform.android.white.neutral.R.id.line);
    }

    /**
     * TagInfoItemBinder inflates this layout before it builds the holder, which keeps the holder's
     * ids and the layout in step.
     */
    public static int getLayoutRes() {
        return com.oe.platform.android.white.neutral.R.layout.item_tag_info_white;
    }
}
