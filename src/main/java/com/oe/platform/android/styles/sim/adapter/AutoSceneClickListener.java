/*
 * Handles a tap on a scene row: it animates the view, tags the row with the scene, then asks the
 * AutoSceneManager singleton to execute that scene with a null second argument.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.View;

import com.oe.platform.android.util.UiUtils;
import com.ws.up.frame.scene.AutoSceneManager;
import com.ws.up.frame.scene.AutoSceneManager.AutoScene;

final class AutoSceneClickListener implements View.OnClickListener {

    final IconTextViewHolder holder;
    final AutoScene scene;

    AutoSceneClickListener(IconTextViewHolder holder, AutoScene scene) {
        this.holder = holder;
        this.scene = scene;
    }

    @Override
    public final void onClick(View view) {
        UiUtils.zoomView(view);

        View itemView = this.holder.itemView;
        itemView.setTag(this.scene);
        AutoSceneManager.INSTANCE.execute(this.scene, null);
    }

}
