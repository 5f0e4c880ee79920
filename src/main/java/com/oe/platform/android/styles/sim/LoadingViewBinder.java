/*
 * Binds an AtomicBoolean list item to a row inflated from item_timer_loading, letting a multitype
 * adapter show a loading row. The binder creates a LoadingViewHolder, and binding only checks for
 * null, so the flag's value never changes the row.
 */
package com.oe.platform.android.styles.sim;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oe.platform.android.white.neutral.R;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;

import me.drakeet.multitype.ItemViewBinder;

public final class LoadingViewBinder extends ItemViewBinder<AtomicBoolean, LoadingViewHolder> {

    @Override
    protected long getItemId(AtomicBoolean atomicBoolean) {
        Intrinsics.checkParameterIsNotNull(atomicBoolean, "item");
        // AtomicBoolean does not override hashCode, so the id follows the instance, not its true
        // or false value: the same object always keeps the same id.
        return atomicBoolean.hashCode();
    }

    @Override
    protected LoadingViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        Intrinsics.checkParameterIsNotNull(layoutInflater, "inflater");
        Intrinsics.checkParameterIsNotNull(viewGroup, "parent");
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View itemView = layoutInflater.inflate(R.layout.item_timer_loading, viewGroup, false);
        Intrinsics.checkExpressionValueIsNotNull(itemView, "inflater.inflate(R.layou\u2026r_loading, parent, false)");
        return new LoadingViewHolder(itemView);
    }

    @Override
    protected void onBindViewHolder(LoadingViewHolder loadingViewHolder, AtomicBoolean atomicBoolean) {
        Intrinsics.checkParameterIsNotNull(loadingViewHolder, "holder");
        Intrinsics.checkParameterIsNotNull(atomicBoolean, "item");
    }

}
