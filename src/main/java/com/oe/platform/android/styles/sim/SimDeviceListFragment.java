/*
 * Device page of the target list. It lists every device config of the current network as a target
 * and wires the empty-state controls. Views are looked up by id through a lazily built cache that
 * is cleared when the view is destroyed, so lookups after a new view is created hit the new
 * hierarchy. The add icon and the add text both open the add-device guide, and the guide view
 * opens the browser page with a guide address.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oe.platform.android.ViewIds;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.TintImageView;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class SimDeviceListFragment extends SimTargetsFragment {
    /**
     * Maps an Integer view id to the View found for it. Created on the first lookup.
     */
    private HashMap viewCache;

    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    @Override
    public Target.Type getTargetType() {
        return Target.Type.TYPE_DEVICE;
    }

    @Override
    public ArrayList<Target> loadTargets() {
        ArrayList<Target> targets = new ArrayList<>();
        // The network is resolved only once; later loads reuse the stored one even if the current
        // network changes.
        if (this.network == null) {
            this.network = getCurrentNetwork();
        }
        GlobalNetwork globalNetwork = this.network;
        if (globalNetwork != null) {
            Iterable allConfigs = globalNetwork.getAllConfigs();
            // A network without configs, or no network at all, yields an empty list rather than
            // null. Every element is cast to DeviceBaseConfig.
            if (allConfigs != null) {
                for (NetworkConfig.DeviceBaseConfig deviceBaseConfig : (Iterable<NetworkConfig.DeviceBaseConfig>) allConfigs) {
                    Intrinsics.checkExpressionValueIsNotNull(deviceBaseConfig, "it");
                    targets.add(new Target(deviceBaseConfig));
                }
            }
        }
        return targets;
    }

    @Override
    public void onContentViewCreated(View view, Bundle bundle) {
        super.onContentViewCreated(view, bundle);
        ((TintImageView) findCachedView(ViewIds.ivAdd)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                UiUtils.showAddGuideDialog(SimDeviceListFragment.this);
            }
        });
        ((TextView) findCachedView(ViewIds.tvAdd)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                UiUtils.showAddGuideDialog(SimDeviceListFragment.this);
            }
        });
        ((LinearLayout) findCachedView(ViewIds.llView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("url", "https://video.example/guide.html");
                SimDeviceListFragment.this.openFragmentWith(SimBrowserFragment.class, args);
            }
        });
    }

    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        // A cached null counts as a miss, so an id that was not found is looked up again on each
        // call. With no view at all, this returns null without caching anything.
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            View root = getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the cache after the base teardown, so views from the destroyed hierarchy are
        // never returned.
        clearViewCache();
    }
}
