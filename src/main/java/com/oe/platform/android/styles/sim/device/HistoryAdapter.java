/*
 * Binds TriggerHistory items to rows showing the device name and icon, a sensor status text and
 * the formatted time. The list and the device map come from SecurityHistoryPage and are only read
 * here. The page fills the map and must call notifyDataSetChanged after setHistories.
 */
package com.oe.platform.android.styles.sim.device;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.constant.Global;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.frame.network.NetworkConfig;

import java.util.HashMap;
import java.util.List;

public final class HistoryAdapter extends RecyclerView.Adapter<EventViewHolder>
{
    /**
     * Not final, because setHistories replaces it with a filtered list.
     */
    private List<? extends NetworkConfig.Message.TriggerHistory> histories;
    private final HashMap<Integer, NetworkConfig.DeviceBaseConfig> deviceMap;
    
    public HistoryAdapter(List<? extends NetworkConfig.Message.TriggerHistory> histories, HashMap<Integer,
        NetworkConfig.DeviceBaseConfig> deviceMap)
    {
        this.histories = histories;
        this.deviceMap = deviceMap;
    }
    
    @NonNull
    @Override
    public EventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
            .item_trigger_history, parent, false);
        return new EventViewHolder(view);
    }
    
    @Override
    public int getItemCount()
    {
        return histories.size();
    }
    
    @Override
    public void onBindViewHolder(@NonNull EventViewHolder holder, int position)
    {
        // A known device gets its name and a loaded icon. For an unknown device the text starts
        // with no name and the icon comes from its sensor set.
        NetworkConfig.Message.TriggerHistory trigger = histories.get(position);
        
        // Try to get the device information
        NetworkConfig.DeviceBaseConfig conf = deviceMap.get(trigger.sid);
        StringBuilder sb = new StringBuilder();
        
        if (conf != null){
            sb.append(conf.deviceName);
           Global.imageLoader.loadDeviceIcon(conf, holder.getIcon());
        }
        else
            // Unknown device, determine the sensor type according to sensor set
            bindIcon(trigger, holder.getIcon());
        
        // The flag tells the helper whether the device is unknown.
        sb.append(SdkUtil.getSensorStatusText(conf == null, trigger.sensors));
        holder.getEventText().setText(sb.toString());
        holder.getTimeText().setText(UiUtils.formatDateTime(trigger.time));
    }
    
    private void
    bindIcon(NetworkConfig.Message.TriggerHistory trigger, ImageView ivIcon)
    {
        int iconId;
        
        // Pyroelectric infrared sensor
        if (trigger.sensors != null && trigger.sensors.ir != null)
            iconId = R.drawable.icon_pyroelec_infra;
        
        // Door and window sensor
        else if (trigger.sensors != null && trigger.sensors.doorSensor != null)
            iconId = R.drawable.icon_door_sensor;
        
        else
            iconId = R.drawable.icon_unknown;
        
        ivIcon.setImageResource(iconId);
    }
    
    /**
     * Does not notify, so the caller must call notifyDataSetChanged.
     */
    public final void setHistories(@NonNull List<? extends NetworkConfig.Message.TriggerHistory> histories)
    {
        this.histories = histories;
    }
}
