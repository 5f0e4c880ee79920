/*
 * Lets a multitype list accept Target items without drawing them: holder creation returns an empty holder,
 * and binding leaves the holder untouched whatever view holder type VH the caller picks.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.entity.Target;

import me.drakeet.multitype.ItemViewBinder;

/**
 * 空目标 Adapter
 *
 */
public class EmptyTargetBinder<VH extends RecyclerView.ViewHolder> extends ItemViewBinder<Target, VH>{
    @Override
    @SuppressWarnings("unchecked")
    public VH onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View view = new View(viewGroup.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        return (VH) new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(VH VH, Target target) {

    }
}
