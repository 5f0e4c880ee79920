/*
 * Binds module key strings to module rows. Each key is looked up in a map passed at construction,
 * and the row shows that module's name text and icon. The holder type comes from
 * ModuleSettingFragment, which supplies the name and icon views.
 */
package com.oe.platform.android.styles.sim;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.oe.platform.android.entity.CommonModule;
import com.oe.platform.android.white.neutral.R;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import me.drakeet.multitype.ItemViewBinder;

public final class CommonModuleBinder extends ItemViewBinder<String, ModuleSettingFragment.ModuleViewHolder> {

    /**
     * Kept by reference, so changes the caller later makes to the map show up on the next bind.
     */
    private final HashMap<String, CommonModule> commonModules;

    public CommonModuleBinder(HashMap<String, CommonModule> map) {
        Intrinsics.checkParameterIsNotNull(map, "map");
        this.commonModules = map;
    }

    @Override
    protected long getItemId(String item) {
        Intrinsics.checkParameterIsNotNull(item, "item");
        // Equal keys always share an id. Different keys collide only if their string hashes match.
        return item.hashCode();
    }

    @Override
    protected ModuleSettingFragment.ModuleViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        return new ModuleSettingFragment.ModuleViewHolder(inflater.inflate(R.layout.item_common_module, parent, false));
    }

    @Override
    protected void onBindViewHolder(ModuleSettingFragment.ModuleViewHolder holder, String key) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        Intrinsics.checkParameterIsNotNull(key, "key");
        CommonModule commonModule = this.commonModules.get(key);
        // A key with no entry leaves the holder's views untouched, so a recycled row keeps
        // whatever it last showed.
        if (commonModule != null) {
            Intrinsics.checkExpressionValueIsNotNull(commonModule, "map[key]?:return");
            holder.name.setText(commonModule.getTextRes());
            holder.icon.setImageResource(commonModule.getIconRes());
        }
    }
}
