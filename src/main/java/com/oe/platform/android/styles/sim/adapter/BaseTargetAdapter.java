/*
 * Binds a Target into a list row with its name, icon, online badge, an extra info line and on/off
 * buttons. Binding runs in two phases. The first reads cached state such as SdkUtil.switchStates
 * and the device's connect state. The second is an IdRunnable posted through UiUtils.post that
 * reads device protocol values, then hands its UI changes to the main-looper handler. The row's
 * view tag holds the item id set at bind time, and the second phase writes only if the tag still
 * matches, so a recycled row keeps its newer item. Subclasses choose the holder type T.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.App;
import com.oe.platform.android.activity.MainActivity;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.common.RecentTargets;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.router.PageRouter;
import com.oe.platform.android.styles.sim.SceneDetailFragment;
import com.oe.platform.android.styles.sim.SingleRoomFragment;
import com.oe.platform.android.support.IdRunnable;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.OnOffContext;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.UnsignedConversions;
import com.ws.utils.logging.Logger;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseTargetAdapter<T extends BaseTargetAdapter.TargetViewHolder> extends EmptyTargetBinder<T> {

	private static final String TAG = "w";
	/**
	 * The posted IdRunnable sends all of its view changes back through this main-looper handler.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * openDetailOnClick makes on/off taps also push the item to RecentTargets. whiteBackground
	 * applies the rounded white background on every bind.
	 */
	protected boolean openDetailOnClick = false;
	protected boolean whiteBackground = false;

	public BaseTargetAdapter() {
	}

	public BaseTargetAdapter(boolean openDetailOnClick, boolean whiteBackground) {
		this.openDetailOnClick = openDetailOnClick;
		this.whiteBackground = whiteBackground;
	}

	@Override
	protected long getItemId(@NotNull Target item) {
		// 为了能异步更新item，则每个item将id嵌入到tag中
		// 刷新状态时判断该tag是否为对应id
		return item.longHashCode(item.hashCode());
	}

	@Override
	public void onBindViewHolder(@NotNull T holder, @NotNull Target item) {
		long itemId = getItemId(item);
		// The tag is written before any asynchronous work starts, so the later check compares
		// against this bind's item.
		holder.itemView.setTag(itemId);
		if (whiteBackground) {
			holder.itemView.setBackgroundResource(R.drawable.round_rect_white_alpha);
		}
		final int shortId = item.shortId();

		holder.nameView.setText(item.name());
		// The default listeners come from AdapterHelper. For a unit sub-device whose parent config
		// is known, the row listener is replaced below.
		AdapterHelper.setClickListeners(holder, holder.nameView, holder.iconView, item);

		Global.imageLoader.loadDeviceIcon((NetworkConfig.DeviceBaseConfig) item.getSubject(), holder.iconView);

		int rawType = item.rawType();
		deviceBinding:
		if (item.isDevice()) {
			// 在线离线状态
			GlobalNetwork network = CoreData.getInstance().getCurrentNetwork();
			// With no network the device-specific binding is skipped, but the test mark, the top
			// marker and the on/off buttons are still bound.
			if (network == null) {
				break deviceBinding;
			}
			NetworkConfig.DeviceBaseConfig baseConfig = (NetworkConfig.DeviceBaseConfig) item.getSubject();
			// For a unit device with a resolvable parent, the row click opens a page whose bundle
			// carries the parent's short id, uniId, name and type, with isGroup false. The page
			// class itself is still routed from the item.
			if (baseConfig.hasUnitIndex()) {
				UniId parentId = baseConfig.getParentId();
				if (parentId != null) {
					NetworkConfig.DeviceBaseConfig config1 = network.getConfigOrLocal(parentId);
					if (config1 != null) {
						holder.itemView.setOnClickListener(view -> {
							RecentTargets.pushRecent(item, null);

							Bundle bundle = new Bundle();
							bundle.putInt("shortId", config1.shortId);
							bundle.putString("uniId", parentId.toString());
							bundle.putBoolean("isGroup", false);
							bundle.putString("name", config1.deviceName);
							bundle.putInt("type", config1.getResolvedType());
							Class pageClass = PageRouter.pageForTarget(item);
							if (pageClass == null && item.isTag()) {
								pageClass = SingleRoomFragment.class;
							}
							if (pageClass == null) {
								return;
							}
							MainActivity activity = App.currentActivity;
							if (activity == null) {
								return;
							}
							BaseFragment currentFragment = activity.getCurrentFragment();
							if (currentFragment == null) {
								return;
							}

							Global.setPendingValue(item.getSubject());
							if (item.isScene()) {
								Global.putExtra(SceneDetailFragment.Companion.getSceneRequest(), item.getSubject());
							}
							currentFragment.openFragmentWith(pageClass, bundle);
						});
					}
				}
			}
			BaseDevice device = network.getDevice(shortId);
			if (device != null) {
				int connectState = device.getConnectState();
				// The cached connect state is recorded per short id in SdkUtil.colorTempStates
				// before the badge is drawn.
				SdkUtil.colorTempStates.put(shortId, connectState);
				if (holder.statusView != null) {
					if (SdkUtil.isSupportedDevice(rawType)) {
						holder.statusView.setBackgroundResource(R.drawable.bg_online_offline);
						// Connect state 0 counts as online. State 1 counts as offline except for
						// gateways, which fall through and hide the badge. Any other state also
						// hides the badge.
						if (connectState == 0) {
							// 在线
							holder.statusView.setVisibility(View.VISIBLE);
							holder.statusView.setText(R.string.online);
							holder.statusView.setTextColor(UiUtils.getColor(R.color.green));
							holder.statusView.setSelected(true);
							holder.iconView.setEnabled(true);
							// ON_OFF-type items take the icon's selected state from protocol tag
							// 50, which must read exactly 1. The -1 default means unselected.
							if ("OnOff".equals(NetworkConfig.DeviceTypes.nameOf(item.rawType()))) {
								NetworkConfig.ProtocolMessage protocol = device.getConfigWithoutSync();
								long value = protocol.readLong(50, -1L);
								holder.iconView.setSelected(value == 1);
							}
						} else if (connectState == 1 && !NetworkConfig.DeviceTypes.DeviceTypeIds.isGateway(rawType)) {
							// 离线
							holder.statusView.setVisibility(View.VISIBLE);
							holder.statusView.setText(R.string.offline);
							holder.statusView.setTextColor(UiUtils.getColor(R.color.red));
							holder.statusView.setSelected(false);
							holder.iconView.setEnabled(false);
						} else {
							holder.statusView.setVisibility(View.GONE);
						}
					} else if (SdkUtil.hasLowBatteryTip(rawType)) {
						holder.statusView.setBackground(null);
						holder.statusView.setText(R.string.sleep_status);
						holder.statusView.setTextColor(UiUtils.getColor(R.color.subSbTextColor));
					} else {
						holder.statusView.setVisibility(View.GONE);
					}
				}

				// A missing cache entry counts as off. Other types are selected only when online,
				// cached on, and either a unit device or not a sub-device. For example, a
				// sub-device without a unit index always stays unselected here.
				Boolean aBoolean = SdkUtil.switchStates.get(shortId);
				boolean on = aBoolean == null ? false : aBoolean;
				if (!"OnOff".equals(NetworkConfig.DeviceTypes.nameOf(rawType))) {
					holder.iconView.setSelected(connectState == 0 && on && (baseConfig.hasUnitIndex() || !baseConfig.isSubDevice()));
				}

				// The task id combines this adapter with the item. hashCode() * 31 is computed in
				// int, so it can wrap before it is widened and added to the long item id.
				long baseId = hashCode() * 31;
				long asyncTaskId = baseId + getItemId(item);
				UiUtils.post(new IdRunnable(asyncTaskId) {
					@Override
					public void run() {
						// Reads the remaining time, tag 16 as battery, tag 50 as on/off and the
						// sub-item count. Missing tags default to -1.
						NetworkConfig.ProtocolMessage protocol = device.getConfigWithoutSync();
						long remainTime = device.getRemainTime();
						long battery = protocol.readLong(16, -1L);
						long tag_onoff = protocol.readLong(50, -1L);
						boolean on = tag_onoff == 1;
						int subItemCount = network.getSubItemCount(item.uniId());
						UnsignedConversions.ObjectRef<Object> collectiveInfo = new UnsignedConversions.ObjectRef<>(null);
						//连接状态
						boolean connected = device.updateConnectState() == 0;
						if (NetworkConfig.DeviceTypes.DeviceTypeIds.isGateway(rawType)) {
							collectiveInfo.value = network.getCollectiveInfo(item.uniId());
							connected = connected && collectiveInfo.value != null;
						}
						boolean deviceOnline = false;
						if (baseConfig.hasUnitIndex()) {
							Integer index = baseConfig.getProp("unitIndex", -1);
							UniId parentId = baseConfig.getParentId();
							// A negative unit index or a missing parent leaves the device offline.
							// For example, index 2 tests mask 4 in the parent's getDeviceTime.
							if (index >= 0 && parentId != null) {
								BaseDevice parent = network.getDeviceOf(parentId);
								if (parent != null && parent.hasLinkFlag()) {
									// 按单元序号检查父设备对应的位
									deviceOnline = ((1L << index) & parent.getDeviceTime()) != 0L;
								}
							}
						} else {
							deviceOnline = device.hasLinkFlag();
						}
						AtomicBoolean isOnlineNow = new AtomicBoolean(connected);
						Logger.debug(BaseTargetAdapter.TAG, device.getModel() + " on: " + deviceOnline + ", isOnlineNow: " + isOnlineNow);
						boolean finalClose = on;
						boolean finalOnline = deviceOnline;
						BaseTargetAdapter.this.handler.post(() -> {
							Object tragetId = holder.itemView.getTag();
							// The result is dropped when the row's tag no longer equals the itemId
							// captured at bind time, meaning the row was rebound since.
							if (!(tragetId instanceof Long) || (Long) tragetId != itemId) return;
							final NetworkConfig.DeviceBaseConfig subject = (NetworkConfig.DeviceBaseConfig) item.getSubject();
							// Mirrors the first-phase rules, but uses the freshly read tag 50 and
							// link state instead of the cached values.
							if ("OnOff".equals(NetworkConfig.DeviceTypes.nameOf(rawType))) {
								holder.iconView.setSelected(finalClose);
							} else {
								holder.iconView.setSelected(isOnlineNow.get() && finalOnline && (subject.hasUnitIndex() || !subject.isSubDevice()));
							}
							SdkUtil.switchStates.put(shortId, finalOnline);// 保存开关状态
							if (holder.extraView == null) {
								return;
							}
							// A gateway without collective info shows red not-configured text and
							// hides the badge. With collective info, the badge shows only when the
							// gateway is connected.
							if (NetworkConfig.DeviceTypes.DeviceTypeIds.isGateway(rawType)) {
								if (collectiveInfo.value == null) {
									holder.extraView.setVisibility(View.VISIBLE);
									holder.extraView.setTextColor(UiUtils.getColor(R.color.red));
									holder.extraView.setText(R.string.wifi_no_config);
									if (holder.statusView != null) {
										holder.statusView.setVisibility(View.GONE);
									}
								} else {
									if (isOnlineNow.get() && holder.statusView != null) {
										holder.statusView.setVisibility(View.VISIBLE);
									} else {
										if (holder.statusView != null) {
											holder.statusView.setVisibility(View.GONE);
										}
									}
								}
							} else if (rawType == NetworkConfig.DeviceTypes.AccessTypes.curtain && remainTime >= 0) {
								holder.extraView.setVisibility(View.VISIBLE);
								holder.extraView.setText(UiUtils.formatString(R.string.curtain_percent, 100 - remainTime));
								holder.extraView.setTextColor(UiUtils.getColor(R.color.subSbTextColor));
							} else if (rawType == NetworkConfig.DeviceTypes.DeviceTypeIds.authToolAll && subItemCount <= 0) {
								// 授权工具未指定房间，显示“未指定房间
								holder.extraView.setVisibility(View.VISIBLE);
								holder.extraView.setText(R.string.auth_tool_not_in_any_room);
								holder.extraView.setTextColor(UiUtils.getColor(R.color.red));
							} else {
								Logger.verbose(BaseTargetAdapter.TAG, item.name() + " battery : " + battery);
								// Battery is shown only when it is positive, so both the -1
								// missing-tag default and 0 hide the line. For example, 85 is
								// formatted as "85%".
								if (battery > 0) {
									// 正常显示
									holder.extraView.setText(UiUtils.formatString(R.string.battery, (battery + "%")));
									holder.extraView.setVisibility(View.VISIBLE);
								} else {
									holder.extraView.setVisibility(View.GONE);
								}
							}
						});
					}
				});
				// The switch layout is visible only for sensor class ids. Rows with no device
				// object always hide it.
				holder.switchLayout.setVisibility(SdkUtil.isSensorType(device.getClassId()) ? View.VISIBLE : View.GONE);
			} else {
				holder.switchLayout.setVisibility(View.GONE);
			}
		}
		// Non-release items show the test mark. A positive weight shows the top marker.
		holder.testMarkView.setVisibility(item.isRelease() ? View.GONE : View.VISIBLE);
		holder.topView.setVisibility(item.getWeight() > 0 ? View.VISIBLE : View.GONE);

		holder.onView.setOnClickListener(view -> {
			if (Global.isDemoMode || Global.isLocalMode) {
				// 点击生效，不再等网关上报
				SdkUtil.switchStates.put(shortId, true);
			}
			UiUtils.zoomView(view);
			// Both buttons send OnOffContext to the item's short id through SdkUtil.sendAction. In
			// other modes, the cached state changes only through the asynchronous refresh.
			SdkUtil.sendAction(item.shortId(), new OnOffContext(true));
			if (openDetailOnClick) {
				RecentTargets.pushRecent(item, null);
			}
		});
		holder.offView.setOnClickListener(view -> {
			if (Global.isDemoMode || Global.isLocalMode) {
				// 点击生效，不再等网关上报
				SdkUtil.switchStates.put(shortId, false);
			}
			UiUtils.zoomView(view);
			SdkUtil.sendAction(item.shortId(), new OnOffContext(false));
			if (openDetailOnClick) {
				RecentTargets.pushRecent(item, null);
			}
		});
	}

	/**
	 * Views are looked up once per holder. statusView and extraView are null-checked during
	 * binding, but the other views are used directly, so the layout must contain them.
	 */
	public static class TargetViewHolder extends RecyclerView.ViewHolder {
		public ImageView iconView, testMarkView, topView;
		public TextView nameView, statusView, extraView, onView, offView;
		public LinearLayout switchLayout;

		public TargetViewHolder(View itemView) {
			super(itemView);
			iconView = itemView.findViewById(R.id.ivIcon);
			testMarkView = itemView.findViewById(R.id.ivTestMark);
			topView = itemView.findViewById(R.id.ivTop);
			nameView = itemView.findViewById(R.id.tvName);
			statusView = itemView.findViewById(R.id.tvStatus);
			extraView = itemView.findViewById(R.id.tvExtra);
			offView = itemView.findViewById(R.id.tvOff);
			onView = itemView.findViewById(R.id.tvOn);
			switchLayout = itemView.findViewById(R.id.llSwitch);
		}
	}
}
