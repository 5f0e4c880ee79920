/*
 * Holder for the detailed device row. The base DeviceViewHolder handles the views that rows share,
 * and the constructor looks up the row's state and status texts, switch and extra containers, on,
 * off and execute buttons, and eight slot images by id. Each lookup returns null if the inflated
 * layout lacks that id, so the layout must come from the detailed device design.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oe.platform.android.white.neutral.R;

public class DetailedDeviceViewHolder extends DeviceViewHolder {

    public DetailedDeviceViewHolder(View view) {
        // The base holder runs first, so its own lookups are done before the detailed views are
        // resolved.
        super(view);
        TextView deviceState = view.findViewById(R.id.tv_device_state);
        TextView status = view.findViewById(R.id.tv_status);
        LinearLayout llStatus = view.findViewById(R.id.ll_status);
        LinearLayout llSwitch = view.findViewById(R.id.ll_switch);
        LinearLayout llExtra = view.findViewById(R.id.ll_extra);
        LinearLayout llSlot = view.findViewById(R.id.ll_slot);
        TextView onButton = view.findViewById(R.id.tv_on);
        TextView offButton = view.findViewById(R.id.tv_off);
        TextView execButton = view.findViewById(R.id.tv_execute);
        final ImageView slot1 = view.findViewById(R.id.iv_slot1);
        final ImageView slot2 = view.findViewById(R.id.iv_slot2);
        final ImageView slot3 = view.findViewById(R.id.iv_slot3);
        final ImageView slot4 = view.findViewById(R.id.iv_slot4);
        final ImageView slot5 = view.findViewById(R.id.iv_slot5);
        final ImageView slot6 = view.findViewById(R.id.iv_slot6);
        final ImageView slot7 = view.findViewById(R.id.iv_slot7);
        final ImageView slot8 = view.findViewById(R.id.iv_slot8);
    }
}
