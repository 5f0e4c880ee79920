/*
 * Click handler for a device row. It records the device as a recent target and packs its short id,
 * unique id, name and resolved type into a Bundle with isGroup false. It then opens
 * DeviceControlFragment from the current activity's current fragment, handing the config over
 * through Global.setPendingValue first.
 */
package com.oe.platform.android.styles.sim.device;

import android.os.Bundle;
import android.view.View;

import com.oe.platform.android.App;
import com.oe.platform.android.activity.MainActivity;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.common.RecentTargets;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.styles.sim.DeviceControlFragment;
import com.ws.up.frame.network.NetworkConfig.DeviceBaseConfig;

final class ItemClickListener implements View.OnClickListener {

    final DeviceBaseConfig config;

    ItemClickListener(DeviceBaseConfig config) {
        this.config = config;
    }

    @Override
    public final void onClick(View it) {
        // The recent entry is pushed even when no page can be opened.
        RecentTargets.pushRecent(new Target(this.config), null);

        Bundle bundle = new Bundle();
        bundle.putInt("shortId", this.config.shortId);
        bundle.putString("uniId", this.config.devId.toString());
        bundle.putBoolean("isGroup", false);
        bundle.putString("name", this.config.deviceName);
        bundle.putInt("type", this.config.getResolvedType());
        MainActivity activity = App.currentActivity;


        // With no current activity or fragment, the click only updates the recents.
        if (activity != null) {
            BaseFragment fragment;
            if ((fragment = activity.getCurrentFragment()) != null) {
                // Set only on the path where the control page is actually opened.
                Global.setPendingValue(this.config);
                fragment.openFragmentWith(DeviceControlFragment.class, bundle);
            }
        }

    }
}
