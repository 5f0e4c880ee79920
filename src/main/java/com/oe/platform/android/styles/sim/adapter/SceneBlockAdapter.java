/*
 * Renders one scene block row: a header with the scene icon and title, a more control that
 * dispatches the scene service, and a horizontal inner list of scenes. The inner MultiTypeAdapter
 * is built once over the list given to the constructor and is shared by every bound row. It shows
 * NetworkStatusConfig items with SceneTileBinder and AutoScene items with SceneAdapter. The
 * constructor also fixes the row height that onCreateViewHolder applies.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.base.ServiceInfoListener;
import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.entity.ServiceInfo;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.replace.LinearLayoutManager;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.scene.AutoSceneManager;

import java.util.List;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

public final class SceneBlockAdapter extends ItemViewBinder<String, TargetBlockViewHolder> {
    /**
     * The constructor always replaces this value before any holder is created, so 180 is never
     * used as a height.
     */
    private int itemHeight = 180;
    private final MultiTypeAdapter innerAdapter;
    private final ServiceInfoListener dispatcher;
    private final List<Object> scenes;

    public static final MultiTypeAdapter getInnerAdapter(SceneBlockAdapter sceneBlockAdapter) {
        return sceneBlockAdapter.innerAdapter;
    }

    @Override
    protected long getItemId(String str) {
        // Uses the string's hash as the stable id; two different strings with equal hashes would
        // share an id.
        return str.hashCode();
    }

    @Override
    protected TargetBlockViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View view = layoutInflater.inflate(R.layout.item_common_target_block, viewGroup, false);
        // The width matches the parent; the height is the pixel value computed in the
        // constructor.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.itemHeight);
        TargetBlockViewHolder holder = new TargetBlockViewHolder(view);
        holder.getContent().setLayoutParams(layoutParams);
        return holder;
    }

    public SceneBlockAdapter(ServiceInfoListener serviceInfoListener, List<? extends Object> list) {
        this.dispatcher = serviceInfoListener;
        this.scenes = (List<Object>) list;
        this.innerAdapter = new MultiTypeAdapter(this.scenes);
        int screenWidth = UiUtils.getScreenWidth();
        // Same available-width formula as ServiceAdapter: width minus 16dp, or 60% of width minus
        // 48dp in debug mode.
        if (AppSettings.debugMode) {
            screenWidth = (int) (((double) (screenWidth - (UiUtils.dpToPx(16.0f) * 3))) * 0.6d);
        } else {
            screenWidth = screenWidth - UiUtils.dpToPx(16.0f);
        }
        int minHeight = UiUtils.dpToPx(72.0f);
        int maxHeight = UiUtils.dpToPx(100.0f);
        // Smallest divisor (at most 10) that puts the height between 72dp and 100dp.
        int divisor = 1;
        while (true) {
            if (divisor > 10) {
                divisor = 10;
                break;
            }
            // Example at 1080px and 3x density: W = 1032 and the bounds are 216..300px. W/1 to W/3
            // are too tall (344 at 3), W/4 = 258 fits, so the height is 258. If nothing fits, 10
            // is used even if W/10 is below 72dp.
            int height = screenWidth / divisor;
            if (minHeight <= height && maxHeight >= height) {
                break;
            }
            divisor++;
        }
        this.itemHeight = screenWidth / divisor;
        this.innerAdapter.register(NetworkConfig.NetworkStatusConfig.class, new SceneTileBinder());
        this.innerAdapter.register(AutoSceneManager.AutoScene.class, new SceneAdapter());
    }

    public final ServiceInfoListener getDispatcher() {
        return this.dispatcher;
    }

    @Override
    public void onBindViewHolder(TargetBlockViewHolder targetBlockViewHolder, String str) {
        targetBlockViewHolder.getIcon().setImageResource(R.drawable.icon_block_scene);
        targetBlockViewHolder.getNameView().setText(R.string.scene);
        targetBlockViewHolder.getEmptyView().setVisibility(View.GONE);
        targetBlockViewHolder.getRecycler().setVisibility(View.VISIBLE);
        targetBlockViewHolder.getMoreView().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SceneBlockAdapter.this.getDispatcher().onServiceInfo(ServiceInfo.Companion.getScene());
            }
        });
        RecyclerView recyclerView = targetBlockViewHolder.getRecycler();
        Context context = targetBlockViewHolder.getRecycler().getContext();
        // A new layout manager and the shared inner adapter are attached on every bind. The notify
        // is then posted through UiUtils.post rather than called inline.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        targetBlockViewHolder.getRecycler().setAdapter(this.innerAdapter);
        UiUtils.post(new Runnable() {
            @Override
            public final void run() {
                SceneBlockAdapter.getInnerAdapter(SceneBlockAdapter.this).notifyDataSetChanged();
            }
        });
    }

    /**
     * Rebinds every inner scene item without rebinding the outer row.
     */
    public final void refresh() {
        this.innerAdapter.notifyDataSetChanged();
    }
}
