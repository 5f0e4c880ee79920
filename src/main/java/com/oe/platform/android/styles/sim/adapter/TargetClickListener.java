/*
 * Click handler for one device config. On click it records the device as a recent target, packs
 * its identity into a Bundle and opens the page PageRouter picks for it. The page opens from the
 * current fragment of App.currentActivity. If there is no page, no activity or no current
 * fragment, navigation is silently skipped, but the recent entry has already been pushed by then.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.os.Bundle;
import android.view.View;

import com.oe.platform.android.App;
import com.oe.platform.android.activity.MainActivity;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.common.RecentTargets;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.router.PageRouter;
import com.oe.platform.android.styles.sim.SceneDetailFragment;
import com.oe.platform.android.styles.sim.SingleRoomFragment;
import com.ws.up.frame.network.NetworkConfig;

final class TargetClickListener implements View.OnClickListener {

    TargetClickListener(NetworkConfig.DeviceBaseConfig config) {
        this.config = config;
    }

    final NetworkConfig.DeviceBaseConfig config;

    @Override
    public final void onClick(View view) {
        // A new Target is built from the config on every click. Both RecentTargets and the bundle
        // fields come from it.
        Target target = new Target(config);
        RecentTargets.pushRecent(target, null);

        Bundle bundle = new Bundle();
        bundle.putInt("shortId", target.shortId());
        bundle.putString("uniId", target.uniId().toString());
        bundle.putBoolean("isGroup", target.isGroup());
        bundle.putString("name", target.name());
        bundle.putInt("type", target.rawType());
        Class pageClass = PageRouter.pageForTarget(target);
        // A tag target with no routed page falls back to SingleRoomFragment; any other unrouted
        // target stops here.
        if (pageClass == null && target.isTag()) {
            pageClass = SingleRoomFragment.class;
        }
        if (pageClass == null) {
            return;
        }
        MainActivity activity = App.currentActivity;
        if (activity == null) {
            return;
        }
        BaseFragment currentFragment = activity.getCurrentFragment();
        if (currentFragment == null) {
            return;
        }


        // The subject is stored in Global just before the fragment opens. Scenes also store it
        // under SceneDetailFragment's subject key. Both writes must come before openFragmentWith.
        Global.setPendingValue(target.getSubject());
        if (target.isScene()) {
            Global.putExtra(SceneDetailFragment.Companion.getSceneRequest(), target.getSubject());
        }
        currentFragment.openFragmentWith(pageClass, bundle);
    }
}
