/*
 * Renders placeholder rows from the space_scene layout for items that are numbers. No data is
 * bound, and each row's id is derived from its int value.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.oe.platform.android.white.neutral.R;

import me.drakeet.multitype.ItemViewBinder;

/**
 * 占位用的Binder
 * @see me.drakeet.multitype.ItemViewBinder
 * @see SpaceViewHolder
 */
public final class SpaceBinder extends ItemViewBinder<Integer, SpaceViewHolder> {

    /**
     * @param item 这个Item
     * @return 以item的hashCode作为id
     */
    protected long itemIdOf(int item) {
        // Integer's hash is the int value itself, so item 7 gets id 7.
        return Integer.valueOf(item).hashCode();
    }

    @Override
    public long getItemId(Integer item) {
        return itemIdOf(item.intValue());
    }

    @Override
    protected SpaceViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new SpaceViewHolder(inflater.inflate(R.layout.space_scene, parent, false));
    }

    @Override
    public void onBindViewHolder(SpaceViewHolder holder, Integer item) {
        bind(holder, ((Number) item).intValue());
    }

    /**
     * Does nothing, so a placeholder row keeps its inflated look.
     */
    protected void bind(SpaceViewHolder h, int item) {
    }
}
