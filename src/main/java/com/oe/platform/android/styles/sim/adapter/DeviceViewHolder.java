/*
 * Caches the icon, name, stick-top and test-mark views of a device row, found once by id in the
 * constructor. The fields are public and not final, so binders read them directly, and an id
 * missing from the inflated layout leaves that field null.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.white.neutral.R;

public class DeviceViewHolder extends RecyclerView.ViewHolder {
    public ImageView icon;
    public TextView deviceName;
    public ImageView stickTop;
    public ImageView testMark;

    public DeviceViewHolder(View itemView) {
        super(itemView);

        icon = (ImageView) itemView.findViewById(R.id.iv_icon);
        deviceName = (TextView) itemView.findViewById(R.id.tv_device_name);
        stickTop = (ImageView) itemView.findViewById(R.id.iv_stick_top);
        testMark = (ImageView) itemView.findViewById(R.id.iv_test_mark);
    }
}
