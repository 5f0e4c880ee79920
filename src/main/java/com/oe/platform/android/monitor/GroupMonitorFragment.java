/*
 * Shows per-device statistics for one group, chosen by a short id and a statistic type read from
 * the fragment arguments. createContentView binds the views and wires two tabs that switch one
 * adapter between a counted list and a not-counted list. It then builds both lists on a background
 * task from the group's route entries, summing each device's integer entry into total. The UI
 * thread fills in the tab labels, adapter and total, then posts statisticsTask to a serial pool,
 * which checks one device per run by index. showCounted, the two lists, total and index are shared
 * by the background task, the serial pool and the UI thread.
 */
package com.oe.platform.android.monitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.entity.TagInfo;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;
import com.oe.platform.android.widget.replace.LinearLayoutManager;
import com.oe.platform.android.widget.replace.StableIdAdapter;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkEventDispatcher;
import com.ws.utils.TaskPool;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组设备监控
 */

public class GroupMonitorFragment extends TitleBarFragment {
  private RelativeLayout titleBar2;
  private TintImageView backButton;
  private TextView titleView;
  private TextView consumptionView;
  private LinearLayout statisticsLayout;
  private TextView statisticsText;
  private View statisticsIndicator;
  private LinearLayout notStatisticsLayout;
  private TextView notStatisticsText;
  private View notStatisticsIndicator;
  private RecyclerView targetList;
  private LinearLayout totalLayout;
  /**
   * Stays -1 when there are no arguments, and -1 is still used for the route lookup.
   */
  private int shortId = -1;
  /**
   * Entry key read from each device's config; 81 is the argument default and shows the total panel
   * and power title, while any other value shows the temperature title.
   */
  private int deviceType;
  /**
   * Running sum over counted devices, changed by both the build task and statisticsTask.
   */
  private long total = 0;
  private TargetAdapter adapter;
  /**
   * Selects the list the adapter serves; only the tab click listeners flip it.
   */
  private boolean showCounted = true;
  private ArrayList<TargetItem> countedItems = new ArrayList<>();
  private ArrayList<TargetItem> notCountedItems = new ArrayList<>();

  /**
   * Pairs a device config with its reading, where -1 marks a device with no reading. Equality
   * compares devId only, so a list remove finds an item by device whatever its value.
   */
  class TargetItem {
    public NetworkConfig.DeviceBaseConfig config;
    public long value;

    public TargetItem(NetworkConfig.DeviceBaseConfig config, long value) {
      this.config = config;
      this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj != null && obj instanceof TargetItem) {
        TargetItem item = (TargetItem) obj;
        return item.config.devId.equals(this.config.devId);
      }

