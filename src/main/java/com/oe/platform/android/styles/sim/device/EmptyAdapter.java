/*
 * Binds an AtomicInteger placeholder item to the empty-list row, whose buy container opens the
 * mall page through the shared MallClickListener.
 */
package com.oe.platform.android.styles.sim.device;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oe.platform.android.white.neutral.R;

import java.util.concurrent.atomic.AtomicInteger;

import me.drakeet.multitype.ItemViewBinder;

public final class EmptyAdapter extends ItemViewBinder<AtomicInteger, BuyViewHolder> {
    @Override
    protected long getItemId(AtomicInteger item) {
        // AtomicInteger does not override hashCode, so the id follows the instance, not its value.
        return item.hashCode();
    }

    @Override
    protected BuyViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_device_empty, parent, false);
        return new BuyViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(BuyViewHolder holder, AtomicInteger item) {
        // One stateless singleton listener serves every bound row.
        holder.getBuyContainer().setOnClickListener(MallClickListener.INSTANCE);
    }
}
