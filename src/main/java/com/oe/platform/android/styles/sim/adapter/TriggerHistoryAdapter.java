/*
 * Renders one list row per NetworkConfig.NetworkMessage, showing a time, an icon and a text made
 * of the device name followed by an event description. The message's targetId is looked up in the
 * device map passed in by the owner. A found config supplies the name, the icon through
 * Global.imageLoader and a TargetClickListener for the row. The event text is chosen in order:
 * sensor trigger data if present, otherwise the first tag's scaled value formatted by tag id,
 * otherwise a generic status-change string.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.oe.platform.android.constant.Global;
import com.oe.platform.android.styles.sim.device.EventViewHolder;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.base.protocol.Tags;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;

import java.util.ArrayList;
import java.util.HashMap;

import me.drakeet.multitype.ItemViewBinder;

public final class TriggerHistoryAdapter extends ItemViewBinder<NetworkConfig.NetworkMessage, EventViewHolder> {

	/**
	 * Only the reference is stored, so entries the owner adds later are used on the next bind. A
	 * message whose targetId has no entry still binds, but with the unknown icon, no name and no
	 * click listener set.
	 */
	private final HashMap<UniId, NetworkConfig.DeviceBaseConfig> devices;

	public TriggerHistoryAdapter(HashMap<UniId, NetworkConfig.DeviceBaseConfig> deviceMap) {
		this.devices = deviceMap;
	}

	@Override
	protected long getItemId(NetworkConfig.NetworkMessage item) {
		// The row id is the message's int hashCode widened to long.
		return item.hashCode();
	}

	@NonNull
	@Override
	protected EventViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trigger_history, parent, false);
		return new EventViewHolder(itemView);
	}

	@Override
	protected void onBindViewHolder(@NonNull EventViewHolder holder, @NonNull NetworkConfig.NetworkMessage item) {
		// occurUtc is formatted by UiUtils.formatDateTime for the time label.
		holder.getTimeText().setText(UiUtils.formatDateTime(item.occurUtc));
		NetworkConfig.DeviceBaseConfig config = devices.get(item.targetId);

		StringBuilder builder = new StringBuilder();
		if (config != null) {
			builder.append(config.deviceName); //设备名称
			Global.imageLoader.loadDeviceIcon(config, holder.getIcon());//设置设备图标
			holder.itemView.setOnClickListener(new TargetClickListener(config));
		} else {
			holder.getIcon().setImageResource(R.drawable.icon_unknown);
			holder.itemView.setOnClickListener(null);
		}

		NetworkConfig.NetworkMessage.MessageTrigger trigger = item.getTrigger();
		ArrayList<NetworkConfig.NetworkMessage.MessageTag> tags = item.getTags();
		//触发消息显示传感器状态，其他消息显示第一个标签值，都没有则显示状态已变化的文字
		String event;
		if (trigger != null) {//表示传感器消息
			// Passes whether the device is unknown, together with the trigger's sensor data, so
			// the helper can word the status either way.
			event = SdkUtil.getSensorStatusText(config == null, trigger.sensors);
		} else if (tags != null && !tags.isEmpty()) { //其他普通消息，只显示第一个
			//获取标签值信息
			NetworkConfig.NetworkMessage.MessageTag tag = tags.get(0);
			// Each tag id has its own scaling, so every string below receives the scaled double
			// and not the raw tagValue.
			double tagValue = Tags.TagValueStat.scale(tag.tagId, tag.tagValue);

			// Starts empty, so a tag id that matches no branch below leaves only the device name,
			// or an empty text when the device is unknown.
			event = "";
			int tagId = tag.tagId;
			if (tagId == 35) {
				event = UiUtils.formatString(R.string.temp_n_degree, tagValue);
			} else if (tagId == 17) {
				event = UiUtils.formatString(R.string.internal_temp_n_degree, tagValue);
			} else if (tagId == 36) {
				event = UiUtils.formatString(R.string.humidity_n_percent, tagValue);
			} else if (tagId == 16) {
				event = UiUtils.formatString(R.string.battery_n_percent, tagValue);
			} else if (tagId == 41) {
				// The scaled value is truncated to a long level. 1 gives great, 2 good, 3 mild
				// pollution, and any other value, including 0 or a negative, gives severe
				// pollution. For example, 2.7 truncates to 2 and shows good.
				long kd = (long) tagValue;
				int msgRes = R.string.great;
				if (kd == 0x01L) {
					msgRes = R.string.great;
				} else if (kd == 0x02L) {
					msgRes = R.string.good;
				} else if (kd == 0x03L) {
					msgRes = R.string.mild_pollution;
				} else {
					msgRes = R.string.severe_pollution;
				}
				event = UiUtils.formatString(R.string.air_quality_n_level, UiUtils.getStringRes(msgRes));
			} else if (tagId == 42) {
				// Uses the same level mapping as the air-quality branch, but formats it into the
				// PM2.5 string.
				long kd = (long) tagValue;
				int msgRes = R.string.great;
				if (kd == 0x01L) {
					msgRes = R.string.great;
				} else if (kd == 0x02L) {
					msgRes = R.string.good;
				} else if (kd == 0x03L) {
					msgRes = R.string.mild_pollution;
				} else {
					msgRes = R.string.severe_pollution;
				}
				event = UiUtils.formatString(R.string.pm25_n_level, UiUtils.getStringRes(msgRes));
			} else if (tagId == 160) {
				event = UiUtils.formatString(R.string.power_consum_n_kwh, tagValue);
			} else if (tagId == 46) {
				// Ids 46, 47 and 48 show fixed strings and ignore the tag value.
				event = UiUtils.getStringRes(R.string.over_current);
			} else if (tagId == 47) {
				event = UiUtils.getStringRes(R.string.over_voltage);
			} else if (tagId == 48) {
				event = UiUtils.getStringRes(R.string.noload);
			}
		} else {
			event = UiUtils.getStringRes(R.string.status_change);
		}
		// The name and the event are joined with no separator, so any spacing must come from the
		// string resources.
		builder.append(event);
		holder.getEventText().setText(builder.toString());
	}

}
