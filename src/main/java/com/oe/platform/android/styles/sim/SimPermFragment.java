/*
 * Lets the user pick which tags, groups and devices a join request grants under the
 * "network.user.permission.op" role, with one swipeable page per kind. The view reads the current
 * JoinRequest from MainActivity. It loads the network's three target lists inside the task passed
 * to runBackgroundTask and builds the pager on the UI thread. Each row's checkbox adds or
 * removes a permission on request.perms and refreshes the counts in the three tab headers. When
 * the view is destroyed, permTargets is stored back under the same role and MainActivity is asked
 * to show the request again.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.oe.platform.android.activity.MainActivity;
import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.entity.JoinRequest;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;
import com.oe.platform.android.widget.replace.LinearLayoutManager;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.PermissionTable;
import com.ws.up.frame.network.PermissionTargets;
import com.ws.utils.UnsignedConversions;

import java.util.List;

public class SimPermFragment extends TitleBarFragment {

    private LinearLayout titleLayout;
    private TintImageView backButton;
    private TextView netText;
    private RelativeLayout roomLayout;
    private TextView roomCountText;
    private View roomIndicator;
    private RelativeLayout groupLayout;
    private TextView groupCountText;
    private View groupIndicator;
    private RelativeLayout deviceLayout;
    private TextView deviceCountText;
    private View deviceIndicator;
    private ViewPager contentPager;

    private PermPagerAdapter pagerAdapter;
    /**
     * Set from MainActivity on every createContentView; onViewDestroyedHook writes into it, so it
     * must be non-null by then.
     */
    private JoinRequest request;
    /**
     * Source of the tab counts and of each row's checked state. createContentView replaces it with
     * the request's entry for the role, or with an empty PermissionTargets when the role has none.
     */
    private PermissionTargets permTargets;

    public SimPermFragment() {
        new PermissionTable();
        permTargets = new PermissionTargets();
    }

    /**
     * Shows each target set's size in parentheses, so two devices give "(2)". Called after the
     * role's targets are loaded and after every checkbox toggle; it reads permTargets rather than
     * request.perms.
     */
    private void updateCounts() {
        roomCountText.setText("(" + permTargets.tags.size() + ")");
        groupCountText.setText("(" + permTargets.groups.size() + ")");
        deviceCountText.setText("(" + permTargets.devices.size() + ")");
    }

    /**
     * Binds the pager to the three header tabs. Index i in layouts, indicators and the adapter's
     * pages means the same kind (0 tags, 1 groups, 2 devices), so the three orders must stay
     * aligned.
     */
    private void setupPager() {
        contentPager.setAdapter(pagerAdapter);
        final RelativeLayout[] layouts = new RelativeLayout[] {roomLayout, groupLayout, deviceLayout};
        final View[] indicators = new View[] {roomIndicator, groupIndicator, deviceIndicator};
        for (View indicator : indicators) {
            // Indicators take the current theme colour each time the pager is set up.
            indicator.setBackgroundColor(ThemeColors.getThemeMode());
        }
        // A tab click shows only that tab's indicator and moves the pager to it. Clicking the
        // device tab gives index 2, so page 2 is shown and the other two indicators are hidden.
        View.OnClickListener onClickListener = v -> {
            int index = 0;
            for (int i = 0; i < indicators.length; ++i) {
                if (layouts[i] == v) {
                    index = i;
                    indicators[i].setVisibility(View.VISIBLE);
                } else
                    indicators[i].setVisibility(View.GONE);
            }
            // The page is changed only when it differs, which stops a loop with onPageSelected,
            // since that listener clicks the tab again.
            if (contentPager.getCurrentItem() != index)
                contentPager.setCurrentItem(index);
        };
        for (RelativeLayout layout : layouts)
            layout.setOnClickListener(onClickListener);
        contentPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swipes reuse the tab click so the indicators follow the page. A swipe to page 1
                // clicks groupLayout, whose handler finds the pager already on page 1 and does not
                // set it again.
                layouts[position].callOnClick();
            }
        });
    }

    @Override
    protected ViewGroup createTitleBar() {
        // Relies on titleLayout having been found in createContentView; if it is still null, this
        // call throws.
        titleLayout.setTag(true);
        return titleLayout;
    }

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.frag_sim_pick_perm, parent, false);
        titleLayout = root.findViewById(R.id.ll_title);
        backButton = root.findViewById(R.id.iv_back);
        netText = root.findViewById(R.id.tv_net);
        roomLayout = root.findViewById(R.id.rl_room);
        roomCountText = root.findViewById(R.id.tv_room_count);
        roomIndicator = root.findViewById(R.id.v_room);
        groupLayout = root.findViewById(R.id.rl_group);
        groupCountText = root.findViewById(R.id.tv_group_count);
        groupIndicator = root.findViewById(R.id.v_group);
        deviceLayout = root.findViewById(R.id.rl_device);
        deviceCountText = root.findViewById(R.id.tv_device_count);
        deviceIndicator = root.findViewById(R.id.v_device);
        contentPager = root.findViewById(R.id.vp_content);
        backButton.setOnClickListener(v -> popBackStackSafely());
        // The activity must be a MainActivity that holds a current join request, or the cast and
        // the network lookups below fail.
        request = ((MainActivity)getActivity()).getCurrentJoinRequest();
        netText.setText(String.format(getString(R.string.sharing_net), request.network.getNetworkName()));
        // Only this role is edited here; other roles in permsByRole are left as they are.
        permTargets = request.perms.permsByRole.get("network.user.permission.op");
        if (permTargets == null)
            permTargets = new PermissionTargets();
        updateCounts();

        // The adapter is a fragment field, so when the view is recreated the loaded lists are
        // reused and only the pager wiring is redone.
        if (pagerAdapter == null) {
            // The three lists are read inside the task given to runBackgroundTask. The adapter
            // and pager are built only through runOnUiThread, because views may only be touched on
            // the UI thread.
            runBackgroundTask(() -> {
                List<NetworkConfig.NetworkAddressConfig> tags = request.network.getAllProfiles();
                List<NetworkConfig.ContentTrans> groups = request.network.getAllNodes();
                List<NetworkConfig.DeviceBaseConfig> devices = request.network.getAllConfigs();
                runOnUiThread(() -> {
                    pagerAdapter = new PermPagerAdapter(tags, groups, devices);
                    setupPager();
                });
            });
        } else {
            setupPager();
        }

        return root;
    }

    @Override
    public void onViewDestroyedHook() {
        // Stores the edited targets under the role before MainActivity shows the request again, so
        // the next screen sees the selection.
        request.perms.permsByRole.put("network.user.permission.op", permTargets);
        ((MainActivity)getActivity()).showCurrentJoinRequest();
        super.onViewDestroyedHook();
    }

    /**
     * Builds one RecyclerView per page from the three lists fixed at construction; the ViewPager
     * creates and removes these pages as needed.
     */
    private class PermPagerAdapter extends PagerAdapter {
        private List<NetworkConfig.NetworkAddressConfig> tags;
        private List<NetworkConfig.ContentTrans> groups;
        private List<NetworkConfig.DeviceBaseConfig> devices;

        public PermPagerAdapter(List<NetworkConfig.NetworkAddressConfig> tags, List<NetworkConfig.ContentTrans> groups,
                List<NetworkConfig.DeviceBaseConfig> devices) {
            this.tags = tags;
            this.groups = groups;
            this.devices = devices;
        }

        @Override
        public int getCount() {
            // Always three pages, one per target kind, matching the three header tabs.
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            RecyclerView recyclerView = new RecyclerView(getContext());
            // -1 for both sizes is MATCH_PARENT, so each list fills its page.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -1);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // The page position becomes the list type, so page 0 lists tags, page 1 groups and
            // page 2 devices.
            recyclerView.setAdapter(new SimPermFragment.PermPagerAdapter.PermListAdapter(position));
            container.addView(recyclerView, params);
            return recyclerView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the RecyclerView itself as the page key, so an identity
            // comparison is enough.
            return view == object;
        }

        /**
         * Lists one kind of target, chosen by type, with an icon, a name and a checkbox per row.
         */
        private class PermListAdapter extends RecyclerView.Adapter<PermItemHolder> {
            // 0: tags, 1: groups, 2: devices
            private int type = 0;

            PermListAdapter(int type) {
                this.type = type;
            }

            @Override
            public void onBindViewHolder(PermItemHolder holder, int position) {
                // Wraps the raw config entry at this position in a Target to get its id and name.
                Target target = getTarget(position);
                if (target == null)
                    return;
                boolean checked = false;
                UniId id = target.uniId();
                // tagName holds the permission-table key for this kind and is captured by the
                // checkbox listener. It stays null for a type outside 0 to 2, and toggles are then
                // ignored.
                UnsignedConversions.ObjectRef<String> tagName = new UnsignedConversions.ObjectRef<>(null);
                switch (type) {
                    case 0:
                        // Each kind loads its icon differently. Tags use the shared image loader
                        // and groups and devices use the fragment's helpers; the device page casts
                        // the Target's subject back to DeviceBaseConfig.
                        Global.imageLoader.loadRoomIconById(id, holder.icon);
                        checked = permTargets.tags.contains(id);
                        tagName.value = "tags";
                        break;

                    case 1:
                        loadTargetImage(id, holder.icon, true);
                        checked = permTargets.groups.contains(id);
                        tagName.value = "groups";
                        break;

                    case 2:
                        loadNetworkExImage((NetworkConfig.DeviceBaseConfig)target.getSubject(), holder.icon);
                        checked = permTargets.devices.contains(id);
                        tagName.value = "devices";
                        break;
                }
                holder.nameView.setText(target.name());
                // Detach the listener of a recycled row before restoring its state
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.checkBox.setChecked(checked);
                // A toggle writes straight to request.perms. Checking adds the id under the role
                // with this kind's key, unchecking removes it with that key, and the counts are
                // then redrawn.
                holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (tagName.value == null)
                        return;
                    PermissionTable permTable = request.perms;
                    if (isChecked)
                        permTable.addPermission("network.user.permission.op", id, tagName.value);
                    else
                        permTable.removePermission(id, tagName.value);
                    PermissionTargets latest = permTable.permsByRole.get("network.user.permission.op");
                    if (latest != null)
                        permTargets = latest;
                    updateCounts();
                });
            }

            /**
             * Returns null when the current list is empty; otherwise returns a new Target for the
             * entry. position must lie inside the list, because get throws otherwise.
             */
            public Target getTarget(int position) {
                if (getItemCount() == 0)
                    return null;
                Target result = null;
                switch (type) {
                    case 0:
                        result = new Target(tags.get(position));
                        break;

                    case 1:
                        result = new Target(groups.get(position));
                        break;

                    case 2:
                        result = new Target(devices.get(position));
                        break;
                }
                return result;
            }

            @Override
            public int getItemCount() {
                // Size of the list that matches type; an unknown type gives 0 rows.
                switch (type) {
                    case 0:
                        return tags.size();

                    case 1:
                        return groups.size();

                    case 2:
                        return devices.size();
                }
                return 0;
            }

            @Override
            public PermItemHolder onCreateViewHolder(ViewGroup p, int viewType) {
                return new PermItemHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_permission, p, false));
            }
        }

        private class PermItemHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView nameView;
            CheckBox checkBox;

            public PermItemHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.iv_icon);
                nameView = itemView.findViewById(R.id.tv_name);
                // The row layout has to declare the checkbox id.
                checkBox = itemView.findViewById(R.id.checkbox);
            }
        }
    }
}
