/*
 * Binds plain strings to a single-TextView row. Each string becomes the row's text; the row is
 * inflated from the scene action category layout and held by a TextHolder. The null checks throw
 * before any work when an argument is null.
 */
package com.oe.platform.android.styles.sim;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oe.platform.android.white.neutral.R;

import kotlin.jvm.internal.Intrinsics;

import me.drakeet.multitype.ItemViewBinder;

public final class SceneActionCategoryBinder extends ItemViewBinder<String, TextHolder> {
    @Override
    protected long getItemId(String item) {
        Intrinsics.checkParameterIsNotNull(item, "item");
        // Adds this binder's hashCode to the string's hash in long arithmetic, so the sum of two
        // ints cannot overflow. Equal strings bound by this same binder always get equal ids.
        return (long) hashCode() + item.hashCode();
    }

    @Override
    protected TextHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        View view = inflater.inflate(R.layout.item_scene_action_category, parent, false);
        Intrinsics.checkExpressionValueIsNotNull(view, "inflater.inflate(R.layou…_category, parent, false)");
        return new TextHolder(view);
    }

    @Override
    protected void onBindViewHolder(TextHolder holder, String item) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        Intrinsics.checkParameterIsNotNull(item, "item");
        holder.getTextView().setText(item);
    }
}
