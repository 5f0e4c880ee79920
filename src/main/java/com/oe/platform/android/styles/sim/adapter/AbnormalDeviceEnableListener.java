/*
 * Click handler for a row's on button. It animates the tapped view, sends an on action to the
 * device addressed by the config's shortId, and then pushes a Target built from the config into
 * the recent-targets list with a null second argument.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.View;

import com.oe.platform.android.common.RecentTargets;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.UiUtils;
import com.ws.up.frame.actions.OnOffContext;
import com.ws.up.frame.network.NetworkConfig;

final class AbnormalDeviceEnableListener implements View.OnClickListener {

    final NetworkConfig.DeviceBaseConfig config;

    AbnormalDeviceEnableListener(NetworkConfig.DeviceBaseConfig config) {
        this.config = config;
    }

    @Override
    public final void onClick(View view) {
        UiUtils.zoomView(view);
        SdkUtil.sendAction(this.config.shortId, new OnOffContext(true));
        RecentTargets.pushRecent(new Target(config), null);
    }
}
