/*
 * Shows one sensor's binding slots: a header with the sensor's name and image, and a list with one
 * row per slot, each opening SimBindTargetFragment. createContentView reads shortId and name from
 * the arguments and calls initViews, which sets the title, then in the block given to
 * runBackgroundTask finds the device and network, builds slots from the network's slot configs
 * and posts adapter setup through postIfAlive. SensorBindAdapter reads slots, defaultCount,
 * targetName and network from the fragment. The more button opens a dialog whose rename and close
 * callbacks update the header or leave the screen.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.RoundImageView;
import com.oe.platform.android.widget.replace.LinearLayoutManager;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;
import android.graphics.Color;
import com.ws.utils.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SensorControlFragment extends BaseFragment {
    private static final String TAG23 = SensorControlFragment.class.getSimpleName();

    private RoundImageView avatarView;
    private TextView nameView, titleView;
    private RecyclerView bindList;
    private SensorBindAdapter slotAdapter;
    private int shortId;
    private NetworkConfig.DeviceBaseConfig target;
    private String name, targetName;
    private ImageView backButton;
    private ImageView moreButton;
    /**
     * Lives as long as the fragment, so it is cleared before refilling to avoid duplicate rows
     * when the view is rebuilt.
     */
    private ArrayList<SlotConfig> slots = new ArrayList<>();
    /**
     * Row count used while slots is empty; it is 0 until the lookup block raises it to 4.
     */
    private int defaultCount = 0;

    private void initViews(LinearLayout root) {
        RelativeLayout titleBar = root.findViewById(R.id.rlTitle);
        backButton = root.findViewById(R.id.iv_back);
        titleView = root.findViewById(R.id.tv_title);
        moreButton = root.findViewById(R.id.iv_more);
        avatarView = root.findViewById(R.id.iv_avatar);
        nameView = root.findViewById(R.id.tv_name);
        bindList = root.findViewById(R.id.rv_bind);
        backButton.setOnClickListener((v) -> {
            popBackStackSafely();
        });
        refreshTitle();

        runBackgroundTask(() -> {
            // Name for id 0, shown on placeholder rows; falls back to the localized all string
            // when empty.
            targetName = SdkUtil.getNameById(0);
            if (TextUtils.isEmpty(targetName)) {
                targetName = getString(R.string.all);
            }
            target = SdkUtil.findDeviceByShortId(shortId);
            // Called before the null check, so it also runs with a null target.
            loadNetworkExImage(target, avatarView);
            if (target == null) {
                return;
            }
            if (defaultCount <= 0) {
                defaultCount = 4;
            }
            if (network == null) {
                network = getCurrentNetwork();
            }
            // If either the device or the network is missing, the block returns before the adapter
            // is attached and the list stays empty.
            if (network == null) {
                return;
            }
            Logger.info(TAG23, "target type: " + Integer.toHexString(target.getResolvedType()) + ", detail: " + target.toString());
            List<NetworkConfig.ColorRecord> slotConfigs = network.getPendingLinks(target.devId);
            // Slots are replaced only when the network returns a non-empty list; otherwise
            // whatever slots already held is kept.
            if (slotConfigs != null && !slotConfigs.isEmpty()) {
                slots.clear();
                for (int i = 0; i < slotConfigs.size(); i++) {
                    NetworkConfig.ColorRecord color = slotConfigs.get(i);
                    // Each row keeps the record, the name found for its short id and whether that
                    // device exists; the last flag is passed to loadTargetImage when binding.
                    slots.add(new SlotConfig(color, SdkUtil.getNameById(color.shortId), SdkUtil.isDeviceExists(color.shortId)));
                }
                Logger.info(TAG23, "execute slots" + slots);
            }
            postIfAlive(() -> {
                // Created once and reused, so a rebuilt view gets the same adapter over the
                // refreshed slots list.
                if (slotAdapter == null) {
                    slotAdapter = new SensorBindAdapter();
                }
                bindList.setAdapter(slotAdapter);
                bindList.setLayoutManager(new LinearLayoutManager(getContext()));
            });
        });
        moreButton.setOnClickListener((v) -> {
            SdkUtil.showMoreDialog(SensorControlFragment.this, new Target(target), false, (isDelete) -> {

            }, (newName) -> postIfAlive(() -> {
                if (newName != null) {
                    nameView.setText(newName);
                    titleView.setText(newName);
                }
            }), wasClosed -> {
                // Leaves this screen only when the dialog reports it was closed.
                if (wasClosed) {
                    popBackStackSafely();
                }
            }, null);
        });
    }

    private void refreshTitle() {
        titleView.setText(name);
        nameView.setText(name);
    }

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.frg_sensor_control, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            shortId = bundle.getInt("shortId", 0);
            Logger.debug(TAG23, "target shortId is:" + shortId);
            name = bundle.getString("name", "");
        }
        initViews(root);
        return root;
    }

    @Override
    public boolean needsBottomSpace() {
        return false;
    }

    @Override
    public void onResumed() {
        // Tints the status bar behind this full-screen layout on each resume, when a status bar
        // view exists.
        final View statusBarView = getStatusBarView();
        if (statusBarView != null) {
            statusBarView.setBackgroundColor(Color.parseColor("#087ADD"));
        }
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    private class SensorBindAdapter extends RecyclerView.Adapter<SensorBindHolder> {

        @Override
        public void onBindViewHolder(SensorBindHolder holder, int position) {
            // With no slot configs every row is a placeholder pointing at id 0; network was
            // non-null when the adapter was attached, as attaching happens only after that check.
            final boolean empty = slots == null || slots.isEmpty();
            holder.itemView.setTag(position);
            // State text and colour are reset on every bind because holders are recycled; the
            // not-bound branch below overrides them.
            holder.stateView.setText(R.string.bound);
            holder.stateView.setTextColor(getResources().getColor(R.color.itemTextColor));
            int titleId;
            // Titles depend only on position: 0 light, 1 curtain, 2 drinking fountain, and 3 or
            // any higher position illumination sensor, so a fifth slot is also titled illumination
            // sensor.
            switch (position) {
                case 0:
                    titleId = R.string.light;
                    break;
                case 1:
                    titleId = R.string.curtain;
                    break;
                case 2:
                    titleId = R.string.drinking_fountain;
                    break;
                default:
                case 3:
                    titleId = R.string.illumination_sensor;
                    break;
            }
            holder.titleView.setText(titleId);
            // The starting value is replaced in the non-empty branch by whether a name was found,
            // so it only stands for placeholder rows, where it is false.
            AtomicBoolean modify = new AtomicBoolean(!empty && slots.get(position).slot.shortId > 0);
            UniId targetId = network.getIdByShortId(0);
            UniId id = empty ? null : network.getIdByShortId(slots.get(position).slot.shortId);
            // Text of the currently bound id, passed on as old to the bind screen; it stays empty
            // when the id lookup returns null.
            String targetNameOld = "";
            if (empty) {
                if (targetId != null) {
                    targetNameOld = targetId.toString();
                }
            } else if (id != null) {
                targetNameOld = id.toString();
            }
            if (empty) {
                holder.targetNameView.setText(targetName);
                holder.iconView.setImageResource(R.drawable.icon_group);
            } else {
                SlotConfig item = slots.get(position);
                String name = item.targetName;
                // A null name means no name was found for the slot's short id, so the row is shown
                // as not bound with the matching icon.
                if (name == null) {
                    holder.stateView.setText(R.string.not_bind);
                    holder.iconView.setImageResource(R.drawable.ic_sensor_not_bind);
                } else {
                   loadTargetImage(network.getIdByShortId(item.slot.shortId), holder.iconView, item.bound);
                }

                modify.set(name != null);
                holder.targetNameView.setText(name);
            }
            String finalTargetNameOld = targetNameOld;
            holder.itemView.setOnClickListener((v) -> {
                Bundle bundle = new Bundle();
                bundle.putInt("shortId", shortId);
                bundle.putInt("position", position);
                // Here name is the fragment's sensor name, because the slot's local name is out of
                // scope; shortId and name identify the sensor, position the slot.
                bundle.putString("name", name);
                bundle.putString("old", finalTargetNameOld);
                bundle.putBoolean("isModify", modify.get());
                openFragmentWith(SimBindTargetFragment.class, bundle);
            });
        }

        @Override
        public int getItemCount() {
            // Example: with no slots after the lookup this returns 4; with three slots it returns
            // 3.
            if (slots == null || slots.size() == 0) {
                return defaultCount;
            }
            return slots.size();
        }

        @Override
        public SensorBindHolder onCreateViewHolder(ViewGroup parent, int i) {
            return new SensorBindHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_sensor_bind, parent, false));
        }
    }

    private class SensorBindHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView titleView, stateView, targetNameView;

        public SensorBindHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_icon);
            titleView = itemView.findViewById(R.id.tv_title);
            stateView = itemView.findViewById(R.id.tv_bind_state);
            targetNameView = itemView.findViewById(R.id.tv_target_name);
        }
    }

    class SlotConfig {
        NetworkConfig.ColorRecord slot;
        String targetName;
        boolean bound;

        public SlotConfig(NetworkConfig.ColorRecord slot, String name, boolean bound) {
            this.slot = slot;
            targetName = name;
            this.bound = bound;
        }

        @Override
        public String toString() {
            return "SlotConfig{" +
                    "slot=" + slot +
                    ", targetName='" + targetName + '\'' +
                    '}';
        }
    }
}
