/*
 * Target adapter whose rows use the common device layout, while all other behaviour comes from
 * BaseTargetAdapter.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.oe.platform.android.white.neutral.R;

public class DeviceAdapter extends BaseTargetAdapter<BaseTargetAdapter.TargetViewHolder> {
    public DeviceAdapter() {
    }

    /**
     * Both flags go straight to BaseTargetAdapter, which decides what they change.
     */
    public DeviceAdapter(boolean openDetailOnClick, boolean whiteBackground) {
        super(openDetailOnClick, whiteBackground);
    }

    @Override
    public TargetViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
        return new TargetViewHolder(inflater.inflate(R.layout.item_common_device, viewGroup, false));
    }
}
