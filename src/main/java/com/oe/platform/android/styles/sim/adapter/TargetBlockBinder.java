/*
 * Binds one card per string key, such as room. Each card shows an icon, title, empty text and a
 * horizontal list of the targets stored under that key in the shared map. Key-specific resources
 * and the service info come from BlockKeyConfig. One TargetAdapter per key is cached, so rebinding
 * and notifyKeyChanged reuse it, and a posted DataRefreshTask pushes the current list into it.
 * Tapping more reports the key's service info through the data callback, and only the room key
 * forwards tag selection to the tag callback.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.oe.platform.android.entity.ServiceInfo;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.replace.LinearLayoutManager;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.ValueCallback;
import com.ws.utils.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import me.drakeet.multitype.ItemViewBinder;

/**
 * 展示等筛选类的paper门户卡片部分
 * @see me.drakeet.multitype.ItemViewBinder
 * @see TargetBlockViewHolder
 */
public final class TargetBlockBinder extends ItemViewBinder<String, TargetBlockViewHolder> {

    /**
     * The cell size uses the screen width less one 16dp margin, divided by the first column count
     * from 1 to 10 whose cell lies within 72dp to 100dp. At 3px per dp on a 1080px screen that is
     * 1032px, where counts 1 to 3 give cells too wide and 4 gives 258px; with no fitting count the
     * width is divided by 10.
     */
    public TargetBlockBinder(HashMap<String, ArrayList<Target>> map, ValueCallback<ServiceInfo>
            onData, ValueCallback<NetworkConfig.NetworkAddressConfig> onTagClick) {
        targetMap = map;
        dataCallback = onData;
        tagClickCallback = onTagClick;
        adaptersByKey = new HashMap<>();
        int width = UiUtils.getScreenWidth() - UiUtils.dpToPx(16f);
        int minWidth = UiUtils.dpToPx(72f);
        int maxWidth = UiUtils.dpToPx(100f);
        // 找一个能让每项宽度落在72dp~100dp之间的列数，找不到就按10列
        int size = 10;
        for (int i = 1; i <= size; i++) {
            int widthTemp = width / i;
            if (minWidth <= widthTemp && maxWidth >= widthTemp) {
                size = i;
                break;
            }
        }
        itemSize = width / size;
    }

    /**
     * Targets per key; a key missing from this map makes bind stop after the header texts.
     */
    private final HashMap<String, ArrayList<Target>> targetMap;
    /**
     * @see ServiceInfo
     * @return 回调
     */
    public final ValueCallback<ServiceInfo> getDataCallback() {
        return dataCallback;
    }
    private final ValueCallback<ServiceInfo> dataCallback;
    private final ValueCallback<NetworkConfig.NetworkAddressConfig> tagClickCallback;
    /**
     * Adapters cached by key, filled by bind and read by notifyKeyChanged.
     */
    private final HashMap<String, TargetAdapter> adaptersByKey;
    /**
     * Cell size in pixels, used both as the card content height and as the TargetAdapter item
     * size.
     */
    private int itemSize;

    @Override
    protected long getItemId(String item) {
        // Ids come from the key's hash, so each key keeps a stable id.
        return item.hashCode();
    }

    @Override
    protected TargetBlockViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.item_common_target_block, parent, false);
        int size = itemSize;
        // Content height is fixed to one cell size while the width matches the parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup
                .LayoutParams.MATCH_PARENT, size);
        TargetBlockViewHolder result = new TargetBlockViewHolder(itemView);
        result.getContent().setLayoutParams(params);
        //holder不回收
        result.setIsRecyclable(false);
        // The returned holder is marked not recyclable, so RecyclerView does not reuse it for
        // another position.
        return result;
    }

    @Override
    public void onBindViewHolder(TargetBlockViewHolder holder, String item) {
        // BlockKeyConfig derives the icon, title, empty text and service info from the key string.
        final BlockKeyConfig config = new BlockKeyConfig(item);
        holder.getIcon().setImageResource(config.getIconRes());
        holder.getNameView().setText(config.getTitleRes());
        holder.getEmptyView().setText(config.getEmptyTextRes());

        ArrayList<Target> targets = targetMap.get(item);
        // A key without a list leaves visibility, the click listener and the adapter as they were.
        if(targets == null) {
            return;
        }

        // An empty list shows the empty text in place of the recycler.
        if(targets.isEmpty()) {
            holder.getEmptyView().setVisibility(View.VISIBLE);
            holder.getRecycler().setVisibility(View.GONE);
        } else {
            holder.getRecycler().setVisibility(View.VISIBLE);
            holder.getEmptyView().setVisibility(View.GONE);
        }
        // The lambda captures this bind's config, so the callback reports the key last bound to
        // this holder.
        holder.getMoreView().setOnClickListener(view -> dataCallback.onValue(config.getServiceInfo
                ()));
        RecyclerView recyclerView1 = holder.getRecycler();
        RecyclerView.ItemAnimator itemAnimator = recyclerView1.getItemAnimator();
        SimpleItemAnimator r = itemAnimator instanceof SimpleItemAnimator ? (SimpleItemAnimator) itemAnimator : null;
        if(r != null) {
            r.setSupportsChangeAnimations(false);
        }
        recyclerView1 = holder.getRecycler();
        RecyclerView recyclerParent = holder.getRecycler();
        recyclerView1.setLayoutManager(new LinearLayoutManager(recyclerParent.getContext(),
                RecyclerView.HORIZONTAL, false));
        //复用已创建的adapter
        TargetAdapter adapter = adaptersByKey.get(item);
        // The first bind of a key creates its adapter with the current list and cell size. Later
        // binds reuse it, and the put below stores it either way.
        if(adapter == null) {
            int size = itemSize;
            adapter = new TargetAdapter(targets, size);
        }
        holder.getRecycler().setAdapter(adapter);
        adaptersByKey.put(item, adapter);
        // Only the room card routes tag selection to the tag click callback; the listener is set
        // again on each bind.
        if(item.equals("room")) {
            adapter.setTagSelectListener(tagClickCallback);
        }
        // DataRefreshTask goes through UiUtils.post and replaces the adapter's list with the map's
        // current list before notifying it. This also updates a reused adapter that still holds an
        // older list.
        UiUtils.post(new DataRefreshTask(adapter, targets));
        Logger.debug("TargetBinder", "Bind item: " + item);
    }

    /**
     * Refreshes the cached adapter for a key. A key that was never bound has no adapter, so only
     * the log line runs.
     */
    public final void notifyKeyChanged(String key) {
        TargetAdapter targetBlock = adaptersByKey.get(key);
        if(targetBlock != null) {
            targetBlock.notifyDataSetChanged();
        }
        Logger.debug("TargetBinder", "NotifyDataSetChanged: " + key);
    }
}
