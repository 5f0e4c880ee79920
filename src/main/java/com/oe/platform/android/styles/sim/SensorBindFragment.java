/*
 * Shows one sensor device, chosen by the "shortId" argument, with its pending links as a list of
 * slots; tapping a slot opens SimBindTargetFragment. createContentView reads the arguments and
 * calls bindViews, which wires the header buttons. bindViews then loads data in a background task:
 * the name for short id 0, the device, and the network's pending links, which become SlotConfig
 * rows. BindAdapter is installed only after the device and network are found, so the adapter can
 * use network without checks. With no pending links, the list shows slotCount placeholder rows,
 * three by default, each pointing at the short-id-0 target.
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

public class SensorBindFragment extends BaseFragment {

    private static final String TAG = SensorBindFragment.class.getSimpleName();

    private ImageView backButton;
    private TextView titleView;
    private ImageView moreButton;
    private RoundImageView avatarView;
    private TextView nameView;
    private RecyclerView bindList;
    /**
     * 0 when the arguments lack a "shortId".
     */
    private int shortId;
    private String name;
    /**
     * Filled from pending links; when empty, the adapter shows placeholder rows instead.
     */
    private ArrayList<SlotConfig> slots = new ArrayList<>();
    private NetworkConfig.DeviceBaseConfig target;
    /**
     * Row count used while slots is empty; it stays 0, giving an empty list, until the background
     * task finds the device and sets it to 3.
     */
    private int slotCount = 0;
    private BindAdapter adapter;
    /**
     * Name of short id 0, or the "all" string when that has no name; shown on placeholder rows.
     */
    private String targetName;

    @Override
    public boolean needsBottomSpace() {
        return false;
    }

    @Override
    public void onResumed() {
        // Colors the status bar view only when the base class provides one.
        View rlTitle = getStatusBarView();
        if (rlTitle != null) {
            rlTitle.setBackgroundColor(Color.parseColor("#087ADD"));
        }
    }

    private void bindViews(LinearLayout contentView) {
        RelativeLayout rlTitle = contentView.findViewById(R.id.rlTitle);
        backButton = contentView.findViewById(R.id.iv_back);
        titleView = contentView.findViewById(R.id.tv_title);
        moreButton = contentView.findViewById(R.id.iv_more);
        avatarView = contentView.findViewById(R.id.iv_avatar);
        nameView = contentView.findViewById(R.id.tv_name);
        bindList = contentView.findViewById(R.id.rv_bind);
        backButton.setOnClickListener(v -> popBackStackSafely());
        refreshTitle();

        // Runs off the main thread; the adapter is installed back on the main thread through
        // postIfAlive.
        runBackgroundTask(() -> {
            targetName = SdkUtil.getNameById(0);
            if (TextUtils.isEmpty(targetName)) {
                targetName = getString(R.string.all);
            }
            target = SdkUtil.findDeviceByShortId(shortId);
            loadNetworkExImage(target, avatarView);
            if (target != null) {
                // A non-positive count becomes 3, the default number of slots.
                if (slotCount <= 0) slotCount = 3;
                if (network == null) network = getCurrentNetwork();
                // Without a network nothing is posted, so the list never gets an adapter.
                if (network == null) return;
                Logger.info(TAG, "target type: " + Integer.toHexString(target.getResolvedType()) + ", detail: " + target.toString());
                List<NetworkConfig.ColorRecord> links = network.getPendingLinks(target.devId);
                if (links != null && !links.isEmpty()) {
                    // Cleared first so that a repeated load replaces the rows instead of appending
                    // to them.
                    slots.clear();
                    for (int i = 0; i < links.size(); i++) {
                        NetworkConfig.ColorRecord record = links.get(i);
                        // Each row keeps the link record, the name found for its target short id,
                        // and whether that device exists.
                        SlotConfig config = new SlotConfig(record, SdkUtil.getNameById(record.shortId), SdkUtil.isDeviceExists(record.shortId));
                        slots.add(config);
                    }
                    Logger.info(TAG, "execute slots" + slots);
                }
                postIfAlive(() -> {
                    if (adapter == null) adapter = new BindAdapter();
                    bindList.setAdapter(adapter);
                    bindList.setLayoutManager(new LinearLayoutManager(getContext()));
                });
            }
        });

        // In the more dialog, a returned new name updates both the title and the name view, and a
        // true success result closes this screen.
        moreButton.setOnClickListener(v -> SdkUtil.showMoreDialog(this, new Target(target), false, isWiredForAll -> {

        }, name -> postIfAlive(() -> {
            if (name != null) {
                nameView.setText(name);
                titleView.setText(name);
            }
        }), isSucceeded -> {
            if (isSucceeded) popBackStackSafely();
        }, null));

    }

    /**
     * name is "" when the argument is missing, and null when there are no arguments at all.
     */
    private void refreshTitle() {
        titleView.setText(name);
        nameView.setText(name);
    }

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.frg_sensor_control, parent, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            shortId = bundle.getInt("shortId", 0);
            Logger.debug(TAG, "target shortId is:" + shortId);
            name = bundle.getString("name", "");
        }
        bindViews(contentView);
        return contentView;
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }


    /**
     * One list row: the pending link record, its target's name (null means not bound), and whether
     * the target device exists.
     */
    class SlotConfig {
        public SlotConfig(NetworkConfig.ColorRecord slot, String targetName, boolean bound) {
            this.slot = slot;
            this.targetName = targetName;
            this.bound = bound;
        }

        NetworkConfig.ColorRecord slot;
        String targetName;
        boolean bound;

        @Override
        public String toString() {
            return "SlotConfig{" +
                    "slot=" + slot +
                    ", targetName='" + targetName + '\'' +
                    '}';
        }
    }

    private class SensorViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView titleText;
        private TextView stateText;
        private TextView targetNameText;

        public SensorViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_icon);
            titleText = itemView.findViewById(R.id.tv_title);
            stateText = itemView.findViewById(R.id.tv_bind_state);
            targetNameText = itemView.findViewById(R.id.tv_target_name);
        }
    }

    private class BindAdapter extends RecyclerView.Adapter<SensorViewHolder> {

        @Override
        public SensorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_sensor_bind, parent, false);
            return new SensorViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(SensorViewHolder holder, int position) {
            // No slots means every row is a placeholder describing the short-id-0 target.
            boolean isEmpty = slots == null || slots.isEmpty();
            holder.itemView.setTag(position);
            holder.stateText.setText(R.string.bound);
            holder.stateText.setTextColor(getResources().getColor(R.color.itemTextColor));

            int textId;

            // Rows 0, 1 and 2 get fixed labels; any further row reuses the sensor label.
            switch (position) {
                case 0:
                    textId = R.string.blackboard_light;
                    break;
                case 1:
                    textId = R.string.classroom_light;
                    break;
                case 2:
                    textId = R.string.illumination_sensor;
                    break;
                default:
                    textId = R.string.illumination_sensor;
            }
            holder.titleText.setText(textId);
            // Placeholders start false; for real slots this starts from whether the target short
            // id is positive, but is overwritten below by whether a name was found.
            AtomicBoolean isModify = new AtomicBoolean(isEmpty ? false : slots.get(position).slot.shortId > 0);
            UniId targetId = network.getIdByShortId(0);
            UniId id = isEmpty ? null : network.getIdByShortId(slots.get(position).slot.shortId);
            // old is the current target's UniId as text, or "" when it can't be resolved; a
            // placeholder row passes the id of short id 0.
            String old = isEmpty ? (targetId == null ? "" : targetId.toString()) : (id == null ? "" : id.toString());
            if (isEmpty) {
                holder.targetNameText.setText(targetName);
                holder.iconView.setImageResource(R.drawable.icon_group);
            } else {
                SlotConfig config = slots.get(position);
                String name = config.targetName;
                // A missing name marks the slot as not bound, with its own icon; otherwise the
                // target's image is loaded, with whether the device exists passed along.
                if (name == null) {
                    holder.stateText.setText(R.string.not_bind);
                    holder.iconView.setImageResource(R.drawable.ic_sensor_not_bind);
                } else {
                    loadTargetImage(network.getIdByShortId(config.slot.shortId), holder.iconView, config.bound);
                }
                isModify.set(name != null);
                holder.targetNameText.setText(name);
            }
            holder.itemView.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                bundle.putInt("shortId", shortId);
                bundle.putInt("position", position);
                // name here is the fragment's device-name field, since the slot's name variable is
                // scoped to the else block above.
                bundle.putString("name", name);
                bundle.putString("old", old);
                bundle.putBoolean("isModify", isModify.get());
                openFragmentWith(SimBindTargetFragment.class, bundle);
            });
        }

        @Override
        public int getItemCount() {
            // Before the background task, slots is empty and slotCount is 0, so there are no rows;
            // once the device is found with no links, there are 3.
            return slots == null || slots.size() == 0 ? slotCount : slots.size();
        }
    }
}
