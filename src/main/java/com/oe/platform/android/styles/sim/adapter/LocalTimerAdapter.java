/*
 * Binds a local timer item into a schedule row showing its time, repeat description, action text
 * and an optional colour swatch. Timers whose cmd top bit is set are shown as sterilization
 * on/off with a duration bucket instead of the normal action text. Tapping a row places the timer
 * and its device target in Global extras and opens TimerEditFragment from the current activity's
 * fragment.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oe.platform.android.App;
import com.oe.platform.android.activity.MainActivity;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.common.TimerCache;
import com.oe.platform.android.common.TimerCache.TimerItem;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.styles.sim.TimerEditFragment;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.Util;
import com.ws.utils.logging.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.drakeet.multitype.ItemViewBinder;

/**
 * 本地定时 Adapter
 *
 */
public final class LocalTimerAdapter extends ItemViewBinder<TimerCache.TimerItem, ScheduleViewHolder> {

    private final String className = LocalTimerAdapter.class.getSimpleName();
    /**
     * Formats in the default locale and the device time zone; one instance is reused for every
     * bind.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    @Override
    protected long getItemId(TimerItem item) {
        // Row ids come straight from TimerItem.hashCode, so two items with equal hashes share an
        // id.
        return item.hashCode();
    }

    @Override
    protected ScheduleViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.item_local_timer, parent, false);
        return new ScheduleViewHolder(itemView);
    }

    @Override
    protected void onBindViewHolder(ScheduleViewHolder holder, TimerItem item) {
        final BaseProt.ModeProt.EasyTimerProt prot = item.protocol;

        if (prot.noRepeatFlag()) {
            long seconds = prot.toLong();
            // UTC timers hold seconds, multiplied by 1000 for Date; the time is shown in local
            // time.
            holder.getTimeView().setText(this.timeFormat.format(new Date(seconds * 1000)));
        } else {
            // Non-UTC timers print hour and minute zero-padded, e.g. hour 7 and minute 5 give
            // "07:05".
            holder.getTimeView().setText(String.format(Locale.getDefault(), "%02d:%02d", prot.getHour(), prot.getMinute()));
        }
        holder.getRepeatView().setText(TimerItem.describe(prot));
        // Example: cmd 0x81 and args 0x2C take this branch because bit 0x80 is set.
        if ((prot.cmd & 0x80) != 0) {
            holder.getColorView().setVisibility(View.GONE);
            // 开 or 关
            boolean enableRef = (prot.cmd & 0x40) == 0;
            String enableRes = UiUtils.getStringRes(enableRef ? R.string.close_style : R.string.open_style);

            // 时长
            int minutes = ((prot.cmd & 0x3F) << 8) | (prot.args & 0xFF);
            int minutesRes;
            // Buckets are upper-inclusive: 30 shows half an hour, 45 shows one hour, and 300 from
            // the example falls past 240 to six hours.
            if (minutes <= 30) {
                minutesRes = R.string.half_an_hour;
            } else if (minutes <= 60) {
                minutesRes = R.string.one_hour;
            } else if (minutes <= 120) {
                minutesRes = R.string.two_hours;
            } else if (minutes <= 240) {
                minutesRes = R.string.four_hours;
            } else {
                minutesRes = R.string.six_hours;
            }
            String minutesRef = UiUtils.getStringRes(minutesRes);
            holder.getExecuteView().setText(UiUtils.formatString(R.string.execute_sterilization, new Object[]{enableRes, minutesRef}));
        } else {
            holder.getExecuteView().setText(item.describeAction(prot));
            // Only action types 2 and 3 show the swatch; type 3 on a light without CW support
            // keeps -1 as the tint.
            if (prot.getCmd() == 3 || prot.getCmd() == 2) {
                holder.getColorView().setVisibility(View.VISIBLE);
                int color = -1;
                if (prot.getCmd() == 3) {
                    if (NetworkConfig.DeviceTypes.LightTypes.hasCw(item.support)) {
                        Util.CwLevel cwLevel = prot.getCoolWarm();
                        if (cwLevel != null) {
                            // The level is divided by 255 to give the alpha, so level 255 gives
                            // full opacity and 0 gives none.
                            color = ThemeColors.orangeWithAlpha(cwLevel.getLevel() / 255.0d);
                        } else {
                            // A type-3 timer on a CW light without a CW level makes binding fail
                            // with NullPointerException.
                            throw new NullPointerException();
                        }
                    }
                } else {
                    Util.UIColor uiColor = prot.getColor();
                    if (uiColor != null) {
                        color = uiColor.toInt();
                    } else {
                        // Likewise a type-2 timer without a colour fails the bind.
                        throw new NullPointerException();
                    }
                }
                holder.getColorView().setTintColor(color);
            } else {
                holder.getColorView().setVisibility(View.GONE);
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View clickedView) {
                // 获得当前 Fragment
                MainActivity currentActivity = App.currentActivity;
                // A null current activity or fragment is logged and the tap is ignored.
                BaseFragment currentFragment = currentActivity != null ? currentActivity.getCurrentFragment() : null;
                if (currentFragment == null) {
                    Logger.error(LocalTimerAdapter.this.className, "Get current fragment is null!");
                    return;
                }

                // 跳转编辑界面
                GlobalNetwork globalNetwork = CoreData.getInstance().getCurrentNetwork();
                NetworkConfig.DeviceBaseConfig configOrLocal;
                // The tap also does nothing if there is no network or no config for the timer's
                // devId.
                if (globalNetwork != null && (configOrLocal = globalNetwork.getConfigOrLocal(item.devId)) != null) {
                    // Both extras are stored under keys supplied by TimerEditFragment's companion
                    // before the fragment opens, and the resolved device type goes in the bundle
                    // as "type".
                    Global.putExtra(TimerEditFragment.Companion.getTimerKey(), item);
                    Global.putExtra(TimerEditFragment.Companion.getTargetKey(), new Target(configOrLocal));

                    Bundle bundle = new Bundle();
                    bundle.putInt("type", configOrLocal.getResolvedType());
                    currentFragment.openFragmentWith(TimerEditFragment.class, bundle);
                }
            }
        });
    }
}
