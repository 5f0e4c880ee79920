/*
 * Shows the current network's recently used targets (devices, groups, tags, scenes) in a
 * RecyclerView. A single Integer pending row can lead the list when orphan devices exist, there
 * are unread messages, or Global.hasTargets() is true. createContentView picks a grid
 * RecentAdapter or a MultiTypeAdapter over the shared items list, registers the listeners and
 * calls onShown, which reloads items from RecentTargets and posts the rebuilt list to the UI.
 * Network, RecentTargets and Global callbacks then edit items and refresh the adapter, either
 * directly or through the refreshLimiter throttle. The resume and selection flags decide when the
 * two delayed resetScroll passes are scheduled.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.common.RecentTargets;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.support.ScrollReporter;
import com.oe.platform.android.styles.sim.adapter.AdapterHelper;
import com.oe.platform.android.styles.sim.adapter.DeviceAdapter;
import com.oe.platform.android.styles.sim.adapter.DeviceViewHolder;
import com.oe.platform.android.styles.sim.adapter.GroupAdapter;
import com.oe.platform.android.styles.sim.adapter.SceneItemBinder;
import com.oe.platform.android.styles.sim.adapter.SocketBinder;
import com.oe.platform.android.styles.sim.adapter.TagBinder;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.ClassicsHeader;
import com.oe.platform.android.widget.GridSpacingDecoration;
import com.oe.platform.android.widget.ItemSpaceDecoration;
import com.oe.platform.android.widget.TintImageView;
import com.oe.platform.android.widget.replace.GridLayoutManager;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkEventDispatcher;
import com.ws.utils.Util;
import com.ws.utils.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

public class SimRecentFragment extends TitleBarFragment {

    private static final String TAG8 = SimRecentFragment.class.getSimpleName();

    /**
     * The only Integer ever placed in items; both adapters tell the pending row from targets by
     * instanceof Integer, and contains/remove find it through Integer equality.
     */
    private static final Object PENDING_ITEM = 1;
    /**
     * Delays passed to postDelayedTask for the two resetScroll passes that follow a data load once
     * the fragment is both resumed and selected.
     */
    private static final long RETRY_DELAY = 500;
    private static final long RESCAN_DELAY = 10000;

    /**
     * The MultiTypeAdapter is built on this same list instance, so the list is only cleared and
     * refilled, never reassigned; when present the pending item sits at index 0 and every other
     * entry is a Target.
     */
    private List<Object> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    /**
     * Set once onResumed has run; together with fragmentSelected it gates scheduling of the
     * delayed resetScroll passes.
     */
    private boolean fragmentResumed;
    /**
     * Set by onInit and cleared by onPrepare.
     */
    private boolean fragmentSelected;
    /**
     * Given to ScrollReporter.attachScrollListener together with items, and reset in onPrepare and
     * when the view is destroyed.
     */
    private ScrollReporter paginator = new ScrollReporter();

    private RelativeLayout titleLayout;

    private TextView bleStateText;

    private TintImageView bleStateIcon;
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * True when the network reports orphan devices (see hasDevices); it takes priority over
     * hasWarning in the pending row's subtitle.
     */
    private boolean hasNotReady;
    private boolean cornerStyle;
    /**
     * Set by resetScroll and cleared only in onPrepare, so onResumed and onInit schedule at most
     * one pair of passes per selection.
     */
    private boolean refreshPending;
    /**
     * Becomes true after the first onShown result reaches the UI; until then onResumed and onInit
     * schedule nothing.
     */
    private boolean dataLoaded;
    /**
     * Created once in createContentView; every trigger(0) leads to a posted notifyDataSetChanged,
     * so bursts of rename and remove events share one refresh path.
     */
    private Util.Throttler<Integer> refreshLimiter;

    /**
     * Holder for the pending row in the grid RecentAdapter; only the title view is kept for
     * binding.
     */
    class PendingEventsHolder extends RecyclerView.ViewHolder {

        TextView title;

        public PendingEventsHolder(View itemView) {
            super(itemView);
            ImageView icon = (ImageView)itemView.findViewById(R.id.iv_icon);

            title = itemView.findViewById(R.id.tv_title);
        }
    }

    /**
     * Holder for the pending row in the MultiTypeAdapter list, bound by MessageAssistantBinder.
     */
    static class MessageHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView subtitle;

        public MessageHolder(View itemView) {
            super(itemView);
            ImageView icon = (ImageView)itemView.findViewById(R.id.iv_icon);
            title = itemView.findViewById(R.id.tv_title);
            subtitle = itemView.findViewById(R.id.tv_sub_title);
        }
    }

    private boolean hasWarning;

    /**
     * Reacts to Global target additions and removals by working out again whether the pending row
     * should be shown.
     */
    private Global.TargetListener globalStatusListener = new Global.TargetListener() {

        private void refreshItems() {
            // Both flags are read on the calling thread and only assigned to the fields inside the
            // posted runnable.
            final boolean hasWarning = network.hasUnreadMessages();
            final boolean hasNotReady = hasDevices();

            postIfAlive(() -> {
                SimRecentFragment.this.hasNotReady = hasNotReady;
                SimRecentFragment.this.hasWarning = hasWarning;

                // If the row should be shown and is already present, the runnable returns after
                // updating the flags without notifying the adapter.
                if (hasNotReady || hasWarning || Global.hasTargets()) {
                    if (!items.contains(PENDING_ITEM))
                        items.add(0, PENDING_ITEM);
                    else
                        return;
                    if (adapter == null)
                        return;
                } else {
                    // Because PENDING_ITEM is typed Object, this resolves to List.remove(Object)
                    // and removes by equality, not by index.
                    items.remove(PENDING_ITEM);
                    if (adapter == null)
                        return;
                }
                adapter.notifyDataSetChanged();
            });
        }

        @Override
        public void onTargetAdded(Target d) {
            refreshItems();
        }

        @Override
        public void onTargetRemoved(Target d) {
            refreshItems();
        }
    };

    /**
     * True only when getOrphanDevices returns a non-null, non-empty list.
     */
    private boolean hasDevices() {
        List<NetworkConfig.DeviceBaseConfig> raws = network.getOrphanDevices();
        return raws != null && !raws.isEmpty();
    }

    private void openPendingEvents() {
        openFragment(DeviceMessageFragment.class);
    }

    /**
     * Marks refreshPending so no further passes are scheduled, then reports scroll state 0
     * (RecyclerView.SCROLL_STATE_IDLE) to the ScrollReporter listener as if a scroll had just
     * stopped, when scrollListener has been set by createContentView.
     */
    private void resetScroll() {
        refreshPending = true;
        if (scrollListener != null)
            scrollListener.onScrollStateChanged(this.recyclerView, 0);
    }

    /**
     * Taken from the fragment's last network state at construction; onNetworkStatus compares each new state against it to
     * detect transitions.
     */
    private boolean wasConnected = isConnected() || isReachable();
    private NetworkEventDispatcher.NoOpNetworkListener networkListener = new NetworkEventDispatcher.NoOpNetworkListener() {

        @Override
        public void onNetworkReplaced(GlobalNetwork oldNet, GlobalNetwork newNet) {
            super.onNetworkReplaced(oldNet, newNet);
            // Reloads only when the new network has a different local id; switching to the same
            // network, or to null, is ignored.
            if (newNet != null && (oldNet == null || !newNet.getLocalId().equals(oldNet.getLocalId()))) {
                network = newNet;
                SimRecentFragment.this.onShown();
            }
        }

        @Override
        public void onDeviceStatusChanged(GlobalNetwork net, NetworkConfig.DeviceBaseConfig d, int code) {
            // The lookup relies on Target equality: a Target built from the changed config finds
            // the stored entry, and that entry is renamed and its subject's custIcon updated in
            // place rather than replaced.
            if (network != null && net != null && network.getLocalId().equals(net.getLocalId()) && d != null) {
                Logger.info(TAG8, "Device " + d.deviceName + " change");
                Target state = new Target(d);
                if (items.contains(state)) {
                    Target s = (Target)items.get(items.indexOf(state));
                    ((Target)s).rename(d.deviceName);
                    ((NetworkConfig.DeviceBaseConfig)s.getSubject()).custIcon = d.custIcon;
                    Logger.info(TAG8, "Device " + d.deviceName + " change");
                }

                // The pending flags are recomputed on every matching device change, and the
                // adapter is notified even when no listed target matched.
                final boolean hasNotReady = hasDevices();
                final boolean hasWarning = network.hasUnreadMessages();
                Logger.debug(TAG8, "hasNotReadyGateway: " + hasNotReady +
                    ", hasWarning: " + hasWarning);

                postIfAlive(() -> {
                    SimRecentFragment.this.hasNotReady = hasNotReady;
                    SimRecentFragment.this.hasWarning = hasWarning;
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                });
            }

            if (network != null && net != null)
                Logger.info(TAG8, "current net: " + network.getLocalId().toString() + ", change: " + net.getLocalId());
        }

        @Override
        public void onStatusConfigChanged(GlobalNetwork network, NetworkConfig.NetworkStatusConfig o, int code) {
            // Ignored unless the event is for the shown network and the target is listed; code 1
            // removes the entry, any other code renames it, then a throttled refresh follows.
            if (network != null && SimRecentFragment.this.network != null && SimRecentFragment.this.network.getLocalId().equals(network.getLocalId())) {
                Target state = new Target(o);
                if (!items.contains(state))
                    return;

                if (1 == code)
                    items.remove(state);
                else
                    ((Target)items.get(items.indexOf(state))).rename(o.name);

                if (refreshLimiter != null)
                    refreshLimiter.trigger(0);
            }
        }

        @Override
        public void onDeviceRemoved(GlobalNetwork net, NetworkConfig.DeviceBaseConfig d) {
            // items.remove returns false when the device is not listed, and then nothing else
            // happens; otherwise the device is also deleted from RecentTargets.
            if (network != null && net != null && SimRecentFragment.this.network.getLocalId().equals(net.getLocalId())) {
                Target state = new Target(d);
                if (!items.remove(state))
                    return;

                RecentTargets.deleteRecent(state, null);
                final boolean hasNotReady = hasDevices();
                final boolean hasWarning = network.hasUnreadMessages();

                postIfAlive(() -> {
                    SimRecentFragment.this.hasNotReady = hasNotReady;
                    SimRecentFragment.this.hasWarning = hasWarning;
                    // With a pending reason present the adapter is notified at once; otherwise the
                    // throttled refresh is used.
                    if (hasNotReady  || hasWarning)
                        adapter.notifyDataSetChanged();
                    else if (refreshLimiter != null)
                        refreshLimiter.trigger(0);
                });
            }
        }

        @Override
        public void onAddressChanged(GlobalNetwork network, NetworkConfig.NetworkAddressConfig o, int code) {
            // Same flow as onStatusConfigChanged: code 1 removes the address target, any other
            // code renames it.
            if (network != null && SimRecentFragment.this.network.getLocalId().equals(network.getLocalId())) {
                Target state = new Target(o);
                if (!items.contains(state))
                    return;

                if (1 == code)
                    items.remove(state);
                else
                    ((Target)items.get(items.indexOf(state))).rename(o.name);

                if (refreshLimiter != null)
                    refreshLimiter.trigger(0);
            }
        }

        @Override
        public void onContentChanged(GlobalNetwork net, NetworkConfig.ContentTrans t, int code) {
            // The membership check and rename run inside the posted runnable, on the same path as
            // the targetListener updates.
            if (net != null && network != null && network.getLocalId().equals(net.getLocalId())) {
                Target group = new Target(t);
                postIfAlive(() -> {
                    if (!items.contains(group))
                        return;

                    ((Target)items.get(items.indexOf(group))).rename(t.name);
                    if (refreshLimiter != null)
                        refreshLimiter.trigger(0);
                });
            }
        }

        @Override
        public void onContentRemoved(GlobalNetwork network, NetworkConfig.ContentTrans c) {
            // The whole check runs inside the posted runnable; a listed group is removed from
            // items and from RecentTargets, then a throttled refresh follows.
            postIfAlive(() -> {
                if (network != null && SimRecentFragment.this.network.getLocalId().equals(network.getLocalId())) {
                    Target group = new Target(c);
                    if (!items.remove(group))
                        return;

                    RecentTargets.deleteRecent(group, null);
                    if (refreshLimiter != null)
                        refreshLimiter.trigger(0);
                }
            });
        }

        @Override
        public void onNetworkUpdated(GlobalNetwork network) {
            // The field is reassigned before the comparison, so the reload happens only when the
            // refreshed network is the current one.
            SimRecentFragment.this.network = getCurrentNetwork();

            if (network != null && SimRecentFragment.this.network != null && network.getLocalId().equals(SimRecentFragment.this.network.getLocalId()))
                onShown();
        }

    };

    /**
     * Item binders used only in list mode, where the class linker in createContentView chooses one
     * for each Target.
     */
    private DeviceAdapter deviceBinder = new DeviceAdapter(false, true);
    private GroupAdapter groupBinder = new GroupAdapter(false, true);
    private TagBinder tagBinder = new TagBinder(false, true);
    private SceneItemBinder sceneBinder = new SceneItemBinder(false, true);
    private SocketBinder rawDeviceBinder = new SocketBinder(false, true);

    /**
     * Mirrors pushes and pops of the shared RecentTargets store into items on the UI thread.
     */
    private RecentTargets.TargetListener targetListener = new RecentTargets.TargetListener() {
        @Override
        public void onRemoved(Target d) {
            Logger.debug(TAG8, "Target " + d.name() + " was poped.");
            postIfAlive(() -> {
                if (items.contains(d)) {
                    items.remove(d);
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onUpdated(Target d) {
            Logger.debug(TAG8, "Target " + d.name() + " was pushed.");

            postIfAlive(() -> {
                // A target that is already listed only gets updateOpTs; a new one is appended, and
                // the sort below then moves it to its place.
                if (items.contains(d)) {
                    ((Target)items.get(items.indexOf(d))).updateOpTs();
                    Logger.debug(TAG8, "Refresh target " + d.name());
                } else {
                    Logger.debug(TAG8, "Add target " + d.name());
                    items.add(d);
                }

                try {
                    // Integer entries (the pending item) come first, then targets in their natural order
                    Collections.sort(items, (a, b) -> a instanceof Integer && b instanceof Integer ? ((Integer)a)
                        .compareTo(((Integer)b)) : a instanceof Integer ? -1 : b instanceof Integer ? 1 : a instanceof Target  &&
                        b instanceof Target ? ((Target)a).compareTo(((Target)b)) : 0);
                } catch (Exception e) {

                }
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            });
        }
    };

    /**
     * Grid-mode adapter reading items directly; stable ids let RecyclerView match rows across
     * notifyDataSetChanged.
     */
    private class RecentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public RecentAdapter() {
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The pending row always has id Long.MAX_VALUE; a target's id comes from
            // Target.longHashCode with its position.
            return items.get(position) instanceof Integer ? Long.MAX_VALUE : ((Target)items.get(position)).longHashCode(position);
        }

        @Override
        public int getItemViewType(int position) {
            // View type 0 is the pending row and 1 a target; onCreateViewHolder and
            // onBindViewHolder both depend on this split.
            return items.get(position) instanceof Integer ? 0 : 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                PendingEventsHolder holder1 = (PendingEventsHolder)holder;
                holder1.title.setText(R.string.pending_events);
                holder.itemView.setOnClickListener(v -> openPendingEvents());
                holder.itemView.setOnLongClickListener(v -> true);
            } else {
                Target d = (Target)items.get(position);
                AdapterHelper.bindTargetItem(SimRecentFragment.this, network, d, (DeviceViewHolder) holder);
                bindTargetActions((DeviceViewHolder) holder, d);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == 0 ? new PendingEventsHolder(getLayoutInflater()
                .inflate(R.layout.item_msg_g, parent, false)) : new DeviceViewHolder(getLayoutInflater()
                .inflate(R.layout.item_common_target_g, parent, false));
        }
    }

    /**
     * List-mode binder for the Integer pending row. The subtitle is chosen in order hasNotReady,
     * then hasWarning, then the reset-devices text; for example hasNotReady false and hasWarning
     * true gives devices_waiting_to_be_processed.
     */
    private class MessageAssistantBinder extends ItemViewBinder<Integer, MessageHolder> {

        @Override
        protected MessageHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            return new MessageHolder(layoutInflater.inflate(R.layout.item_msg_l, parent, false));
        }

        @Override
        protected void onBindViewHolder(MessageHolder holder, Integer item) {
            holder.itemView.setBackgroundResource(R.drawable.round_rect_white_alpha);
            holder.title.setText(R.string.message_assistant);
            holder.subtitle.setText(hasNotReady ? R.string.gateways_not_ready_npw : hasWarning ? R.string.devices_waiting_to_be_processed :
                R.string.has_reseted_devices);
            holder.itemView.setOnClickListener(v -> openPendingEvents());
            holder.itemView.setOnLongClickListener(v -> true);
        }

        @Override
        protected long getItemId(Integer i) {
            // Same id as the grid adapter gives the pending row.
            return Long.MAX_VALUE;
        }
    }

    /**
     * Shows the pin marker when the target's weight is above 0. A long press opens the more
     * dialog, whose icon callback stores the new bitmap on the device or group subject and reloads
     * the row icon; the detail screen class is chosen by the target's kind, and returning true
     * consumes the long press.
     */
    private void bindTargetActions(DeviceViewHolder viewHolder, Target item) {
        viewHolder.stickTop.setVisibility(item.getWeight() > 0 ? View.VISIBLE : View.GONE);
        viewHolder.itemView.setOnLongClickListener(v -> {
            SdkUtil.showMoreDialog(SimRecentFragment.this, item, viewHolder.icon.isSelected(), bitmap -> {
                    if (item.isDevice()) {
                        NetworkConfig.DeviceBaseConfig d = (NetworkConfig.DeviceBaseConfig) item.getSubject();
                        d.custIcon = bitmap;
                        loadNetworkExImage(d, viewHolder.icon);
                    } else if (item.isGroup()) {
                        NetworkConfig.ContentTrans t = (NetworkConfig.ContentTrans) item.getSubject();
                        t.custIcon = bitmap;
                        Global.imageLoader.loadGroupIcon(t, viewHolder.icon);
                    }
                },
                r -> {}, null,
                item.isDevice() ? AboutDeviceFragment.class : item.isGroup() ? SimEditGroup.class : null);
            return true;
        });
    }

    @Override
    protected ViewGroup createTitleBar() {
        // Depends on createContentView having already assigned titleLayout.
        titleLayout.setTag(true);
        return titleLayout;
    }

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.frag_sim_recent, container, false);
        titleLayout = (RelativeLayout) layout.findViewById(R.id.rl_title);
        bleStateText = titleLayout.findViewById(R.id.tv_ble_state);
        TextView titleText = titleLayout.findViewById(R.id.tv_title);
        bleStateIcon = titleLayout.findViewById(R.id.iv_ble_state);

        // Registered before the network check, so it is in place even on the early error return;
        // onViewDestroyedHook removes it.
        CoreData.getInstance().networkListeners.add(networkListener);
        titleText.setText(R.string.recent);

        // network may already have been set by a network switch; only when it is missing is the
        // current network looked up.
        if (network == null)
            network = getCurrentNetwork();

        // Without a network the layout is returned with no adapter, scroll listener or throttler,
        // and the other listeners are not registered.
        if (network == null) {
            String msg = UiUtils.getStringRes(R.string.error_code) + "1004";
            Logger.error(TAG8, msg);
            return layout;
        }

        // Requires arguments to be set: "corner" selects the item-spacing decoration over the
        // divider, and "home" selects the list layout and a transparent list background.
        Bundle args = getArguments();
        cornerStyle = args.getBoolean("corner", false);
        boolean isHome = args.getBoolean("home", false);

        recyclerView = (RecyclerView)layout.findViewById(R.id.rv_recent);

        LinearLayoutManager layoutManager;
        // The grid RecentAdapter is used only outside home when the home style is 1, with
        // getStyleCount columns; every other case uses the MultiTypeAdapter list.
        if (!isHome && AppSettings.getHomeStyle() == 1) {
            adapter = new RecentAdapter();
            int maxColumns = AppSettings.getStyleCount();
            layoutManager = new GridLayoutManager(getContext(), maxColumns);
            recyclerView.addItemDecoration(new GridSpacingDecoration(2, maxColumns));
        } else {
            // Targets are linked to binders in this order: scenes, groups, tags, targets whose
            // rawType is in SwitchTypes (SocketBinder), and all other devices (DeviceAdapter).
            adapter = new MultiTypeAdapter(this.items);
            adapter.setHasStableIds(true);

            ((MultiTypeAdapter)adapter).register(Target.class)
                .to(deviceBinder, groupBinder, tagBinder, sceneBinder, rawDeviceBinder)
                .withClassLinker((i, t) -> t.isScene() ? SceneItemBinder.class : t.isGroup() ? GroupAdapter.class:
                    t.isTag() ? TagBinder.class :
                        NetworkConfig.DeviceTypes.SwitchTypes.isAnySwitch(t.rawType()) ? SocketBinder.class : DeviceAdapter.class);

            ((MultiTypeAdapter)adapter)
                .register(Integer.class)
                .to(new MessageAssistantBinder())
                .withClassLinker((i, t) -> MessageAssistantBinder.class);

            layoutManager = new com.oe.platform.android.widget.replace.LinearLayoutManager(getContext());
        }

        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(layoutManager);
        // This is the listener that resetScroll later calls directly.
        scrollListener = ScrollReporter.attachScrollListener(recyclerView, items, paginator);
        recyclerView.addOnScrollListener(scrollListener);

        recyclerView.addItemDecoration(cornerStyle ? new ItemSpaceDecoration() :
            UiUtils.createHorizontalDivider(getContext()));

        // Created only once, so it survives view recreation; the callback posts a guarded
        // notifyDataSetChanged.
        if (refreshLimiter == null)
            refreshLimiter = new Util.Throttler<>((k, v) -> {
                postIfAlive(() -> {
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                });

                return 500L;
            });

        if (isHome)
            recyclerView.setBackgroundColor(0);

        layout.setBackgroundColor(0);

        // The RecentTargets listener is registered before onShown, so pushes made during the load
        // (such as the default group seed) reach targetListener too.
        RecentTargets.addListener(targetListener);
        onShown();
        Global.targetListeners.add(globalStatusListener);

        SmartRefreshLayout refreshLayout = layout.findViewById(R.id.srl);
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(false);

        Fragment parent = getParentFragment();
        // Pull-to-refresh stays disabled unless the parent is SimHomeFragment with a page config
        // that is not fixed.
        if (!(parent instanceof SimHomeFragment))
            return layout;

        SimHomeFragment homePage = (SimHomeFragment)parent;
        if (!homePage.getConfig().isLight()) {
            refreshLayout.setEnableRefresh(true);
            ClassicsHeader header = new ClassicsHeader(getContext());
            header.pulling = UiUtils.getStringRes(R.string.pull_to_nav_to_commly);
            header.release = UiUtils.getStringRes(R.string.release_to_nav_to_commly);
            header.setTextSizeTitle(14.0F);
            header.setDrawableSize(14.0F);
            refreshLayout.setRefreshHeader(header);
            // Pulling does not reload data: the refresh is finished at once and the parent page is
            // asked to restore its current page.
            refreshLayout.setOnRefreshListener(p -> {
                refreshLayout.finishRefresh();
                homePage.restoreCurrentPage();
            });
        }
        return layout;
    }

    @Override
    protected void onNetworkStatus(GlobalNetwork n, boolean aConnected, boolean aConnecting, boolean bConnected) {
        super.onNetworkStatus(n, aConnected, aConnecting, bConnected);
        // aConnected alone decides whether the Bluetooth state text is shown and which icon is
        // used; white icon variants are chosen when tinting is enabled, with the view's own tint
        // switched off.
        if (bleStateText != null && bleStateIcon != null) {
            bleStateText.setVisibility(aConnected ? View.GONE : View.VISIBLE);
            bleStateIcon.setTint(false);

            bleStateIcon.setImageResource(isTintEnabled() ? (aConnected ? R.drawable.ble_connected_white : R.drawable
                .ble_disconnected_white) :
                (aConnected ? R.drawable.ble_connected : R.drawable.ble_disconnected));
        }

        // Only transitions act. For example, with wasConnected false, a call with aConnecting true
        // runs resetScroll and posts a refresh; a later call with aConnected true then does
        // nothing further.
        boolean nowConnected = aConnected || aConnecting;

        if (nowConnected && !wasConnected)
            resetScroll();

        if (nowConnected != wasConnected)
            postIfAlive(() -> {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            });

        wasConnected = nowConnected;
    }

    @Override
    public void onShown() {
        runBackgroundTask(() -> {
            final List<Target> targets = RecentTargets.loadRecent(network);
            final boolean hasWarning = network.hasUnreadMessages();
            final boolean hasNotReady = hasDevices();
            NetworkConfig.ContentTrans defaultGroup = network.getByShortId(0);

            if (targets.isEmpty() && defaultGroup != null) {
                Target state = new Target(defaultGroup);
                RecentTargets.pushRecent(state, null);
                targets.add(state);
            }

            postIfAlive(() -> {
                SimRecentFragment.this.hasNotReady = hasNotReady;
                SimRecentFragment.this.hasWarning = hasWarning;
                SimRecentFragment.this.items.clear();

                if (hasNotReady || hasWarning || Global.hasTargets())
                    SimRecentFragment.this.items.add(PENDING_ITEM);

                SimRecentFragment.this.items.addAll(targets);
                dataLoaded = true;

                if (adapter != null)
                    adapter.notifyDataSetChanged();

                if (fragmentResumed && fragmentSelected) {
                    postDelayedTask(this::resetScroll, RETRY_DELAY);
                    postDelayedTask(this::resetScroll, RESCAN_DELAY);
                }
            });
        });
    }

    @Override
    public void onViewDestroyedHook() {
        super.onViewDestroyedHook();

        paginator.onStart();
        Global.targetListeners.remove(globalStatusListener);
        CoreData.getInstance().networkListeners.remove(networkListener);
        RecentTargets.removeListener(targetListener);
    }

    @Override
    public void onResumed() {
        super.onResumed();
        fragmentResumed = true;
        if (!fragmentSelected || !dataLoaded || refreshPending)
            return;

        postDelayedTask(this::resetScroll, RETRY_DELAY);
        postDelayedTask(this::resetScroll, RESCAN_DELAY);
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        refreshPending = fragmentSelected = false;
        paginator.onStart();
    }

    @Override
    public void onInit() {
        super.onInit();
        Logger.debug(TAG8, "SimRecent selected");
        fragmentSelected = true;

        if (!dataLoaded || !fragmentResumed || refreshPending)
            return;

        postDelayedTask(this::resetScroll, RETRY_DELAY);
        postDelayedTask(this::resetScroll, RESCAN_DELAY);
    }
}
