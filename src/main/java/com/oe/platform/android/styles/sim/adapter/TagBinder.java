/*
 * Binds a category tag row with an icon, a name, a device count and on and off buttons. A tapped
 * button asks the target's session, if there is one, to connect with an on or off context, and it
 * may record the target as recent. The count is read inside a posted IdRunnable. It is written
 * back through a main-looper handler only while the row's tag still holds this target's id, which
 * bind sets first.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.common.RecentTargets;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.support.IdRunnable;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.actions.OnOffContext;
import com.ws.up.frame.dispatch.MessageProcessor;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;

/**
 * 分类btn视图
 * @see EmptyTargetBinder
 * @see TagViewHolder
 */
public class TagBinder extends EmptyTargetBinder<TagBinder.TagViewHolder> {
    /**
     * Main-looper handler, so the count text is always set on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * When true, a button tap also pushes the target into the recent list.
     */
    protected boolean actionOnClick = false;
    /**
     * When true, rows get the round_rect_white_alpha background; when false, bind leaves the
     * background alone.
     */
    protected boolean roundBackground = false;

    public TagBinder() {
    }

    public TagBinder(boolean needAction, boolean roundBackground) {
        actionOnClick = needAction;
        this.roundBackground = roundBackground;
    }

    @Override
    protected long getItemId(Target target) {
        return target.longHashCode(target.hashCode());
    }

    @Override
    public TagViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new TagViewHolder(inflater.inflate(R.layout.item_common_tag, parent, false));
    }

    @Override
    public void onBindViewHolder(TagViewHolder h, Target target) {
        // The id is computed once and used both as the view tag and in the stale check below.
        final long itemId = getItemId(target);
        //设置个tag防止虚拟视图乱跑
        h.itemView.setTag(itemId);
        if (roundBackground) {
            h.itemView.setBackgroundResource(R.drawable.round_rect_white_alpha);
        }

        // The target's subject must be a NetworkAddressConfig for the icon load; any other type
        // fails the cast.
        Global.imageLoader.loadRoomIcon((NetworkConfig.NetworkAddressConfig) target.getSubject(), h.icon);
        h.nameView.setText(target.name());
        GlobalNetwork globalNetwork = CoreData.getInstance().getCurrentNetwork();
        // Both buttons share this listener, and comparing the clicked view with onView picks an on
        // or off context.
        View.OnClickListener onClick = v -> {
            UiUtils.zoomView(v);

            // The network is the one captured at bind time; without one, a tap only plays the
            // zoom.
            if (globalNetwork == null) {
                return;
            }
            MessageProcessor messageProcessor = globalNetwork.getSession(target.uniId());
            if (messageProcessor != null) {
                messageProcessor.ensureConnected(new OnOffContext(v == h.onView));
            }
            //记录最近使用过的
            if (actionOnClick) {
                RecentTargets.pushRecent(target, null);
            }
        };
        h.onView.setOnClickListener(onClick);
        h.offView.setOnClickListener(onClick);

        if (globalNetwork != null) {
            // Same key scheme as SocketBinder: the binder hash times 31 plus the item id.
            long key = hashCode() * 31 + getItemId(target);
            UiUtils.post(new IdRunnable(key) {
                @Override
                public void run() {
                    // The count is read inside the posted task, and only the text update goes
                    // through handler.
                    int targetCount = globalNetwork.getCount(target.uniId());
                    handler.post(() -> {
                        // The update is dropped if the row was rebound, because the tag must still
                        // be a Long equal to the id captured at bind.
                        if (h.itemView.getTag() == null || !(h.itemView.getTag() instanceof Long)) {
                            return;
                        }
                        long viewId = (long) h.itemView.getTag();
                        if (viewId != itemId) {
                            return;
                        }
                        // The text is the total label, then the count, then the devices label; a
                        // count of 12 sits between the two strings.
                        h.countView.setText(UiUtils.getStringRes(R.string.total) + targetCount +
                                UiUtils.getStringRes(R.string.classifer_devices));
                    });
                }
            });
        } else {
            // Without a network the count shows 0 straight away.
            h.countView.setText(UiUtils.getStringRes(R.string.total) + 0 +
                    UiUtils.getStringRes(R.string.classifer_devices));
        }

        // Hands the holder, name view, icon and target to AdapterHelper to set the click
        // listeners.
        AdapterHelper.setClickListeners(h, h.nameView, h.icon, target);
    }

    public static class TagViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView nameView;
        final TextView countView;
        final TextView offView;
        final TextView onView;

        public TagViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.ivIcon);
            nameView = itemView.findViewById(R.id.tvName);
            countView = itemView.findViewById(R.id.tvCount);
            offView = itemView.findViewById(R.id.tvOff);
            onView = itemView.findViewById(R.id.tvOn);
        }
    }
}
