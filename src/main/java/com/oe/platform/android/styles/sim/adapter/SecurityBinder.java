/*
 * Binds a single security card row. It reads camera and security-item counts from the current
 * network and shows either an empty message or a status line with counts. It also hosts a
 * horizontal list of cameras. The constructor works out one cell width from the screen width and
 * builds a single TargetAdapter over the camera list, and every bind reattaches that same adapter
 * to the row's recycler. Tapping the more view always forwards the security service info to the
 * listener given at construction.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.oe.platform.android.base.ServiceInfoListener;
import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.entity.ServiceInfo;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.replace.LinearLayoutManager;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.utils.logging.Logger;

import java.util.ArrayList;

import me.drakeet.multitype.ItemViewBinder;

/**
 * 安全摄像头展示Adapter
 * @see me.drakeet.multitype.ItemViewBinder
 * @see ServiceInfoListener
 */
public final class SecurityBinder extends ItemViewBinder<String, SecurityViewHolder> {

    /**
     * The camera list is stored as given and also passed to TargetAdapter; bind checks this same
     * list to hide or show the camera recycler.
     */
    public SecurityBinder(ServiceInfoListener serviceInfoListener, ArrayList<Target> cameras) {
        dispatcher = serviceInfoListener;
        this.cameras = cameras;
        int width = UiUtils.getScreenWidth();
        // In debug mode three 16dp margins are removed and 60% of the rest is kept, with the
        // compound *= truncating to int. Example on a 1080px screen at 3px per dp: 1080 - 144 =
        // 936, and 936 * 0.6 gives 561.
        if(AppSettings.debugMode) {
            width -= UiUtils.dpToPx(16.0f) * 3;
            width *= 0.6;
        } else {
            // Otherwise only one 16dp margin is removed, so the same example gives 1080 - 48 =
            // 1032.
            width -= UiUtils.dpToPx(16.0f);
        }
        int minWidth = UiUtils.dpToPx(72.0f);
        int maxWidth = UiUtils.dpToPx(100.0f);
        // 找一个能让每项宽度落在72dp~100dp之间的列数，找不到就按10列
        int size = 10;
        // Tries 1 to 10 columns and keeps the first whose cell width lies within 72dp to 100dp.
        // For 1032px with limits of 216px and 300px, the cells 1032, 516 and 344 are too wide and
        // 258 fits, so 4 columns. For the debug width of 561, 2 columns give 280.
        for(int i = 1; i <= 10; ++i) {
            int widthTmp = width / i;
            if(minWidth <= widthTmp && maxWidth >= widthTmp) {
                size = i;
                break;
            }
        }
        // Cell width handed to TargetAdapter is 1032 / 4 = 258px in the example; if no count
        // fitted, the width is split by 10.
        width /= size;
        cameraAdapter = new TargetAdapter(cameras, width);
    }

    /**
     *
     * @see ServiceInfoListener
     */
    private final ServiceInfoListener dispatcher;
    /**
     *
     * @see TargetAdapter
     */
    private final TargetAdapter cameraAdapter;
    /**
     *
     * @see Target
     */
    private final ArrayList<Target> cameras;

    @Override
    protected long getItemId(String item) {
        // The id comes from the item string's hash, so equal strings share an id.
        return item.hashCode();
    }

    @Override
    protected SecurityViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new SecurityViewHolder(inflater.inflate(R.layout.item_common_security, parent, false));
    }

    @Override
    public void onBindViewHolder(SecurityViewHolder holder, String item) {
        // Both counts stay 0 when no network is available, which sends the row to the empty state.
        int cameraCount = 0, securityCount = 0;
        GlobalNetwork globalNetwork = CoreData.getInstance().getCurrentNetwork();
        if(globalNetwork != null) {
            cameraCount = globalNetwork.countIpcEz();
            securityCount = globalNetwork.countSecurityConfigs(false);
        }
        if(cameraCount == 0 && securityCount == 0) {
            showEmptyState(holder);
        } else {
            // This branch is reached only with a non-null network, since a null network leaves
            // both counts at 0. The views are switched back on because a reused holder may still
            // be in the empty state.
            holder.getEmptyView().setVisibility(View.GONE);
            holder.getStatusView().setVisibility(View.VISIBLE);
            holder.getCameraView().setVisibility(View.VISIBLE);
            holder.getCountView().setVisibility(View.VISIBLE);

            // Passing true counts only the items that are on; the off count shown below is
            // securityCount minus this value.
            int onSecurityCount = globalNetwork.countSecurityConfigs(true);
            Logger.debug("SecurityBinder", "Security item: " + securityCount + ", on: " + onSecurityCount);
            // With no cameras and nothing on, the status reads as disabled in red; any camera or
            // any item that is on gives the green protection text.
            if(cameraCount == 0 && onSecurityCount <= 0) {
                holder.getEmptyView().setVisibility(View.GONE);
                holder.getStatusView().setText(R.string.security_is_disabled);
                holder.getStatusView().setTextColor(UiUtils.getColor(R.color.red));
            } else {
                holder.getStatusView().setText(R.string.safety_protection);
                holder.getStatusView().setTextColor(UiUtils.getColor(R.color.safeGreen));
            }
            holder.getCameraView().setText(UiUtils.formatString(R.string.camera_count, cameraCount));
            // The count text gets the total, on and off values. For example, 5 items with 2 on
            // gives 5, 2 and 3.
            holder.getCountView().setText(UiUtils.formatString(R.string.number_of_security_item, securityCount,
                    onSecurityCount, securityCount - onSecurityCount));
        }
        // The listener is set on every bind and always sends the security service info, whatever
        // the counts are.
        holder.getMoreView().setOnClickListener(view -> dispatcher.onServiceInfo(
                ServiceInfo.Companion.getSecurity()));
        RecyclerView recyclerView = holder.getRecycler();
        // Visibility follows only the camera list, not the network counts above.
        recyclerView.setVisibility(cameras.isEmpty() ? View.GONE : View.VISIBLE);
        recyclerView = holder.getRecycler();
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        SimpleItemAnimator simpleItemAnimator = itemAnimator instanceof SimpleItemAnimator
                ? (SimpleItemAnimator) itemAnimator : null;
        // With change animations off, refreshing a camera cell redraws it in place instead of
        // cross-fading it.
        if(simpleItemAnimator != null) {
            simpleItemAnimator.setSupportsChangeAnimations(false);
        }
        recyclerView = holder.getRecycler();
        ViewGroup recyclerParent = holder.getRecycler();
        // A new horizontal layout manager is set on every bind, before the shared adapter is
        // attached.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerParent.getContext(),
                RecyclerView.HORIZONTAL, false));
        recyclerView = holder.getRecycler();
        recyclerView.setAdapter(cameraAdapter);
    }
    /**
     * Shows only the empty message and hides the status, camera and count text; the more view and
     * the recycler are set by onBindViewHolder after this returns.
     */
    private void showEmptyState(SecurityViewHolder holder) {
        holder.getEmptyView().setVisibility(View.VISIBLE);
        holder.getStatusView().setVisibility(View.GONE);
        holder.getCameraView().setVisibility(View.GONE);
        holder.getCountView().setVisibility(View.GONE);
    }

    public final TargetAdapter getCameraAdapter() {
        return cameraAdapter;
    }

    public final ServiceInfoListener getDispatcher() {
        return dispatcher;
    }
}
