/*
 * Lists the current network's groups as targets and fills the shared empty-state layout with group
 * wording and actions. loadTargets wraps every node from getAllNodes in a Target and returns an
 * empty list when there is no network. onContentViewCreated looks up its views through
 * setTitleBarColor, which finds a view by id and keeps it in viewCache. refreshTintViews clears
 * that cache, and onDestroyView calls it, so lookups after a new view is created don't return
 * views from the old one.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oe.platform.android.ViewIds;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;

import java.util.ArrayList;
import java.util.HashMap;

public final class GroupListFragment extends SimTargetsFragment {

    public void clearFindViewByIdCache() {
        // The cache is null when no lookup has happened yet.
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @Override
    public Target.Type getTargetType() {
        return Target.Type.TYPE_GROUP;
    }

    @Override
    public ArrayList<Target> loadTargets() {
        ArrayList<Target> targets = new ArrayList<Target>();
        // The network is fetched lazily and kept in the inherited field for later calls.
        if (this.network == null) {
            this.network = getCurrentNetwork();
        }
        GlobalNetwork globalNetwork = this.network;
        if (globalNetwork != null) {
            Iterable<NetworkConfig.ContentTrans> nodes = globalNetwork.getAllNodes();
            if (nodes != null) {
                for (NetworkConfig.ContentTrans node : nodes) {
                    targets.add(new Target(node));
                }
            }
        }
        return targets;
    }

    @Override
    public void onContentViewCreated(View contentView, Bundle savedInstance) {
        // Base setup runs first; every lookup below goes through getView() and returns null if no
        // root view is set.
        super.onContentViewCreated(contentView, savedInstance);
        ((TintImageView) findCachedViewById(ViewIds.ivAdd)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Both the add icon and the add text open SimEditGroup for a new group.
                SdkUtil.openEditForNewDevice(GroupListFragment.this, SimEditGroup.class);
            }
        });
        ((TextView) findCachedViewById(ViewIds.tvAdd)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SdkUtil.openEditForNewDevice(GroupListFragment.this, SimEditGroup.class);
            }
        });
        ((ImageView) findCachedViewById(ViewIds.ivNone)).setImageResource(R.drawable.no_group);
        ((TextView) findCachedViewById(ViewIds.tvAddTitle)).setText(getString(R.string.no_group));
        ((TextView) findCachedViewById(ViewIds.tvAdd)).setText(getString(R.string.create_group));
        ((TextView) findCachedViewById(ViewIds.tvAddDes)).setText(getString(R.string.group_benefit));
        ((TextView) findCachedViewById(ViewIds.tvIf)).setText(R.string.if_not_know_group_features);
        ((TextView) findCachedViewById(ViewIds.tvTitle)).setText(R.string.groups);
        ((LinearLayout) findCachedViewById(ViewIds.llView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Passing "url" makes SimBrowserFragment show that page instead of building the
                // mall address.
                Bundle bundle = new Bundle();
                bundle.putString("url", "https://v.qq.com/x/page/k0511u0n9ws.html");
                GroupListFragment.this.openFragmentWith(SimBrowserFragment.class, bundle);
            }
        });
    }

    /**
     * Maps each view id, boxed as an Integer, to the view found for it.
     */
    private HashMap viewCache;

    // Looks up a view by id, caching the result
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        View root = getView();
        if (root == null) {
            return null;
        }
        View found = root.findViewById(id);
        this.viewCache.put(Integer.valueOf(id), found);
        return found;
    }

    @Override
    public void onDestroyView() {
        // Runs after the base teardown so the next view's lookups start from an empty cache.
        super.onDestroyView();
        clearFindViewByIdCache();
    }
}
