/*
 * Binds one device config into a target row that shows its name and icon, a warning-coloured line
 * for the single tag type fixed at construction, and on/off buttons. The icon's selected state is
 * first set from the cached switch state and the connect state. A task posted through UiUtils then
 * refreshes it from the device's link flag and returns the result through mainHandler. The item id
 * stored as the row's tag lets that late result be dropped if the row has been recycled for
 * another config. The on/off buttons send commands through the two listener classes.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.oe.platform.android.constant.Global;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.styles.sim.SimMaintainFragment;
import com.oe.platform.android.support.IdRunnable;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.base.protocol.Tags;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.UnsignedConversions;
import com.ws.utils.logging.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

import me.drakeet.multitype.ItemViewBinder;

public final class AbnormalDeviceAdapter extends ItemViewBinder<NetworkConfig.DeviceBaseConfig, BaseTargetAdapter.TargetViewHolder> {

    /**
     * Chooses both which TLV value is read from each config and which text template is used, so
     * one adapter instance shows one kind of abnormality for every row.
     */
    private final int tagType;
    private final String className = AbnormalDeviceAdapter.class.getSimpleName();

    public AbnormalDeviceAdapter(int tagType)
    {
        this.tagType = tagType;
    }

    public final String getClassName() {
        return className;
    }

    /**
     * Bound to the main looper, so anything posted from the background refresh runs on the UI
     * thread; one handler is shared by all rows of this adapter.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    protected BaseTargetAdapter.TargetViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
        return new BaseTargetAdapter.TargetViewHolder(layoutInflater.inflate(R.layout.item_abnormal_device, parent, false));
    }

    @Override
    protected void onBindViewHolder(BaseTargetAdapter.TargetViewHolder holder, NetworkConfig.DeviceBaseConfig config) {
        // Boxed as a Long by setTag; the delayed callback compares against this exact boxed type,
        // so storing an int or String here would make every refresh be discarded.
        long itemId = getItemId(config);
        holder.itemView.setTag(itemId);

        final int shortId = config.shortId;

        holder.nameView.setText(config.deviceName);
        Global.imageLoader.loadDeviceIcon(config, holder.iconView);

        // The text views are null-checked because the row layout may lack them; the other views
        // used below are not checked.
        if (holder.statusView != null) {
            holder.statusView.setVisibility(View.GONE);
        }

        if (holder.extraView != null) {
            holder.extraView.setVisibility(View.VISIBLE);
        }

        if (holder.extraView != null) {
            holder.extraView.setTextColor(UiUtils.getColor(R.color.warning));
        }

        // Read with default 0L when the tag is missing and scaled for the tag type. It is computed
        // even for the offline tag, where it is unused.
        double typeStatValue = Tags.TagValueStat.scale(tagType, config.getLongTlv(tagType, 0L));
        if (holder.extraView != null) {
            String text = "";
            if (tagType == SimMaintainFragment.Companion.getOfflineFilter().getTagId()) {
                // A positive lastReceiveUtc is subtracted from System.currentTimeMillis() to give
                // the elapsed duration shown; zero or a negative value means the device was never
                // seen, so never_online is used.
                text = config.lastReceiveUtc > 0 ? UiUtils.formatString(R.string.offline_more_than, new Object[]{UiUtils.formatDuration(System.currentTimeMillis() - config.lastReceiveUtc)}) : UiUtils.getStringRes(R.string.never_online);
            } else if(tagType == 17) {
                // 内置温度
                text = UiUtils.formatString(R.string.internal_temp_n_degree, new Object[]{Double.valueOf(typeStatValue)});
            } else if(tagType == 16) {
                // 电池电量
                text = UiUtils.formatString(R.string.battery_n_percent, new Object[]{Double.valueOf(typeStatValue)});
            } else if(tagType == 160) {
                // 总用电量
                text = UiUtils.formatString(R.string.power_consum_n_kwh, new Object[]{Double.valueOf(typeStatValue)});
            } else if(tagType == 35) {
                // 温度
                text = UiUtils.formatString(R.string.temp_n_degree, new Object[]{Double.valueOf(typeStatValue)});
            } else if(tagType == 36) {
                // 湿度
                text = UiUtils.formatString(R.string.humidity_n_percent, new Object[]{Double.valueOf(typeStatValue)});
            } else if(tagType == 42) {
                // PM2.5
                long pmLevel = (long) typeStatValue;
                // The scaled value is truncated to a whole level, so 2.7 becomes 2 and shows good;
                // anything outside 1 to 3, including 0 from a missing tag, shows severe_pollution.
                int pmLevelRes;
                if (pmLevel == 1L) {
                    pmLevelRes = R.string.great;
                } else if (pmLevel == 2L) {
                    pmLevelRes = R.string.good;
                } else if (pmLevel == 3L) {
                    pmLevelRes = R.string.mild_pollution;
                } else {
                    pmLevelRes = R.string.severe_pollution;
                }

                text = UiUtils.formatString(R.string.pm25_n_level, new Object[]{UiUtils.getStringRes(pmLevelRes)});

            } else if (tagType == 41) {
                // 空气质量
                long aqLevel = (long) typeStatValue;
                // Same truncation and level mapping as the PM2.5 branch, only with the air-quality
                // template.
                int aqLevelRes;
                if (aqLevel == 1L) {
                    aqLevelRes = R.string.great;
                } else if (aqLevel == 2L) {
                    aqLevelRes = R.string.good;
                } else if (aqLevel == 3L) {
                    aqLevelRes = R.string.mild_pollution;
                } else {
                    aqLevelRes = R.string.severe_pollution;
                }

                text = UiUtils.formatString(R.string.air_quality_n_level, new Object[]{UiUtils.getStringRes(aqLevelRes)});
            }

            // A tag type matched by no branch sets empty text, which clears whatever a recycled
            // row showed before.
            holder.extraView.setText(text);
        }

        final int deviceType = config.getResolvedType();
        // With no network, binding stops after the text: switch row visibility, marks and click
        // listeners are not touched.
        final GlobalNetwork network = CoreData.getInstance().getCurrentNetwork();
        if (network != null) {
            final BaseDevice device = network.getDevice(shortId);
            if (device != null) {
                Boolean switched = SdkUtil.switchStates.get(shortId);
                // A device with no cached switch state is treated as switched off.
                final boolean switchOn = switched != null ? switched : false;
                // A one-element array lets the anonymous task below change the online flag;
                // connect state 0 is the only value counted as online.
                final boolean[] online = {device.getConnectState() == 0};
                // Initial guess from cached data only: selected needs online, switched on, not a
                // sub-device and no unit index.
                holder.iconView.setSelected(online[0] && switchOn && !config.isSubDevice() && !config.hasUnitIndex());
                // 异步刷新状态，结果回到主线程
                UiUtils.post(new IdRunnable(hashCode() * 31 + getItemId(config)) {
                    @Override
                    public void run() {
                        device.getConfigWithoutSync();
                        final UnsignedConversions.ObjectRef col = new UnsignedConversions.ObjectRef(null);
                        // For collective gateways, online also requires the network to hold
                        // collective info for the config's devId.
                        if (NetworkConfig.DeviceTypes.DeviceTypeIds.isGateway(deviceType)) {
                            col.value = network.getCollectiveInfo(config.devId);
                            online[0] = online[0] && col.value != null;
                        }
                        final boolean linked = device.hasLinkFlag();
                        // Snapshot of the final online result handed to the main-thread runnable.
                        AtomicBoolean isOnlineNow = new AtomicBoolean(online[0]);
                        Logger.debug(AbnormalDeviceAdapter.this.getClassName(), device.getModel() + " on: " + linked + ", isOnlineNow: " + isOnlineNow);
                        mainHandler.post(new Runnable() {

                            @Override
                            public final void run() {
                                View view = holder.itemView;
                                Object tag = view.getTag();

                                // 设置的时候必须设置长整型数据 setTag(id)
                                if (tag instanceof Long && tag.equals(Long.valueOf(itemId))) {
                                    ImageView imageView = holder.iconView;
                                    boolean isOnline = isOnlineNow.get();
                                    // The refreshed state uses the link flag in place of the
                                    // cached switch state and ignores unit index. The flag is
                                    // written back to switchStates, so the next bind starts from
                                    // it.
                                    imageView.setSelected((!isOnline || !linked || config.isSubDevice()) ? false : true);
                                    SdkUtil.switchStates.put(shortId, linked);
                                }
                            }
                        });
                    }
                });
                // The switch row appears only for sensor class ids.
                holder.switchLayout.setVisibility(SdkUtil.isSensorType(device.getClassId()) ? View.VISIBLE : View.GONE);
            } else {
                holder.switchLayout.setVisibility(View.GONE);
            }
            // Test and top marks are always hidden on these rows.
            holder.testMarkView.setVisibility(View.GONE);
            holder.topView.setVisibility(View.GONE);
            // Name and icon clicks are wired through AdapterHelper with a fresh Target built from
            // the config.
            AdapterHelper.setClickListeners(holder, holder.nameView, holder.iconView, new Target(config));
            // 发送开指令给设备
            holder.onView.setOnClickListener(new AbnormalDeviceEnableListener(config));
            // 发送关指令给设备
            holder.offView.setOnClickListener(new AbnormalDeviceDisableListener(config));
        }
    }
}
