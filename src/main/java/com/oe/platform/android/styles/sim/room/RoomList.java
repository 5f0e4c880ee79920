/*
 * Shows the devices and scenes linked to one room in a pull-to-refresh list and keeps that list in
 * step with network events. bind collects the room's members in a UiUtils.runOnMainThread task,
 * then posts a second task that installs a RoomTargetAdapter. After that, networkListener applies
 * later additions, removals and room edits to both the devices list and the adapter. Listener
 * changes go through the main-thread handler and are dropped once attached is false, so release is
 * what stops updates. A pull-down gesture does not reload anything; it flips the adapter between
 * list mode and detail mode.
 */
package com.oe.platform.android.styles.sim.room;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.activity.MainActivity;
import com.oe.platform.android.styles.sim.SimEditRoomFragment;
import com.oe.platform.android.styles.sim.adapter.RoomTargetAdapter;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.replace.LinearLayoutManager;
import com.peldebex.widget.refreshlayout.BGARefreshLayout;
import com.peldebex.widget.refreshlayout.BGANormalRefreshViewHolder;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkEventDispatcher;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class RoomList implements BGARefreshLayout.BGARefreshLayoutDelegate {
    private final ImageView addButton;
    private final Context context;
    private GlobalNetwork network;
    private Util.Throttle<Integer> refreshThrottle;
    private BGARefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private RoomTargetAdapter adapter;
    /**
     * Triple configs of the room's members. The whole list is replaced when bind's load completes,
     * and networkListener then edits it one entry at a time on the main thread.
     */
    private List<NetworkConfig.NetworkTripleConfig> devices = new ArrayList<>();
    private NetworkConfig.NetworkAddressConfig room;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by bind and cleared by release. Each listener task and bind's result task checks it, so
     * work queued before release does not touch the views.
     */
    private boolean attached = false;
    private BGANormalRefreshViewHolder refreshHolder;
    /**
     * Read by onNetworkChanged and set by onResume and onPause.
     */
    public boolean visible = false;
    private com.oe.platform.android.support.ScrollReporter prefetcher = new com.oe.platform.android.support.ScrollReporter();
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Scratch list rebuilt on each idle scroll: a placeholder Object sits at index 0, followed by
     * devices, so device i is at index i + 1.
     */
    private List<Object> items = new ArrayList<>();
    //需要监听的事件
    private NetworkEventDispatcher.NoOpNetworkListener networkListener = new NetworkEventDispatcher.NoOpNetworkListener() {
        @Override
        public void onDeviceStatusChanged(GlobalNetwork network, NetworkConfig.DeviceBaseConfig device, int operate) {
            // Status changes are not filtered by network or room. Any change while attached asks
            // the throttle for a refresh of the whole adapter.
            if (attached)
                refreshThrottle.trigger(0);
        }

        @Override
        public void onDeviceRemoved(GlobalNetwork network, NetworkConfig.DeviceBaseConfig device) {
            // Events from other networks are ignored; the bound network field is compared by local
            // id.
            if (network == null || !RoomList.this.network.getLocalId().equals(network.getLocalId()))
                return;
            // Only the first matching member is removed; the search and the removal run later on
            // the main thread.
            handler.post(() -> {
                // Checked inside the task because release may have run between posting and
                // execution.
                if (!attached)
                    return;
                for (int i = 0; i < devices.size(); i++) {
                    NetworkConfig.NetworkTripleConfig deviceInRoom = devices.get(i);
                    if (deviceInRoom.targetID.equals(device.devId)) {
                        devices.remove(deviceInRoom);
                        if (adapter != null) {
                            adapter.removeTarget(new Target(device));
                            updateEmptyView();
                        }
                        break;
                    }
                }
            });
        }

        @Override
        public void onStatusConfigChanged(GlobalNetwork network, NetworkConfig.NetworkStatusConfig scene, int change) {
            // Only change code 1 is handled. The matching scene entry is then removed the same way
            // as a removed device.
            if (change != 1 || network == null || !RoomList.this.network.getLocalId().equals(network.getLocalId()))
                return;
            handler.post(() -> {
                if (!attached)
                    return;
                for (int i = 0; i < devices.size(); i++) {
                    NetworkConfig.NetworkTripleConfig deviceInRoom = devices.get(i);
                    if (deviceInRoom.targetID.equals(scene.sceneID)) {
                        devices.remove(deviceInRoom);
                        if (adapter != null) {
                            adapter.removeTarget(new Target(scene));
                            updateEmptyView();
                        }
                        break;
                    }
                }
            });
        }

        @Override
        public void onTripleChanged(GlobalNetwork n, NetworkConfig.NetworkTripleConfig r, int operate) {
            // Only triples tagged with this room's tagID in the bound network matter. bind assigns
            // room before it registers the listener, so room is non-null here.
            if (n == null || !RoomList.this.network.getLocalId().equals(n.getLocalId()) || !r.tagID.equals(room.tagID))
                return;

            // The lookup runs on the calling thread before posting. A target ID known as a device
            // wins over a scene with the same ID, and an ID known as neither is ignored.
            NetworkConfig.DeviceBaseConfig device = RoomList.this.network.getConfigOrLocal(r.targetID);
            NetworkConfig.NetworkStatusConfig scene = RoomList.this.network.getSceneConfig(r.targetID);
            if (device == null && scene == null)
                return;
            Target target;
            if (device != null)
                target = new Target(device);
            else
                target = new Target(scene);
            //移除
            if (operate == 1) {
                handler.post(() -> {
                    if (!attached)
                        return;
                    // Removal matches by targetID, not by object equality, and stops at the first
                    // hit.
                    for (int i = 0; i < devices.size(); i++) {
                        NetworkConfig.NetworkTripleConfig hadDevice = devices.get(i);
                        if (hadDevice.targetID.equals(r.targetID)) {
                            devices.remove(hadDevice);
                            if (adapter != null) {
                                adapter.removeTarget(target);
                                updateEmptyView();
                            }
                            break;
                        }
                    }
                });
            } else if (operate == 0) {
                // operate 0 adds the member, and any other operate value does nothing. contains
                // relies on NetworkTripleConfig equality, so a repeat of an equal triple is
                // skipped.
                handler.post(() -> {
                    if (!attached || devices.contains(r))
                        return;
                    devices.add(r);
                    if (adapter != null) {
                        adapter.addTarget(target);
                        updateEmptyView();
                    }
                });
            }
        }

        @Override
        public void onAddressChanged(GlobalNetwork n, NetworkConfig.NetworkAddressConfig r, int operate) {
            // Edits to the bound room are passed to the adapter; the room field keeps the object
            // given to bind.
            if (n == null || !RoomList.this.network.getLocalId().equals(n.getLocalId()) || !r.tagID.equals(room.tagID))
                return;
            handler.post(() -> {
                if (!attached)
                    return;
                if (adapter != null)
                    adapter.updateRoom(r);
            });

        }
    };

    public RoomList(Context context, ViewGroup parent) {
        this.context = context;
        // Each trigger posts one full adapter refresh to the main thread. 500L is the value handed
        // back to Util.Throttle.
        refreshThrottle = new Util.Throttle<Integer>((data, operate) -> {
            handler.post(() -> {
                if (adapter != null)
                    adapter.refresh();
            });
            return 500L;
        });
        LayoutInflater inflater = LayoutInflater.from(context);
        // The inflated root must be a BGARefreshLayout holding rv_content, llAdd and ivCenterAdd;
        // otherwise the cast or the later calls fail.
        refreshLayout = (BGARefreshLayout) inflater.inflate(R.layout.view_room, parent, false);
        refreshLayout.setDelegate(this);
        recyclerView = refreshLayout.findViewById(R.id.rv_content);
        emptyView = refreshLayout.findViewById(R.id.llAdd);
        addButton = refreshLayout.findViewById(R.id.ivCenterAdd);
        // Added once here, so repeated bind calls do not stack dividers.
        recyclerView.addItemDecoration(UiUtils.createHorizontalDivider(context));
    }

    public View getView() {
        return refreshLayout;
    }

    /**
     * Touches views directly, so it belongs on the main thread. A null network shows an
     * internal-error toast and leaves all state unchanged.
     */
    public void bind(BaseFragment fragment, GlobalNetwork n, NetworkConfig.NetworkAddressConfig room, MainActivity activity) {
        if (n == null) {
            UiUtils.showToastRes(R.string.internal_error, false);
            return;
        }
        // room.lastUpdateUtc becomes a token stored as the recycler's tag, and the posted result
        // below is applied only if the tag still holds it. Example: bind room A (lastUpdateUtc
        // 100), then room B (200) before A's result is posted. A's task sees tag 200, not 100, and
        // returns, so only B's list shows.
        final long now = room.lastUpdateUtc;
        recyclerView.setTag(now);
        network = n;
        this.room = room;
        attached = true;
        devices.clear();
        // Clears the old list at once while the new members are still being collected.
        recyclerView.setAdapter(null);
        addButton.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("uniId", room.tagID.toString());
            bundle.putString("name", room.name);
            fragment.openFragmentWith(SimEditRoomFragment.class, bundle);
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(fragment.getActivity()));
        // Removing the previous listener keeps a rebind from reporting each idle scroll more than
        // once.
        if (scrollListener != null)
            recyclerView.removeOnScrollListener(scrollListener);
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager != null && layoutManager instanceof LinearLayoutManager) {
                        int firstVisibleItem = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                        int lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                        // The layout manager returns recycler positions, and the placeholder at
                        // index 0 shifts devices by one to line up with them. lastVisibleItem + 1
                        // is passed as the range end.
                        items.clear();
                        items.add(new Object());
                        items.addAll(devices);
                        prefetcher.reportVisibleItems(items, firstVisibleItem, lastVisibleItem + 1);
                    }
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        UiUtils.runOnMainThread(() -> {
            // This local list shadows the field until the posted task assigns it. A target ID that
            // matches both a device and a scene yields two targets, so targets can outnumber
            // devices.
            List<NetworkConfig.NetworkTripleConfig> devices = n.getSubItems(room.tagID);
            List<Target> targets = new ArrayList<>();
            for (NetworkConfig.NetworkTripleConfig r : devices) {
                NetworkConfig.DeviceBaseConfig device = n.getConfigOrLocal(r.targetID);
                NetworkConfig.NetworkStatusConfig scene = n.getSceneConfig(r.targetID);
                if (device != null)
                    targets.add(new Target(device));
                if (scene != null)
                    targets.add(new Target(scene));
            }
            handler.post(() -> {
                if (!attached)
                    return;
                // results of an earlier bind are dropped
                Object tag = recyclerView.getTag();
                if (tag == null || !(tag instanceof Long) || (Long) tag != now)
                    return;
                // From here on, devices is the list returned by getSubItems, and the listener's
                // add and remove calls act on it.
                this.devices = devices;
                // The adapter starts in list mode, so emptiness alone decides the empty view here.
                emptyView.setVisibility(this.devices.isEmpty() ? View.VISIBLE : View.GONE);
                adapter = new RoomTargetAdapter(fragment, n, targets, room);
                recyclerView.setAdapter(adapter);
                adapter.setListMode(true);
                // One refresh view holder is kept for the life of this object. Each bind only
                // resets its labels to the list-mode texts to match the new adapter.
                if (refreshHolder == null) {
                    refreshHolder = new BGANormalRefreshViewHolder(context, false);
                    refreshLayout.setRefreshViewHolder(refreshHolder);
                }
                refreshHolder.setPullDownRefreshText(context.getString(R.string.pull_to_see_room_detail));
                refreshHolder.setReleaseRefreshText(context.getString(R.string.release_to_see_room_detail));

            });
        });
        // Registered last, after room and network are set, so listener callbacks can read them.
        CoreData.getInstance().networkListeners.add(networkListener);
    }

    /**
     * Shows the add prompt only in list mode with no members. Every caller checks adapter for null
     * first.
     */
    private void updateEmptyView() {
        emptyView.setVisibility(adapter.isListMode() && devices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // The pull gesture is used as a mode switch, so refreshing ends at once and nothing is
        // reloaded.
        refreshLayout.endRefreshing();
        if (adapter != null) {
            adapter.toggleMode();
            updateEmptyView();
            // The cast holds because bind installs a BGANormalRefreshViewHolder before any adapter
            // exists. The labels name the mode the next pull switches to: list mode offers room
            // detail, and detail mode offers the list.
            BGANormalRefreshViewHolder holder = (BGANormalRefreshViewHolder) this.refreshLayout.getRefreshViewHolder();
            boolean check = adapter.isListMode();
            holder.setPullDownRefreshText(context.getString(check ? R.string.pull_to_see_room_detail : R.string.pull_to_list));
            holder.setReleaseRefreshText(context.getString(check ? R.string.release_to_see_room_detail : R.string.release_to_list));
        }
    }

    public void onNetworkChanged(GlobalNetwork currentNetwork, boolean isNetworkChanged, boolean isRefresh, boolean isLoginChanged) {
        // Acts only when the network, refresh or login state changed and the list is visible; it
        // then restarts the prefetcher.
        if (!isNetworkChanged && !isRefresh && !isLoginChanged)
            return;
        if (!visible)
            return;
        prefetcher.onStart();
    }

    /**
     * Stops further updates: listener tasks return early once attached is false, the handler queue
     * is emptied along with any pending throttled refresh, and the listener is unregistered. A
     * later bind sets attached again.
     */
    public void release() {
        attached = false;
        if (adapter != null) {
            adapter.release();
        }
        handler.removeCallbacksAndMessages(null);
        CoreData.getInstance().networkListeners.remove(networkListener);
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Loading more is not supported; returning false keeps the layout out of the loading
        // state.
        return false;
    }

    public void onResume() {
        visible = true;
        // With auto preload on, an idle scroll event is replayed so the visible members are
        // reported without waiting for the user to scroll.
        if (scrollListener != null && com.oe.platform.android.config.Features.autoPreload)
            scrollListener.onScrollStateChanged(recyclerView, RecyclerView.SCROLL_STATE_IDLE);
    }

    public void onPause() {
        visible = false;
        // Pairs with the onStart call in onNetworkChanged, which visible false now also blocks.
        prefetcher.onStop();
    }
}
