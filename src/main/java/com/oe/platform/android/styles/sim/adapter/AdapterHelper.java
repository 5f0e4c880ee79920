/*
 * Maps a Target to one of five item binders and wires the RecyclerView rows for groups, scenes,
 * tags, switch-type devices and other devices. The static binders map and classSelector feed two
 * paths: createViewHolder and bindViewHolder look a binder up by the int from getViewType, while
 * registerBinders hands every binder to a MultiTypeAdapter and lets classSelector pick one per
 * item. setClickListeners and bindTargetItem attach tap handlers that build a Bundle, resolve a
 * page and open it from a fragment. bindTagInfo fills a sensor-reading row with text, a tinted
 * icon and unit visibility.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.App;
import com.oe.platform.android.activity.MainActivity;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.common.RecentTargets;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.entity.TagInfo;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.router.PageRouter;
import com.oe.platform.android.styles.sim.AboutDeviceFragment;
import com.oe.platform.android.styles.sim.SceneDetailFragment;
import com.oe.platform.android.styles.sim.SimEditGroup;
import com.oe.platform.android.styles.sim.SingleRoomFragment;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.frame.UniId;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import me.drakeet.multitype.ClassLinker;
import me.drakeet.multitype.MultiTypeAdapter;

public class AdapterHelper {

    private static final String TAG = AdapterHelper.class.getSimpleName();

    /**
     * Keys into binders; getViewType returns one of these and createViewHolder and bindViewHolder
     * look them up, so each constant needs a matching entry in the map.
     */
    private static final int ITEM_GROUP = 10001;
    private static final int ITEM_SCENE = 10002;
    private static final int ITEM_TAG = 10003;
    private static final int ITEM_DEVICE = 10004;
    private static final int ITEM_SOCKET = 10005;

    /**
     * One instance per row kind, built once in a static initializer, so every adapter registered
     * through registerBinders shares these same binder objects.
     */
    public static final HashMap<Integer, EmptyTargetBinder> binders = new HashMap<Integer, EmptyTargetBinder>(){{
       put(ITEM_GROUP, new GroupAdapter(true, false));
       put(ITEM_TAG, new TagBinder(true, false));
       put(ITEM_SCENE, new SceneItemBinder(true, false));
       put(ITEM_SOCKET, new SocketBinder(true, false));
       put(ITEM_DEVICE, new DeviceAdapter(true, false));
    }};

    /**
     * Tests scene, then group, then tag, then whether rawType is in SwitchTypes, with
     * DeviceAdapter for the rest; each class returned must be one of those put in binders, since
     * registerBinders registers only those instances.
     */
    public static final ClassLinker<Target> classSelector = (position, target) ->
            target.isScene() ? SceneItemBinder.class :
            target.isGroup()? GroupAdapter.class:
            target.isTag()? TagBinder.class :
            NetworkConfig.DeviceTypes.SwitchTypes.isSwitch(target.rawType())? SocketBinder.class:
            DeviceAdapter.class;

    /**
     * Tests group before scene, then tag, then SwitchTypes membership, so a target passing several
     * tests gets the first match; a device whose rawType is in SwitchTypes yields ITEM_SOCKET, any
     * other device ITEM_DEVICE.
     */
    public static int getViewType(Target target) {
        return target.isGroup() ? ITEM_GROUP :
                target.isScene() ? ITEM_SCENE :
                        target.isTag() ? ITEM_TAG :
                                NetworkConfig.DeviceTypes.SwitchTypes.isSwitch(target.rawType())? ITEM_SOCKET:
                                ITEM_DEVICE;
    }

    @NonNull
    public static RecyclerView.ViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup, int viewType) {
        return binders.get(viewType).onCreateViewHolder(layoutInflater, viewGroup);
    }

    /**
     * The long-press callbacks capture nameView and logoView so a rename or icon change shows in
     * the row at once.
     */
    public static void setClickListeners(RecyclerView.ViewHolder viewHolder, TextView nameView, ImageView logoView, Target target) {
        View clickTarget = viewHolder.itemView;
        clickTarget.setOnClickListener((v) -> {
            Logger.debug(TAG, "Click target " + target.name());
            // The target is recorded as recent before any of the early returns below, so a tap
            // counts even when no page opens.
            RecentTargets.pushRecent(target, null);
            Bundle bundle = new Bundle();
            bundle.putInt("shortId", target.shortId());
            bundle.putString("uniId", target.uniId().toString());
            bundle.putBoolean("isGroup", target.isGroup());
            bundle.putString("name", target.name());
            bundle.putInt("type", target.rawType());

            // Tags without a routed page fall back to the single-room screen; any other target
            // without a page makes the tap do nothing.
            Class page = PageRouter.pageForTarget(target);
            if (page == null && target.isTag())
                page = SingleRoomFragment.class;

            if (page == null) return;

            MainActivity currentActivity = App.currentActivity;
            if (currentActivity == null) return;

            BaseFragment fragment = currentActivity.getCurrentFragment();
            if (fragment == null) return;

            // The subject is handed over through Global before the fragment opens, and scenes also
            // store it under SceneDetailFragment's extra key, so the opened page can read it when
            // it starts.
            Global.setPendingValue(target.getSubject());
            if (target.isScene()){
                Global.putExtra(SceneDetailFragment.Companion.getSceneRequest(), target.getSubject());
            }

            fragment.openFragmentWith(page, bundle);
        });

        clickTarget.setOnLongClickListener((v) -> {
            // The icon callback writes the chosen icon into the subject's custIcon (device config
            // or group content) and reloads the logo; other kinds ignore it. The last argument
            // picks the detail page: device info for devices, group editing for groups, none
            // otherwise.
            SdkUtil.showMoreDialogForCurrent(target, logoView.isSelected(),
                    (icon) -> {
                        if (target.isDevice()) {
                            NetworkConfig.DeviceBaseConfig deviceBaseConfig = (NetworkConfig.DeviceBaseConfig) target.getSubject();
                            deviceBaseConfig.custIcon = icon;
                            Global.imageLoader.loadDeviceIcon(deviceBaseConfig, logoView);
                        } else if (target.isGroup()) {
                            NetworkConfig.ContentTrans group = (NetworkConfig.ContentTrans) target.getSubject();
                            group.custIcon = icon;
                            Global.imageLoader.loadGroupIcon(group, logoView);
                        }
                    },
                    (name) -> {
                        Logger.debug(TAG, "Name: " + name);
                        nameView.setText(name);
                    },
                    null,
                    target.isDevice() ? AboutDeviceFragment.class :
                            target.isGroup() ? SimEditGroup.class : null);

            // Returning true consumes the long press, so the click handler does not also fire.
            return true;
        });
    }

    /**
     * The fragment is held weakly so the click listener and the posted icon update do not keep a
     * closed screen alive.
     */
    public static void bindTargetItem(BaseFragment fragment, GlobalNetwork network, Target value, DeviceViewHolder viewHolder) {
        WeakReference<BaseFragment> context = new WeakReference<>(fragment);
        if (viewHolder.stickTop != null) {
            viewHolder.stickTop.setVisibility(View.GONE);
        }
        if (viewHolder.testMark != null) {
            viewHolder.testMark.setVisibility(View.GONE);
        }
        int shortId = value.shortId();
        UniId uniId = value.uniId();
        viewHolder.deviceName.setText(value.name());
        Global.imageLoader.loadTargetIcon(value, viewHolder.icon);

        if (value.isDevice()) {
            BaseDevice device = network.getDevice(shortId);
            // Only sensor-class devices found on the network show their link flag, as the icon's
            // selected state; the view change is posted only while the fragment is alive.
            if(device != null && SdkUtil.isSensorType(device.getClassId())) {
                UiUtils.runOnMainThread(() -> {
                    boolean linked = device.hasLinkFlag();
                    BaseFragment fr = context.get();
                    if (fr == null) return;
                    fr.postIfAlive(() -> {
                        viewHolder.icon.setSelected(linked);
                    });
                });
            }
        }

        if (viewHolder.testMark != null) {
            viewHolder.testMark.setVisibility(value.isRelease() ? View.GONE : View.VISIBLE);
        }

        viewHolder.itemView.setOnClickListener((clickedView) -> {
            Bundle bundle = new Bundle();
            bundle.putInt("shortId", shortId);
            bundle.putString("uniId", uniId.toString());
            bundle.putBoolean("isGroup", value.isGroup());
            // The name is read from the TextView at tap time, so a renamed row passes its current
            // text.
            bundle.putString("name", viewHolder.deviceName.getText().toString());
            bundle.putInt("type", value.rawType());

            // Resolves the page by raw type id alone, unlike setClickListeners; the target is
            // pushed to recents only after a page opens.
            Class page = PageRouter.pageForId(value.rawType());
            if (page == null && value.isTag())
                page = SingleRoomFragment.class;

            if (page == null) return;

            BaseFragment fr = context.get();
            if (fr == null) return;

            fr.openFragmentWith(page, bundle);
            RecentTargets.pushRecent(value, null);
        });
    }

    @SuppressWarnings("unchecked")
    public static <VH extends RecyclerView.ViewHolder> void bindViewHolder(@NonNull Target item, VH holder) {
        int viewType = getViewType(item);
        EmptyTargetBinder binder = binders.get(viewType);
        binder.onBindViewHolder(holder, item);
    }

    public static void bindTagInfo(TagInfoHolder holder, TagInfo item) {
        int visibility;

        BaseProt.TlvHeader tag = item.getTag();
        // Tag types 41 and 42 map the raw value to a pollution-level string: 0 failure, 1 great, 2
        // good, 3 mild, anything else severe, so 2 shows good and 7 shows severe.
        if (tag != null && tag.tag == 41) {
            visibility = View.VISIBLE;
            long value = item.getValue();
            holder.value.setText(
                    value == 0 ? R.string.failure_detection :
                            value == 1 ? R.string.great :
                                    value == 2 ? R.string.good :
                                            value == 3 ? R.string.mild_pollution : R.string.severe_pollution
                    );
        } else if (tag != null && tag.tag == 42) {
            visibility = View.VISIBLE;
            long value = item.getValue();
            holder.value.setText(
                    value == 0 ? R.string.failure_detection :
                            value == 1 ? R.string.great :
                                    value == 2 ? R.string.good :
                                            value == 3 ? R.string.mild_pollution : R.string.severe_pollution);
        } else if (tag != null && (
                tag.tag == 44 ||
                        tag.tag == 43 ||
                        tag.tag == 45)) {
            // alarm-like tags only show normal/warning and hide the unit line
            visibility = View.INVISIBLE;
            // Uses the UI value, not the raw value: 0 reads normal and any other number warning.
            holder.value.setText(item.getUiValue() == 0 ? R.string.normal : R.string.warning);
        } else {
            visibility = View.VISIBLE;
            holder.value.setText("" + item.getUiValue());
        }

        holder.label.setText(item.getLabel());
        holder.icon.setImageResource(item.getIcon());

        // mutate() gives this row its own drawable state, so tinting by level does not recolor the
        // shared circle used by other rows.
        Drawable drawable = UiUtils.getDrawable(R.drawable.shape_circle).mutate();
        int color = TagInfo.Companion.getLevelColor(item.getLevel());
        DrawableCompat.setTint(drawable, color);
        holder.icon.setBackground(drawable);
        // 8dp is converted to pixels for the screen density and applied on all four sides.
        int padding = UiUtils.dpToPx(8.0F);
        holder.icon.setPadding(padding, padding, padding, padding);

        holder.unitName.setText(item.getUnitName());
        holder.unitToken.setText(item.getUnitToken());
        // INVISIBLE for tag types 43 to 45 keeps the unit line's and divider's space while hiding
        // them; every other case shows both.
        holder.unitLayout.setVisibility(visibility);
        holder.line.setVisibility(visibility);
        holder.value.setTextColor(color);
    }

    public static void registerBinders(MultiTypeAdapter adapter) {
        // values().toArray() yields Object[], so the binders are copied into a typed array before
        // being registered one-to-many for Target with classSelector choosing per item.
        Object[] classes = binders.values().toArray();
        EmptyTargetBinder[] array = new EmptyTargetBinder[classes.length];
        for (int i = 0; i < classes.length; i ++) {
            array[i] = (EmptyTargetBinder) classes[i];
        }

        adapter.register(Target.class)
                .to(array)
                .withClassLinker(classSelector);
    }
}
