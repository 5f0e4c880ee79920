/*
 * Opens SimBrowserFragment with a url built from the "#/main/mall" route, from whichever fragment
 * is current in the current activity.
 */
package com.oe.platform.android.styles.sim.device;

import android.os.Bundle;
import android.view.View;

import com.oe.platform.android.App;
import com.oe.platform.android.activity.MainActivity;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.constant.MallUrlBuilder;
import com.oe.platform.android.styles.sim.SimBrowserFragment;

final class MallClickListener implements View.OnClickListener {

    /**
     * Holds no state, so one instance is shared by every empty row.
     */
    public static final MallClickListener INSTANCE = new MallClickListener();

    @Override
    public final void onClick(View it) {
        BaseFragment fragment;
        MainActivity activity = App.currentActivity;

        // Does nothing when there is no current activity or no current fragment.
        if (activity != null) {

            if ((fragment = activity.getCurrentFragment()) != null) {
                Bundle bundle = new Bundle();
                bundle.putString("url", MallUrlBuilder.mallUrl("#/main/mall"));
                fragment.openFragmentWith(SimBrowserFragment.class, bundle);
            }
        }
    }
}
