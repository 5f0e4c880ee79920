/*
 * Binds plain String items to a header row in a multitype list, showing the string as the row
 * title.
 */
package com.oe.platform.android.styles.sim;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oe.platform.android.white.neutral.R;

import me.drakeet.multitype.ItemViewBinder;

public final class HeaderViewBinder extends ItemViewBinder<String, TitleViewHolder> {
    @Override
    protected long getItemId(String item) {
        // The id is the string's hashCode, so equal header texts share one id and different texts
        // can still collide.
        return item.hashCode();
    }

    @Override
    protected TitleViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_timer_header, parent, false);
        return new TitleViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(TitleViewHolder holder, String item) {
        holder.getTitleView().setText(item);
    }
}
