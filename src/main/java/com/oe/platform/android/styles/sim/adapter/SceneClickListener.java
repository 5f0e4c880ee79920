/*
 * Runs a scene when its row is tapped. It plays the zoom feedback on the tapped view, then posts
 * the execution to the main thread. There it looks up the scene controller by sceneID in the
 * current network.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.View;

import com.oe.platform.android.util.UiUtils;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.scene.SceneController;

final class SceneClickListener implements View.OnClickListener {
    /**
     * Only sceneID is read when the scene runs.
     */
    final NetworkConfig.NetworkStatusConfig scene;

    SceneClickListener(NetworkConfig.NetworkStatusConfig sceneConfig) {
        this.scene = sceneConfig;
    }

    @Override
    public final void onClick(View view) {
        UiUtils.zoomView(view);
        // Nothing happens if there is no current network or it has no controller for this sceneID.
        // The scene is executed with a null argument.
        UiUtils.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                GlobalNetwork network = CoreData.getInstance().getCurrentNetwork();
                if (network != null) {
                    SceneController sceneOf = network.getSceneOf(scene.sceneID);
                    if (sceneOf != null) {
                        sceneOf.execute(null);
                    }
                }
            }
        });
    }
}
