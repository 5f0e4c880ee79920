/*
 * Binds a data-source name to a single-TextView row by formatting it into the data_source string
 * resource.
 */
package com.oe.platform.android.styles.sim.device;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;

import me.drakeet.multitype.ItemViewBinder;

public final class DataSourceAdapter extends ItemViewBinder<String, DataSourceHolder> {
    @Override
    protected long getItemId(String item) {
        // Ids come from the string's hash, so equal names share an id.
        return item.hashCode();
    }

    @Override
    protected DataSourceHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_env_data_source, parent, false);
        return new DataSourceHolder(view);
    }

    @Override
    protected void onBindViewHolder(final DataSourceHolder holder, String item) {
        // The name fills the resource's one format argument.
        holder.getText().setText(UiUtils.formatString(R.string.data_source, new Object[]{item}));
    }
}
