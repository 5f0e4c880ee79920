/*
 * Binds each device config to a status row with a name, an icon, click handling and an
 * online/offline label. The row view is tagged with an id built from this adapter and the config.
 * Device state is read in a posted IdRunnable, and the result is applied on the main-looper
 * handler only if the row still carries that tag. Clicks go to ItemClickListener, which opens the
 * device's control page.
 */
package com.oe.platform.android.styles.sim.device;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oe.platform.android.constant.Global;
import com.oe.platform.android.support.IdRunnable;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig.DeviceBaseConfig;
import com.ws.utils.logging.Logger;

import java.util.Objects;

import me.drakeet.multitype.ItemViewBinder;

/**
 * 设备的适配器
 *
 */
// Bind net config to the holder
public final class DeviceAdapter extends ItemViewBinder<DeviceBaseConfig, StatusViewHolder> {
    /**
     * Main-thread handler used to apply the status once the device state has been read.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Resolved once when the adapter is created; each bind looks up its device here by unique id.
     */
    private final GlobalNetwork globalNetwork = CoreData.getInstance().getCurrentNetwork();

    /**
     * Static accessor for the handler, used from the nested runnable.
     */
    public static final Handler getHandler(DeviceAdapter adapter) {
        return adapter.mainHandler;
    }

    @Override
    protected long getItemId(DeviceBaseConfig item) {
        // Combines this adapter's hash with the config's composite key; for example, a hash of 2
        // and a key of 5 give 2*31+5 = 67.
        return this.hashCode() * 31 + item.getCompositeKey();
    }

    @Override
    protected StatusViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_security_camera, parent, false);
        return new StatusViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(final StatusViewHolder holder, final DeviceBaseConfig item) {
        final long itemId;
        Logger.debug("IpEz", "Bind device: " + item.deviceName);
        holder.getNameView().setText(item.deviceName);
        // A new listener on each bind captures the config now shown in the row.
        holder.itemView.setOnClickListener(new ItemClickListener(item));
        itemId = getItemId(item);
        View itemView = holder.itemView;
        // 记录绑定的条目，异步回调时据此判断holder是否已被复用
        itemView.setTag(itemId);

        Global.imageLoader.loadDeviceIcon(item, holder.getIconView());

        // With no matching device, no status is posted and the status label and icon selection
        // are cleared.
        BaseDevice device = this.globalNetwork.getDevice(item.devId);


        if (device != null) {
            UiUtils.post(new IdRunnable(itemId) {
                @Override
                public void run() {
                    // Both values are captured here and passed to the handler as final locals.
                    final boolean online = device.hasLinkFlag();
                    final int connectState = device.getConnectState();

                    DeviceAdapter.getHandler(DeviceAdapter.this).post(new Runnable() {
                        @Override
                        public final void run() {
                            View boundView = holder.itemView;
                            // If the holder was rebound to another item in the meantime, its tag
                            // differs and the old result is dropped.
                            if (Objects.equals(boundView.getTag(), itemId)) {
                                holder.getIconView().setSelected(online);
                                // State 0 shows a green, selected online label and 1 a red offline
                                // label; any other state hides the label (0 is View.VISIBLE, 8 is
                                // View.GONE).
                                switch (connectState) {
                                    case 0:
                                        holder.getStatusView().setVisibility(View.VISIBLE);
                                        holder.getStatusView().setText(R.string.online);
                                        holder.getStatusView().setTextColor(UiUtils.getColor(R.color.green));
                                        holder.getStatusView().setSelected(true);
                                        break;
                                    case 1:
                                        holder.getStatusView().setVisibility(View.VISIBLE);
                                        holder.getStatusView().setText(R.string.offline);
                                        holder.getStatusView().setTextColor(UiUtils.getColor(R.color.red));
                                        holder.getStatusView().setSelected(false);
                                        break;
                                    default:
                                        holder.getStatusView().setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            });
        } else {
            holder.getIconView().setSelected(false);
            holder.getStatusView().setVisibility(View.GONE);
        }

    }
}
