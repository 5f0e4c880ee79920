/*
 * Binds scene configs as icon-and-name tiles. The icon is loaded through the global image loader.
 * The name and icon get the shared target click handling from AdapterHelper, while a tap anywhere
 * else on the row runs the scene through SceneClickListener.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oe.platform.android.constant.Global;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.frame.network.NetworkConfig;

import me.drakeet.multitype.ItemViewBinder;

public final class SceneTileBinder extends ItemViewBinder<NetworkConfig.NetworkStatusConfig, IconTextViewHolder> {
    @Override
    protected long getItemId(NetworkConfig.NetworkStatusConfig networkStatusConfig) {
        // The config's own hashKey serves as the stable item id.
        return networkStatusConfig.hashKey();
    }

    @Override
    protected IconTextViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View inflate = layoutInflater.inflate(R.layout.item_scene_home, viewGroup, false);
        return new IconTextViewHolder(inflate);
    }

    @Override
    protected void onBindViewHolder(IconTextViewHolder iconTextViewHolder, NetworkConfig.NetworkStatusConfig sceneConfig) {
        Global.imageLoader.loadSceneIcon(sceneConfig, iconTextViewHolder.getIcon());
        iconTextViewHolder.getName().setText(sceneConfig.name);
        // The scene is wrapped in a Target so the shared helper can treat it like any other
        // target.
        AdapterHelper.setClickListeners(iconTextViewHolder, iconTextViewHolder.getName(), iconTextViewHolder.getIcon(), new Target(sceneConfig));
        // This row listener is set after the helper, so the name and icon keep the helper's
        // listeners while the rest of the row executes the scene.
        iconTextViewHolder.itemView.setOnClickListener(new SceneClickListener(sceneConfig));
    }
}
