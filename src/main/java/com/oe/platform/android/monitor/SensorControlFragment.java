/*
 * Shows one sensor, remote or panel device and lists each of its bindable slots with the device,
 * group or scene bound to it. The arguments supply the device short id and name. bindViews wires
 * the views, then the block handed to runBackgroundTask resolves the device, counts its slots,
 * turns the network's records into the shared slots list and posts the adapter onto the
 * RecyclerView through postIfAlive. SlotAdapter reads slots, slotCount, target and network from
 * the fragment, so it is only created after that block has filled them. Tapping a slot opens
 * SimBindTargetFragment with that slot's position and its current binding.
 */
package com.oe.platform.android.monitor;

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

import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.styles.sim.SimBindTargetFragment;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.util.PanelSceneHelper;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.RoundImageView;
import com.oe.platform.android.widget.replace.LinearLayoutManager;
import com.ws.up.base.protocol.ShortTag;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig.ColorRecord;
import com.ws.up.frame.network.NetworkConfig.ContentTrans;
import com.ws.up.frame.network.NetworkConfig.DeviceBaseConfig;
import com.ws.up.frame.network.NetworkConfig.NetworkStatusConfig;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes;
import android.graphics.Color;
import com.ws.utils.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SensorControlFragment extends TitleBarFragment {

    private static final String TAG = SensorControlFragment.class.getSimpleName();

    private String defaultName;
    /**
     * One entry per record returned by the network, indexed by slot position. When it stays empty,
     * the adapter draws slotCount placeholder rows instead.
     */
    private ArrayList<SlotConfig> slots = new ArrayList<>();
    private SlotAdapter slotAdapter;
    /**
     * Read from the "shortId" argument and 0 when absent. It is used to look up the device and is
     * passed on to the bind page.
     */
    private int shortId = 0;
    /**
     * Null until the background lookup has run, and still null if no device has shortId.
     */
    private DeviceBaseConfig target;

    /**
     * Number of placeholder rows shown when slots is empty. Once a supported device is loaded it
     * is at least 1: for example, a remote whose keyCount is 4 gives 4, unless a usable panel
     * replaces it with sceneModeOf.
     */
    private int slotCount = 0;

    private String targetName;

    private RelativeLayout titleContainer;
    private ImageView backButton;
    private TextView titleText;
    private ImageView moreButton;
    private RoundImageView avatarView;
    private TextView nameText;
    private RecyclerView slotList;

    @Override
    protected ViewGroup createTitleBar() {
        return titleContainer;
    }

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments are read before bindViews, so its refreshTitle call already has the name.
        // Missing arguments leave shortId at 0 and targetName null.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.frg_sensor_control, container, false);
        Bundle args = getArguments();
        if (args != null) {
            shortId = args.getInt("shortId", 0);
            Logger.debug(TAG, "target shortId is:" + shortId);
            targetName = args.getString("name", "");
        }
        bindViews(root);
        return root;
    }

    private void refreshTitle() {
        // The same name fills both the title bar and the header. The rename callback of the more
        // dialog later overwrites both.
        titleText.setText(targetName);
        nameText.setText(targetName);
    }

    /**
     * Looks up all views, then starts the background load; the more button reads target at tap
     * time, so before loading finishes it wraps null.
     */
    private void bindViews(LinearLayout root) {
        titleContainer = root.findViewById(R.id.rlTitle);
        backButton = root.findViewById(R.id.iv_back);
        titleText = root.findViewById(R.id.tv_title);
        moreButton = root.findViewById(R.id.iv_more);
        avatarView = root.findViewById(R.id.iv_avatar);
        nameText = root.findViewById(R.id.tv_name);
        slotList = root.findViewById(R.id.rv_bind);

        backButton.setOnClickListener(v -> popBackStackSafely());
        // Shows the argument name right away, before the device is resolved.
        refreshTitle();

        // load slots.
        runBackgroundTask(() -> {
            // The name for id 0 becomes defaultName, with the "all" string used when it is empty.
            defaultName = SdkUtil.getNameById(0);
            if (TextUtils.isEmpty(defaultName)) {
                defaultName = getString(R.string.all);
            }

            target = SdkUtil.findDeviceByShortId(shortId);
            // Runs before the null check, so the avatar loader also receives null when no device
            // matches.
            loadNetworkExImage(target, avatarView);

            if (target == null) return;

            boolean isRemote = DeviceTypes.RemoteTypes.isRemote(target.getResolvedType());
            boolean isSensor = DeviceTypes.SensorTypes.isSensor(target.getResolvedType());
            boolean isNewPanel = PanelSceneHelper.INSTANCE.isPanel(target);
            // Only remote, sensor and panel types get a slot list. Any other type shows a toast
            // and returns before an adapter is set, so the list stays empty.
            if (!isRemote && !isSensor && !isNewPanel) {
                Logger.debug(TAG, "target device type is PyroelectricInfrared? " +
                        (target.getResolvedType() == DeviceTypes.SensorTypes.pyroelectric));
                UiUtils.showToastRes(
                        R.string.device_not_support, false);
                return;
            }
            if (isRemote) {
                slotCount = DeviceTypes.RemoteTypes.indexOf(target.getResolvedType());
            }
            // Sensors and new panels have no key count, so they fall back to a single slot; a zero
            // or negative remote count is clamped the same way.
            if (slotCount <= 0) {
                slotCount = 1;
            }
            // A usable panel overrides any earlier count with its scene mode count, even for a
            // remote type.
            if (PanelSceneHelper.INSTANCE.isUsable(target)) {
                slotCount = PanelSceneHelper.INSTANCE.sceneModeOf(target.getResolvedType());
            }

            // Falls back to the current network when the inherited field is unset. Without any
            // network, nothing is listed and no adapter is attached.
            if (network == null)
                network = getCurrentNetwork();
            if (network == null) return;
            Logger.info(TAG, "target type: " + Integer.toHexString(target.getResolvedType()) +
                    ", detail: " + target.toString());
            // Records are fetched by the device id, and record i becomes slot i.
            List<ColorRecord> execSlots = network.getPendingLinks(target.devId);
            if (execSlots != null && !execSlots.isEmpty()) {
                // refresh.
                slots.clear();
                for (int i = 0; i < execSlots.size(); i++) {
                    ColorRecord exec = execSlots.get(i);
                    UniId targetId;
                    Logger.debug(TAG, "Check item " + exec);
                    // Uses the panel's mode label when there is one; otherwise the "bind target"
                    // string plus the 1-based index, so i = 0 gets suffix 1.
                    String slotName = PanelSceneHelper.INSTANCE.getModeLabel(target, i);
                    if (slotName == null) {
                        slotName = getString(R.string.bind_target) + (i + 1);
                    }
                    // publish type 1 means the slot is bound to a scene.
                    if (exec.getPublishType() == 1) {
                        // The scene is resolved through the record's short tag. If no scene
                        // matches, an entry with a null id and null display name is added, which
                        // the adapter renders as not bound.
                        ShortTag tag = exec.getSceneExec();
                        NetworkStatusConfig sceneExec = network.getSceneByShortId(
                                tag.value);
                        if (sceneExec != null) {
                            slots.add(new SlotConfig(sceneExec.sceneID,
                                    slotName, sceneExec.name,
                                    Target.Type.TYPE_SCENE.ordinal()));
                            continue;
                        } else {
                            targetId = null;
                            slots.add(new SlotConfig(targetId,
                                    slotName, null,
                                    Target.Type.TYPE_DEVICE.ordinal()));
                            continue;
                        }
                    } else {
                        // The same short id is tried as a device and as a group. The device wins
                        // when both resolve.
                        DeviceBaseConfig targetDevice = network.getConfigByShortId(exec.shortId);
                        ContentTrans targetGroup = network.getByShortId(exec.shortId);
                        if (targetDevice != null) {
                            slots.add(new SlotConfig(targetDevice.devId, slotName,
                                    targetDevice.deviceName, Target.Type.TYPE_DEVICE.ordinal()));
                            continue;
                        } else if (targetGroup != null) {
                            slots.add(new SlotConfig(targetGroup.groupId, slotName,
                                    targetGroup.name, Target.Type.TYPE_GROUP.ordinal()));
                            continue;
                        } else {
                            // Neither a device nor a group matched, so the slot keeps its label
                            // but shows as unbound.
                            slots.add(new SlotConfig(null, slotName,
                                    null, Target.Type.TYPE_DEVICE.ordinal()));
                            continue;
                        }
                    }
                }
                Logger.info(TAG, "execute slots" + slots);
            } else {
                Logger.warn(TAG, "No slots!");
            }

            // refresh.
            postIfAlive(() -> {
                if (slotAdapter == null) {
                    slotAdapter = new SlotAdapter();
                }
                slotList.setAdapter(slotAdapter);
                slotList.setLayoutManager(new LinearLayoutManager(getContext()));
            });
        });

        moreButton.setOnClickListener(v -> {
            // The rename callback updates both name views on the UI side only for a non-null name.
            // The result callback closes this page when it reports success; the first callback
            // ignores its result.
            SdkUtil.showMoreDialog(this, new Target(target), false,
                    res -> {
                    }, name -> postIfAlive(() -> {
                        if (name != null) {
                            nameText.setText(name);
                            titleText.setText(name);
                        }
                    }), success -> {
                        if (success) {
                            popBackStackSafely();
                        }
                    }, null);
        });
    }

    @Override
    public boolean needsBottomSpace() {
        return false;
    }

    @Override
    public void onResumed() {
        // The status bar background is recoloured on every resume, since the fragment runs full
        // screen.
        View statusBarView = getStatusBarView();
        if (statusBarView != null) {
            statusBarView.setBackgroundColor(Color.parseColor("#087ADD"));
        }
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    /**
     * Binding of one slot row. targetType holds a Target.Type ordinal, and a null
     * targetDisplayName marks the slot as unbound.
     */
    class SlotConfig {
        public UniId targetId;
        public String slotName;
        public String targetDisplayName;
        public int targetType = Target.Type.TYPE_DEVICE.ordinal();

        public SlotConfig(UniId targetId, String slotName,
                          String targetDisplayName, int targetType) {
            this.targetId = targetId;
            this.slotName = slotName;
            this.targetDisplayName = targetDisplayName;
            this.targetType = targetType;
        }

        @Override
        public String toString() {
            return "SlotConfig{" +
                    "targetId=" + targetId +
                    ", targetName='" + targetDisplayName + '\'' +
                    '}';
        }
    }

    private class SlotViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView titleText, stateText, targetNameText;

        public SlotViewHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.iv_icon);
            titleText = itemView.findViewById(R.id.tv_title);
            stateText = itemView.findViewById(R.id.tv_bind_state);
            targetNameText = itemView.findViewById(R.id.tv_target_name);
        }
    }

    /**
     * Renders either the real slots or, when none were loaded, slotCount placeholder rows.
     */
    private class SlotAdapter extends RecyclerView.Adapter<SlotViewHolder> {
        UniId deviceId;

        SlotAdapter() {
            // deviceId is the network's id for short id 0. It serves as the comparison value for
            // isModify and as the "old" value for placeholder rows.
            deviceId = network.getIdByShortId(0);
        }

        @Override
        public int getItemCount() {
            // For example, an empty slots list with slotCount 3 gives three placeholder rows;
            // otherwise the row count equals slots.size().
            return slots == null || slots.size() == 0 ? slotCount : slots.size();
        }

        @Override
        public SlotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SlotViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_sensor_bind, parent, false));
        }

        @Override
        public void onBindViewHolder(final SlotViewHolder holder, int position) {
            // stub means placeholder mode: positions then index only slotCount and never slots.
            final boolean stub = (slots == null || slots.isEmpty());

            holder.itemView.setTag(position);
            // The "bound" state is set first and overwritten below for placeholder and unbound
            // rows, because recycled holders keep their old text.
            holder.stateText.setText(R.string.bound);
            holder.stateText.setTextColor(getResources().getColor(R.color.itemTextColor));

            String slotName = PanelSceneHelper.INSTANCE
                    .getModeLabel(target, position);
            // Placeholder rows compute their label the same way the loader does, with the panel
            // label or "bind target" plus the 1-based position; real rows reuse the stored
            // slotName.
            holder.titleText.setText(stub ? (slotName == null ?
                    (getString(R.string.bind_target) + (position + 1)) : slotName) :
                    slots.get(position).slotName);

            // This first value only lasts for placeholder rows, which always get false. Real rows
            // overwrite it below with whether a display name exists.
            AtomicBoolean isModify = new AtomicBoolean(!stub && deviceId != null
                    && !deviceId.equals(slots.get(position).targetId));
            UniId targetId = stub ? null : slots.get(position).targetId;
            // The "old" binding sent to the bind page is an empty string when there is no id.
            String old = stub ? (deviceId == null ? "" : deviceId.toString())
                    : (targetId == null ? "" : targetId.toString());

            if (stub) {
                holder.targetNameText.setText(R.string.not_bind);
                holder.stateText.setText(R.string.not_bind);
                holder.iconView.setImageResource(R.drawable.ic_sensor_not_bind);
            } else {
                SlotConfig configInfo = slots.get(position);
                String targetName = configInfo.targetDisplayName;
                if (targetName == null) {
                    holder.stateText.setText(R.string.not_bind);
                    holder.iconView.setImageResource(R.drawable.ic_sensor_not_bind);
                } else {
                    // Only rows with a resolved target load a typed icon; unbound rows get the
                    // not-bound drawable.
                    Global.imageLoader.loadIconByType(configInfo.targetId,
                            holder.iconView, configInfo.targetType);
                }
                isModify.set(targetName != null);
                holder.targetNameText.setText(targetName);
            }
            // The click captures position, old and isModify from this bind. Here targetName is the
            // fragment's device name, because the local targetName exists only inside the else
            // block above.
            holder.itemView.setOnClickListener(v -> {
                Bundle args = new Bundle();
                args.putInt("shortId", SensorControlFragment.this.shortId);
                args.putInt("position", position);
                args.putString("name", targetName);
                args.putString("old", old);
                // Scene targets are offered only when the device has multiple firmware or is a
                // scene panel.
                args.putBoolean("sceneSupport",
                        SensorControlFragment.this.target != null &&
                                (SensorControlFragment.this.target.hasMultiFirmware() ||
                                        PanelSceneHelper.INSTANCE.isScenePanel(
                                                SensorControlFragment.this.target)));
                args.putBoolean("isModify", isModify.get());
                openFragmentWith(SimBindTargetFragment.class, args);
            });
        }
    }
}