      return false;
    }
  }

  /**
   * Positions index straight into the list that showCounted selects, and item ids come from the
   * config's composite key.
   */
  public class TargetAdapter extends StableIdAdapter<TargetAdapter.TargetViewHolder> {
    @Override
    public TargetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new TargetViewHolder(
        LayoutInflater.from(getActivity())
          .inflate(R.layout.item_group_monitor, parent, false));
    }

    public class TargetViewHolder extends RecyclerView.ViewHolder {
      ImageView icon;

      TextView nameText;

      TextView statisticsText;

      public TargetViewHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.iv_icon);
        nameText = itemView.findViewById(R.id.tv_name);
        statisticsText = itemView.findViewById(R.id.tv_statistics);

      }
    }

    /**
     * A position is valid only against the current list, which is why every flip of showCounted is
     * followed by notifyDataSetChanged.
     */
    private TargetItem getItem(int pos) {
      return showCounted ? countedItems.get(pos) : notCountedItems.get(pos);
    }

    @Override
    public long getItemId(int pos) {
      TargetItem item = getItem(pos);
      return item.config.getCompositeKey();
    }

    @Override
    public int getItemCount() {
      if (showCounted) {
        return countedItems.size();
      } else {
        return notCountedItems.size();
      }
    }

    @Override
    public void onBindViewHolder(TargetViewHolder holder, int position) {
      TargetItem item = getItem(position);
      loadNetworkExImage(item.config, holder.icon);
      holder.icon.setSelected(true);
      // A negative value shows the not-counted label; any other value is the number followed by
      // the unit string for deviceType.
      holder.statisticsText.setText(item.value < 0 ? getString(R.string.not_counted) : item.value + " " + getString(SdkUtil.getUnitName(deviceType)));
      holder.nameText.setText(item.config.deviceName);
    }
  }

  private void bindViews(LinearLayout contentView) {
    titleBar2 = contentView.findViewById(R.id.rl_title);
    backButton = contentView.findViewById(R.id.iv_back);
    titleView = contentView.findViewById(R.id.tv_title);
    consumptionView = contentView.findViewById(R.id.tv_consumption);
    statisticsLayout = contentView.findViewById(R.id.ll_statistics);
    statisticsText = contentView.findViewById(R.id.tv_statistics);
    statisticsIndicator = contentView.findViewById(R.id.v_statistics);
    notStatisticsLayout = contentView.findViewById(R.id.ll_not_statistics);
    notStatisticsText = contentView.findViewById(R.id.tv_not_statistics);
    notStatisticsIndicator = contentView.findViewById(R.id.v_not_statistics);
    targetList = contentView.findViewById(R.id.rv_target);
    totalLayout = contentView.findViewById(R.id.ll_total);
  }

  @Override
  protected ViewGroup createTitleBar() {
    // Depends on bindViews having already set titleBar2; the view is tagged true before it is
    // handed to the base class.
    titleBar2.setTag(true);
    return titleBar2;
  }

  @Override
  protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.fragment_group_monitor, container, false);
    bindViews(contentView);

    backButton.setOnClickListener(v -> popBackStackSafely());
    // Each tab notifies the adapter only when the selection really changes, but always repaints
    // the indicators, which lets the later callOnClick draw the first state.
    statisticsLayout.setOnClickListener(v -> {
      if (!showCounted) {
        showCounted = true;
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      notStatisticsIndicator.setVisibility(View.INVISIBLE);
      statisticsIndicator.setVisibility(View.VISIBLE);
      statisticsIndicator.setBackgroundColor(ThemeColors.getThemeMode());
    });

    notStatisticsLayout.setOnClickListener(v -> {
      if (showCounted) {
        showCounted = false;
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      notStatisticsIndicator.setVisibility(View.VISIBLE);
      statisticsIndicator.setVisibility(View.INVISIBLE);
      notStatisticsIndicator.setBackgroundColor(ThemeColors.getThemeMode());
    });

    (showCounted ? statisticsLayout : notStatisticsLayout).callOnClick();
    // 从arguments参数中读取信息
    Bundle bundle = getArguments();
    // Without arguments, deviceType stays 0, so the total panel is hidden and the temperature
    // title shown.
    if (bundle != null) {
      shortId = bundle.getInt("shortId");
      deviceType = bundle.getInt("type", 81);
    }
    totalLayout.setVisibility(deviceType == 81 ? View.VISIBLE : View.GONE);
    titleView.setText(deviceType == 81 ? R.string.power_statistic : R.string.temp_statistic);

    // network is looked up only when not already set; if it is still missing, the error toast
    // appears and the view returns with empty lists and no adapter.
    if (network == null) {
      network = getCurrentNetwork();
    }

    if (network == null) {
      UiUtils.showShortToast(UiUtils.getStringRes(R.string.error_code) + "1004");
      return contentView;
    }

    // Both lists, total and index are reset first, so running the build again does not duplicate
    // items or the sum.
    runBackgroundTask(() -> {
      countedItems.clear();
      notCountedItems.clear();
      total = 0;
      index = 0;
      network.getByShortId(shortId);
      List<NetworkConfig.ColorRecord> routes = network.getRouteEntries(network.getIdByShortId(shortId));
      if (routes != null && !routes.isEmpty()) {
        for (NetworkConfig.ColorRecord route : routes) {
          BaseDevice device = network.getDeviceOf(route.devId);
          NetworkConfig.DeviceBaseConfig baseConfig = network.getConfigOrLocal(route.devId);

          // A route whose device object or config is missing is skipped and later routes are still
          // examined; if only the device object is missing, its config is still added as not
          // counted.
          if (device == null || baseConfig == null) {
            if (baseConfig != null) {
              notCountedItems.add(new TargetItem(baseConfig, -1));
            }
            continue;
          }

          // Only an integer TLV under deviceType counts as a reading.
          BaseProt.TlvHeader tlv = device.getConfigWithoutSync().getEntry(deviceType);

          if (tlv != null && tlv instanceof BaseProt.TlvIntProt) {
            BaseProt.TlvIntProt tlvIntProt = (BaseProt.TlvIntProt) tlv;
            // The raw value goes through getUIValue and the sum is truncated after each add; for
            // example, total 10 plus 2.7 gives 12, and the item keeps (int) 2.7 = 2.
            double uiValue = TagInfo.Companion.getUIValue(deviceType, tlvIntProt.value);
            total = (long) (total + uiValue);
            countedItems.add(new TargetItem(baseConfig, (int) uiValue));
          } else {
            notCountedItems.add(new TargetItem(baseConfig, -1));
          }
        }
      }

      // Views are touched only through postIfAlive. The adapter is created here, so a tab click
      // before this point only flips showCounted.
      postIfAlive(() -> {
        statisticsText.setText(getString(R.string.counted_device) + "(" + countedItems.size() + ")");
        notStatisticsText.setText(getString(R.string.not_counted_device) + "(" + notCountedItems.size() + ")");
        adapter = new TargetAdapter();
        targetList.setAdapter(adapter);
        targetList.setLayoutManager(new LinearLayoutManager(getContext()));
        consumptionView.setText(total + " " + getString(SdkUtil.getUnitName(deviceType)));
        // The first statisticsTask run is posted only after the initial lists are on screen.
        statisticsStopped = false;
        TaskPool.getSerialPool().post(statisticsTask);
      });
    });
    // networkListener2 overrides a single callback, and that override does nothing.
    CoreData.getInstance().networkListeners.add(networkListener2);
    return contentView;
  }

  @Override
  public void onViewDestroyedHook() {
    CoreData.getInstance().networkListeners.remove(networkListener2);
    statisticsStopped = true;
    super.onViewDestroyedHook();
  }

  private NetworkEventDispatcher.NoOpNetworkListener networkListener2 = new NetworkEventDispatcher.NoOpNetworkListener() {
    @Override
    public void onDeviceStatusChanged(GlobalNetwork network, NetworkConfig.DeviceBaseConfig deviceConfig, int index) {
      return;
    }
  };

  /**
   * Cursor into countedItems followed by notCountedItems; statisticsTask advances it after each
   * device, except one just moved to the counted list, which is then checked again there.
   */
  private int index = 0;
  private volatile boolean statisticsStopped = false;

  /**
   * Each run checks the device at index, reading getNetworkConfig(true) instead of the
   * getConfigWithoutSync copy used by the build task.
   */
  private Runnable statisticsTask = new Runnable() {
    @Override
    public void run() {
      if (statisticsStopped) {
        return;
      }
      if (index < (countedItems.size() + notCountedItems.size())) {
        if (index >= countedItems.size()) {
          // indices past the counted list continue into the not-counted list
          TargetItem item = notCountedItems.get(index - countedItems.size());
          BaseDevice device = network.getDeviceOf(item.config.devId);
          if (device != null) {
            BaseProt.TlvHeader header = device.getNetworkConfig(true).getEntry(deviceType);
            if (header != null && header instanceof BaseProt.TlvIntProt) {
              long value = ((BaseProt.TlvIntProt) header).value;
              double uiValue = TagInfo.Companion.getUIValue(deviceType, value);
              // On the UI thread the item is appended to the counted list and removed from the
              // other by devId equality; its getUIValue result is added to total and stored on
              // it, and the next run is posted after the move.
              // Both the total and the adapter are refreshed because the item changed lists.
              postIfAlive(() -> {
                countedItems.add(item);
                notCountedItems.remove(item);
                total = (long) (total + uiValue);
                item.value = (int) uiValue;
                consumptionView.setText(total + " " + getString(SdkUtil.getUnitName(deviceType)));
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
                TaskPool.getSerialPool().post(statisticsTask);
              });
              return;
            }
          }
          index++;
        } else {
          TargetItem item = countedItems.get(index);
          BaseDevice device = network.getDeviceOf(item.config.devId);
          if (device != null) {
            BaseProt.TlvHeader header = device.getNetworkConfig(true).getEntry(deviceType);
            if (header != null && header instanceof BaseProt.TlvIntProt) {
              long value = ((BaseProt.TlvIntProt) header).value;
              double uiValue = TagInfo.Companion.getUIValue(deviceType, value);
              // The old value is swapped out of total for the converted new one; total 30 with old
              // 10 and new 14 becomes 34.
              total -= item.value;
              total = (long) (total + uiValue);
              item.value = (int) uiValue;
              postIfAlive(() -> {
                consumptionView.setText(total + " " + getString(SdkUtil.getUnitName(deviceType)));
              });
              index++;
              TaskPool.getSerialPool().post(this);
              return;
            }
          }
          index++;
        }
        TaskPool.getSerialPool().post(this);
      } else {
        // Once index passes both lists, the walk starts again from the first device a second
        // later.
        index = 0;
        TaskPool.getSerialPool().postDelayed(this, 1000);
      }
    }
  };
}
