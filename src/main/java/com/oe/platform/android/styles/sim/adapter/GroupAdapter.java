/*
 * Binds group targets as rows with on/off buttons and a device count. A tap on either button marks
 * the icon, records the state in SdkUtil.switchStates and sends the on/off action. It can also
 * push the target to the recent list, and it notifies config listeners on a serial pool. The
 * device count is computed off the bind path and posted back through a main-thread handler. The
 * result is applied only if the row's view tag still holds this item's id, which guards against
 * rows being recycled.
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
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.actions.OnOffContext;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.TaskPool;

public class GroupAdapter extends EmptyTargetBinder<GroupAdapter.GroupViewHolder> {

    /**
     * When true, each bound row gets the white translucent rounded background.
     */
    protected boolean highlightBackground = false;
    /**
     * When true, toggling a group also pushes it to the recent targets list.
     */
    protected boolean syncEnabled = false;
    /**
     * Moves the count result back onto the main thread before it touches views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public GroupAdapter() {
    }

    public GroupAdapter(boolean syncEnabled, boolean highlightBackground) {
        this.syncEnabled = syncEnabled;
        this.highlightBackground = highlightBackground;
    }

    @Override
    protected long getItemId(Target target) {
        return target.longHashCode(target.hashCode());
    }

    @Override
    public GroupViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
        return new GroupViewHolder(inflater.inflate(R.layout.item_common_group, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, Target target) {
        long id = getItemId(target);
        // The id stored here is what the delayed count callback compares before it writes text.
        holder.itemView.setTag(id);
        if (highlightBackground) {
            holder.itemView.setBackgroundResource(R.drawable.round_rect_white_alpha);
        }
        final NetworkConfig.ContentTrans subject = (NetworkConfig.ContentTrans) target.getSubject();
        Global.imageLoader.loadGroupIcon(subject, holder.icon);
        // A group with no recorded state shows as off.
        Boolean bool = SdkUtil.switchStates.get(target.shortId());
        if (bool == null) {
            bool = false;
        }
        holder.icon.setSelected(bool);
        holder.name.setText(target.name());
        View.OnClickListener onSwitchClickListener = (view) -> {
            // One listener serves both buttons: the on button gives true and the off button gives
            // false.
            boolean on = view == holder.onButton;
            holder.icon.setSelected(on);
            SdkUtil.switchStates.put(target.shortId(), on);
            UiUtils.zoomView(view);
            SdkUtil.sendAction(target.shortId(), new OnOffContext(on));
            if (syncEnabled) {
                RecentTargets.pushRecent(target, null);
            }
            // Config listeners are notified in order on the serial pool, not on the UI thread.
            TaskPool.getSerialPool().execute(() -> CoreData.getInstance().networkListeners.forEach(listener -> {
                listener.onContentChanged(SdkUtil.getCurrentNetwork(), subject, 0);
            }));
        };
        holder.onButton.setOnClickListener(onSwitchClickListener);
        holder.offButton.setOnClickListener(onSwitchClickListener);
        GlobalNetwork network = CoreData.getInstance().getCurrentNetwork();
        if (network != null) {
            // The run id combines this adapter's hash with the item id, so the same group in two
            // adapters gets different ids.
            long counterId = hashCode() * 31 + getItemId(target);
            UiUtils.post(new IdRunnable(counterId) {
                @Override
                public void run() {
                    // The count happens in the posted runnable. Only the text update is handed to
                    // the main handler.
                    final int count = network.countLinks(target.uniId(), false);
                    handler.post(() -> {
                        // The holder may have been rebound to another item meanwhile
                        Object tag = holder.itemView.getTag();
                        if (tag != null && tag instanceof Long && (long) tag == id) {
                            // For example, a count of 5 gives the "total" string, then 5, then the
                            // devices string.
                            holder.count.setText(UiUtils.getStringRes(R.string.total) + count + UiUtils.getStringRes(R.string.classifer_devices));
                        }
                    });
                }
            });
        } else {
            // With no network there is nothing to count, so the row shows zero immediately.
            holder.count.setText(UiUtils.getStringRes(R.string.total) + "0" + UiUtils.getStringRes(R.string.classifer_devices));
        }
        // This runs after the count setup, so the name and icon always get the shared target
        // listeners whether or not a network exists.
        AdapterHelper.setClickListeners(holder, holder.name, holder.icon, target);
    }

    /**
     * Resolves the group row's views once, from the common group layout.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {

        final ImageView icon;
        final TextView name;
        final TextView count;
        final TextView offButton;
        final TextView onButton;

        public GroupViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.ivIcon);
            name = view.findViewById(R.id.tvName);
            count = view.findViewById(R.id.tvCount);
            offButton = view.findViewById(R.id.tvOff);
            onButton = view.findViewById(R.id.tvOn);
        }
    }
}
