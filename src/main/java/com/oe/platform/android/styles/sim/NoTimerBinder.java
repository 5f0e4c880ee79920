/*
 * Binds an AtomicInteger item to a fixed no-timer placeholder row. The row is inflated from its
 * layout and never changes with the item, so binding only runs the null checks.
 */
package com.oe.platform.android.styles.sim;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oe.platform.android.white.neutral.R;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.internal.Intrinsics;

import me.drakeet.multitype.ItemViewBinder;

public final class NoTimerBinder extends ItemViewBinder<AtomicInteger, NoTimerHolder> {
    @Override
    protected long getItemId(AtomicInteger item) {
        Intrinsics.checkParameterIsNotNull(item, "item");
        // AtomicInteger does not override hashCode, so the id follows the instance and not the
        // counter's value. Two separate counters holding the same number get different ids.
        return item.hashCode();
    }

    @Override
    protected NoTimerHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        View view = inflater.inflate(R.layout.item_no_timer, parent, false);
        Intrinsics.checkExpressionValueIsNotNull(view, "inflater.inflate(R.layou…_no_timer, parent, false)");
        return new NoTimerHolder(view);
    }

    @Override
    protected void onBindViewHolder(NoTimerHolder holder, AtomicInteger item) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        Intrinsics.checkParameterIsNotNull(item, "item");
    }
}
