/*
 * Binds each AutoScene value into an icon-and-title row and runs that scene when the row is
 * tapped.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oe.platform.android.white.neutral.R;
import com.ws.up.frame.scene.AutoSceneManager.AutoScene;

import kotlin.collections.ArraysKt;

import me.drakeet.multitype.ItemViewBinder;

/**
 * 首页场景 Adapter
 *
 */
public final class SceneAdapter extends ItemViewBinder<AutoScene, IconTextViewHolder> {

    /**
     * Taken once from values(), so positions here equal ordinals; titleResIds and iconResIds are
     * parallel to this order and must hold at least one entry per scene, or binding that scene
     * throws.
     */
    private final AutoScene[] scenes = AutoScene.values();

    // 标题
    private int[] titleResIds = new int[]
            {R.string.default_scene, R.string.come_home, R.string.go_out, R.string.sleep, R.string.get_up, R.string.night_up,
                    R.string.dinner, R.string.bath, R.string.party, R.string.video, R.string.date, R.string.read, R.string.work,
                    R.string.thinking};
    // 图标
    private int[] iconResIds = new int[]
            {R.drawable.scene_icon_house, R.drawable.scene_icon_back, R.drawable.scene_icon_leave,
                    R.drawable.sleep, R.drawable.scene_icon_up, R.drawable.scene_icon_sleep,
                    R.drawable.scene_icon_eat, R.drawable.scene_icon_shower,
                    R.drawable.party, R.drawable.scene_icon_film,
                    R.drawable.love, R.drawable.scene_icon_read,
                    R.drawable.scene_icon_computer, R.drawable.thinking};

    @Override
    protected long getItemId(AutoScene item) {
        // Example: a scene with hash h and ordinal 3 gets id h * 31 + 3.
        return (((long) item.hashCode()) * 31) + ((long) item.ordinal());
    }

    @Override
    protected IconTextViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.item_scene_home, parent, false);
        return new IconTextViewHolder(itemView);
    }

    @Override
    protected void onBindViewHolder(IconTextViewHolder holder, AutoScene scene) {
        // Always finds the scene, since scenes holds every enum value, so the index is never -1.
        int index = ArraysKt.indexOf(this.scenes, scene);
        holder.getIcon().setImageResource(iconResIds[index]);
        holder.getName().setText(titleResIds[index]);

        holder.itemView.setOnClickListener(new AutoSceneClickListener(holder, scene));
    }

}
