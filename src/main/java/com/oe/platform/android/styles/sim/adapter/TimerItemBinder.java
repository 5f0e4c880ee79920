/*
 * Binds a single timer summary card. The card shows when the next run happens, what it does, its
 * name and its schedule, or an empty placeholder when no timer is set. The card's state is held in
 * the binder and not in the item string, so the caller must set the time, target and config
 * through the setters before the list binds. Tapping the "more" text sends a timer ServiceInfo to
 * the dispatcher.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oe.platform.android.base.ServiceInfoListener;
import com.oe.platform.android.entity.ServiceInfo;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.util.AppDiagnostics;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;

import me.drakeet.multitype.ItemViewBinder;

public final class TimerItemBinder extends ItemViewBinder<String, TimerViewHolder> {

    private final ServiceInfoListener dispatcher;
    private final SimpleDateFormat timeFormat;
    /**
     * The next run time in epoch milliseconds. It is compared against today's range and formatted
     * as HH:mm.
     */
    private long timeMillis;
    /**
     * Its name fills the action text. When it is null, the text gets an empty string in its place.
     */
    private Target target;
    /**
     * When this is null, onBindViewHolder shows only the empty text. It is set through setConfig.
     */
    private NetworkConfig.CreateRunItem config;

    public TimerItemBinder(ServiceInfoListener serviceInfoListener) {
        dispatcher = serviceInfoListener;
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    @Override
    protected long getItemId(String str) {
        // The id is only as stable as the string's hash, so equal strings share an id.
        return str.hashCode();
    }

    @Override
    protected TimerViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View inflate = layoutInflater.inflate(R.layout.item_common_timer, viewGroup, false);
        return new TimerViewHolder(inflate);
    }

    public final void setTimeMillis(long millis) {
        timeMillis = millis;
    }

    public final void setTarget(Target target2) {
        target = target2;
    }

    /**
     * Reads the binder's fields and not the item string. A rebind after a setter call is what
     * makes a new time, target or config appear.
     */
    @Override
    public void onBindViewHolder(TimerViewHolder timerViewHolder, String str) {
        timerViewHolder.getMoreText().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                getDispatcher().onServiceInfo(ServiceInfo.Companion.getTimer());
            }
        });
        NetworkConfig.CreateRunItem createRunItem = config;
        // With no config, only the empty text stays visible. The method returns early, so the
        // action, label and schedule texts are left untouched.
        if (createRunItem == null) {
            timerViewHolder.getEmptyText().setVisibility(View.VISIBLE);
            timerViewHolder.getActionLayout().setVisibility(View.GONE);
            timerViewHolder.getInfoLayout().setVisibility(View.GONE);
            timerViewHolder.getMainText().setVisibility(View.GONE);
            return;
        }
        timerViewHolder.getEmptyText().setVisibility(View.GONE);
        timerViewHolder.getActionLayout().setVisibility(View.VISIBLE);
        timerViewHolder.getInfoLayout().setVisibility(View.VISIBLE);
        timerViewHolder.getMainText().setVisibility(View.VISIBLE);
        Pair todayRange = AppDiagnostics.Companion.getTodayRange();
        // The weekday is only shown when the next run is not within the current day
        boolean isToday = ((Number) todayRange.first).longValue() <= timeMillis && ((Number) todayRange.second).longValue() >= timeMillis;
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(timeMillis);
        // A short weekday name in the default locale.
        String displayName = instance.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        TextView mainText = timerViewHolder.getMainText();
        Object[] objArr = new Object[2];
        // For a run tomorrow at 07:30 the arguments become, for example, "Tue," and "07:30". For a
        // run today the first argument is "", so only the time shows.
        objArr[0] = isToday ? "" : displayName + ",";
        objArr[1] = timeFormat.format(Long.valueOf(timeMillis));
        mainText.setText(UiUtils.formatString(R.string.next_timer_at, objArr));
        Object obj = config.action;
        if (obj instanceof NetworkConfig.ActionConfig.RgbcwConfig) {
            NetworkConfig.ActionConfig.RgbcwConfig rgbcwConfig = (NetworkConfig.ActionConfig.RgbcwConfig) obj;
            Collection nodes = rgbcwConfig.rgbcw.state.nodes;
            // With an empty node list, neither the action text nor the icon is updated in this
            // branch.
            if (!nodes.isEmpty()) {
                TextView actionText = timerViewHolder.getActionText();
                Object[] objArr2 = new Object[1];
                Target target2 = target;
                objArr2[0] = target2 != null ? target2.name() : null;
                if (objArr2[0] == null) {
                    objArr2[0] = "";
                }
                actionText.setText(UiUtils.formatString(R.string.change_target_color, objArr2));
                // Only the first node decides the icon colour. An explicit colour wins over a
                // colour tone, and with neither the icon is hidden.
                BaseProt.ModeProt.RgbcwProt.RgbcwNodeProt node = rgbcwConfig.rgbcw.state.nodes.get(0);
                if (node.hasColor()) {
                    Util.UIColor color = node.getColor();
                    timerViewHolder.getActionIcon().setVisibility(View.VISIBLE);
                    timerViewHolder.getActionIcon().setImageDrawable(UiUtils.getTintedDrawable(R.drawable.shape_circle, color.toArgb()));
                } else if (node.hasCoolWarm()) {
                    timerViewHolder.getActionIcon().setVisibility(View.VISIBLE);
                    timerViewHolder.getActionIcon().setImageDrawable(UiUtils.getTintedDrawable(R.drawable.shape_circle, ThemeColors.orangeWithAlpha(node.getCoolWarm().b)));
                } else {
                    timerViewHolder.getActionIcon().setVisibility(View.GONE);
                }
            }
        } else if (obj instanceof NetworkConfig.ActionConfig.OnOffConfig) {
            TextView actionText2 = timerViewHolder.getActionText();
            Object[] objArr3 = new Object[1];
            Target target3 = target;
            objArr3[0] = target3 != null ? target3.name() : null;
            if (objArr3[0] == null) {
                objArr3[0] = "";
            }
            actionText2.setText(UiUtils.formatString(((NetworkConfig.ActionConfig.OnOffConfig) obj).onOff ? R.string.target_execute_on : R.string.target_execute_off, objArr3));
            timerViewHolder.getActionIcon().setVisibility(View.GONE);
        }
        // An empty or null name falls back to the "ungrouped" string.
        timerViewHolder.getLabel().setText(TextUtils.isEmpty(config.name) ? UiUtils.getStringRes(R.string.ungrouped) : config.name);
        // Weekly timers list their weekdays. Every other type shows the local date.
        timerViewHolder.getWhenText().setText(config.getType() == NetworkConfig.TimerType.WEEKLY ? UiUtils.formatWeekdays(config.getWeeklyDays()) : UiUtils.formatDate(config.getLocalTime()));
    }

    /**
     * This only stores the value. The list has to rebind the item before the new config shows.
     */
    public final void setConfig(NetworkConfig.CreateRunItem createRunItem) {
        config = createRunItem;
    }

    public final ServiceInfoListener getDispatcher() {
        return dispatcher;
    }
}
