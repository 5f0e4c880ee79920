/*
 * Shows a full-screen light-control grid of section headers, a row of six colour or brightness
 * swatches, breathing and flashing presets, and scene tiles, where each tap sends a lighting
 * action to the node identified by shortId. The fragment arguments are read first because the
 * device type decides which rows go into the items list. The list is built once per fragment
 * instance, and MultiTypeAdapter routes each item to a binder by its class. Every binder reads the
 * shared fields shortId, devType and items, turns its preset table into an
 * ActContext.RGBCWContext, and passes it to SdkUtil.sendAction.
 */
package com.oe.platform.android.styles.sim;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.util.AppDiagnostics;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes.LightTypes;
import com.ws.up.ui.config.UiFeedbackHelper;
import android.graphics.Color;
import com.ws.utils.logging.Logger;
import com.ws.utils.Util;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fragment for Scene (like afternoon, cool, warm, thinking, read, work, party,
 * summer, etc.)
 */
public class SceneFragment extends BaseFragment {

    private static final String TAG10 = SceneFragment.class.getSimpleName();
    /**
     * Target of every action sent from this screen; it comes from the "shortId" argument and stays
     * 0 when no arguments are given.
     */
    private int shortId;
    /**
     * Drives which rows are built, how the swatches are drawn, and which data table a scene sends;
     * it keeps -1 (no type) when the argument is absent.
     */
    private int devType = -1;
    /**
     * 如果是对组，请设置对应得属性isGroup为true
     */
    private boolean isGroup = false;
    /**
     * Heterogeneous rows whose element class picks both the binder and the grid span, so adding a
     * new row type needs both a register call and a case in the span lookup.
     */
    private ArrayList<Object> items = new ArrayList<>();
    /**
     * The adapter wraps this same list instance, so additions to items are what it displays once
     * notified.
     */
    private MultiTypeAdapter adapter = new MultiTypeAdapter(items);
    /**
     * Each row is one breathing or flashing preset, sent as-is through RGBCWContext.fromNodes; its
     * position must match the row with the same index in breathEntries, and both arrays hold
     * twelve rows.
     */
    private final double[][][] breathStates = {
            {{0, 1.0, 1.0, 0, 0, 0, 0.5}, {0.166666667, 1.0, 1.0, 0, 0, 0, 0.5},
                    {0.33333333, 1.0, 1.0, 0, 0, 0, 0.5}, {0.5, 1.0, 1.0, 0, 0, 0, 0.5},
                    {0.666666666, 1.0, 1.0, 0, 0, 0, 0.5}, {0.83333333, 1.0, 1.0, 0, 0, 0, 0.5}},
            {{0, 0.97, 1.0, 0, 0, 4, 0}, {0.166666667, 0.97, 1.0, 0, 0, 4, 0},
                    {0.33333333, 0.97, 1.0, 0, 0, 4, 0}, {0.5, 0.97, 1.0, 0, 0, 4, 0},
                    {0.666666666, 0.97, 1.0, 0, 0, 4, 0}, {0.83333333, 0.97, 1.0, 0, 0, 4, 0}},
            {{0, 1.0, 1.0, 0, 0, 1.0, 0.0}, {0, 1.0, 0, 0, 0, 1.0, 0.2}},
            {{0.6667, 1.0, 1.0, 0, 0, 1.0, 0}, {0.6667, 1.0, 0, 0, 0, 1.0, 0.2}},
            {{0.3333, 1.0, 1.0, 0, 0, 1.0, 0}, {0.3333, 1.0, 0, 0, 0, 1.0, 0.2}},
            {{0.16, 1.0, 1.0, 0, 0, 1.0, 0}, {0.16, 1.0, 0, 0, 0, 1.0, 0.2}},
            {{0.48, 1.0, 1.0, 0, 0, 1.0, 0}, {0.48, 1.0, 0, 0, 0, 1.0, 0.2}},
            {{0.8, 1.0, 1.0, 0, 0, 1.0, 0}, {0.8, 1.0, 0, 0, 0, 1.0, 0.2}},
            {{0, 1.0, 1.0, 0, 0, 0, 0.5}, {0.6667, 1.0, 1.0, 0, 0, 0, 0.5}},
            {{0, 1.0, 1.0, 0, 0, 0, 0.5}, {0.3333, 1.0, 1.0, 0, 0, 0, 0.5}},
            {{0.3333, 1.0, 1.0, 0, 0, 0, 0.5}, {0.6667, 1.0, 1.0, 0, 0, 0, 0.5}},
            {{0, 1.0, 1.0, 0, 0, 0, 0.5}, {0.16, 1.0, 1.0, 0, 0, 0, 0.5}}};

    /**
     * Icon and title resources for each breathState, looked up by the index that matchBreathIndex
     * returns, so the order must stay parallel to breathStates.
     */
    private final int[][] breathEntries = {
            {R.drawable.rainbow_flash_new, R.string.rainbow_flash},
            {R.drawable.rainbow_breath_new, R.string.rainbow_breath},
            {R.drawable.red_breath_new, R.string.red_breath},
            {R.drawable.blue_breath_new, R.string.blue_breath},
            {R.drawable.green_breath_new, R.string.green_breath},
            {R.drawable.yellow_breath_new, R.string.yellow_breath},
            {R.drawable.cyan_breath_new, R.string.cyan_breath},
            {R.drawable.peurple_breath_new, R.string.purple_breath},
            {R.drawable.red_blue_flash_new, R.string.red_blue_flash},
            {R.drawable.red_green_flash_new, R.string.red_green_flash},
            {R.drawable.blue_green_flash_new, R.string.blue_green_flash},
            {R.drawable.red_yellow_flash_new, R.string.red_yellow_flash}};

    /**
     * Six swatch presets in the same order as colorNames; a tap sends all three values, while the
     * drawn swatch uses only the first one.
     */
    private double[][] colorPresets = {{0, 1.0, 1.0}, {0.03f, 1, 1},
            {2.0 / 3, 1, 1}, {0.8f, 1, 1}, {0.48f, 1.0, 1.0}, {1.0 / 3, 1, 1}};
    private int[] colorNames = new int[]{R.string.red, R.string.orange,
            R.string.blue, R.string.purple, R.string.cyan, R.string.green};
    /**
     * Levels shown to CW devices instead of colours; for example 0.5 is labelled "50%" and sent as
     * CwLevel(0.5, 1.0).
     */
    private float[] brightnessLevels = new float[]{0.1f, 0.2f, 0.3f, 0.5f, 0.8f, 1};

    /**
     * Each scene may hold up to three data tables, and a null table means the scene has nothing
     * for that capability; a scene is listed only if at least one non-null table matches the
     * device.
     */
    private SceneItem[] scenes = {
            // 阅读
            new SceneItem(null, new double[][]{{0, 0, 0, .8, .8, 1, 1}},
                    new double[][]{{0, 0, 0, 0, 0.8, 1, 1}},
                    R.drawable.scene_read_bg, R.drawable.scene_read, R.string.read),

            // 运动
            new SceneItem(
                    new double[][]{
                            {0.01, 1.0, 1.0, 0, 0, 1.0, 0.0},
                            {0.05, 1.0, 1.0, 0, 0, 1.0, 0.0},
                            {0.01, 1.0, 1.0, 0, 0, 1.0, 0.0}},
                    new double[][]{
                            {0, 0, 0, 1.0, 1.0, 1.0, 0},
                            {0, 0, 0, .5, .85, 1.0, 0.},
                            {0, 0, 0, 0, 1.0, 1.0, 0}},
                    null,
                    R.drawable.scene_sport_bg, R.drawable.scene_sport, R.string.sport),

            new SceneItem(null, new double[][]{
                    {0, 0, 0, .7, 1, 3, 6}, {0, 0, 0, .5, 1, 3, 6},
                    {0, 0, 0, .7, 1, 3, 0}},
                    new double[][]{
                            {0, 0, 0, 0, 1, 3, 6},
                            {0, 0, 0, 0, 1, 3, 6},
                            {0, 0, 0, 0, 1, 3, 0}},
                    R.drawable.scene_dinner_bg, R.drawable.scene_dinner, R.string.dinner),

            // 睡眠
            new SceneItem(null, new double[][]{
                    {0, 0, 0, .8, .1, 1, 1}},
                    new double[][]{
                            {0, 0, 0, 0, 0.1, 1, 1}},
                    R.drawable.scene_sleep_bg, R.drawable.scene_sleep, R.string.sleep),

            // 沉思
            new SceneItem(null, new double[][]{
                    {0, 0, 0, .8, .1, 1, 1}},
                    new double[][]{
                            {0, 0, 0, 0, 0.1, 1, 1}},
                    R.drawable.scene_thinking_bg, R.drawable.scene_thinking, R.string.thinking),

            // 工作
            new SceneItem(null, new double[][]{
                    {0, 0, 0, 0.5, 1, 1, 1}},
                    new double[][]{
                            {0, 0, 0, 0, 1, 1, 1}},
                    R.drawable.scene_work_bg, R.drawable.scene_work, R.string.work),

            // 聚会
            new SceneItem(new double[][]{
                    {0, 1.0, 1.0, 0, 0, 0, 0.05},
                    {0, 0, 0, 0, 0.1, 0, 0.3},
                    {0.333, 1, 1, 0, 0, 0, 0.05},
                    {0, 0, 0, 0, 0.1, 0, 0.3},
                    {0.666, 1, 1, 0, 0, 0, 0.05},
                    {0, 0, 0, 0, 0.1, 0, 0.3},
                    {0.8333, 1.0, 1.0, 0, 0, 0, 0.05},
                    {0, 0, 0, 0, 0.1, 0, 0.3}},
                    new double[][]{
                            {0, 0, 0, 1, 1, 0, 0.05},
                            {0, 0, 0, 0, 0.05, 0, 0.3},
                            {0, 0, 0, 0, 1, 0, 0.05},
                            {0, 0, 0, 0, 0.05, 0, 0.3}},
                    new double[][]{
                            {0, 0, 0, 0, 1, 0, 0.3},
                            {0, 0, 0, 0, 0.3, 0, 0.6},
                            {0, 0, 0, 0, 1, 0, 0.6},
                            {0, 0, 0, 0, 0.5, 0, 0.3},
                    },
                    R.drawable.scene_party_bg, R.drawable.scene_party, R.string.party),

            // 铃声
            new SceneItem(
                    new double[][]{
                            {0.0, 1.0, 1.0, 0, 0, 0, 1.0},
                            {0.67, 1.0, 1.0, 0, 0, 0, 1.0}
                    },
                    new double[][]{
                            {0, 0, 0, 1.0, 1.0, 0, 1.0},
                            {0, 0, 0, 0, 0, 0, 1.0},
                    },
                    new double[][]{
                            {0, 0, 0, 0, 1.0, 0, 1.0},
                            {0, 0, 0, 0, 0, 0, 1.0},
                    }, R.drawable.scene_alarm_bg, R.drawable.scene_alarm, R.string.alarm),
            // 暖光
            new SceneItem(
                    null,
                    new double[][]{{0, 0, 0, 1.0, 1.0, 1.0, 1.0}},
                    null, R.drawable.scene_warm_bg, R.drawable.scene_warm, R.string.warm),

            // 冷光
            new SceneItem(
                    null,
                    null,
                    new double[][]{{0, 0, 0, 0, 1, 1, 1}},
                    R.drawable.scene_cool_bg, R.drawable.scene_cool, R.string.cool),

            // 午后
            new SceneItem(
                    null,
                    new double[][]{{0, 0, 0, .5, 1, 1, 1}},
                    null,
                    R.drawable.scene_afternoon_bg, R.drawable.scene_afternoon, R.string.afternoon),

            // 夏日
            new SceneItem(
                    null,
                    null,
                    new double[][]{{0, 0, 0, 0, .5, 1, 1}},
                    R.drawable.scene_summer_bg, R.drawable.scene_summer, R.string.summer),
    };

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container,
                                             Bundle savedInstanceState) {
        // The layout root is cast to LinearLayout, so the root of lay_scene must be one.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.lay_scene, container, false);
        RecyclerView rvContent = root.findViewById(R.id.rv_scene);

        // Arguments must be read before the list is built, because devType decides which rows
        // exist; a missing key leaves the current field value.
        Bundle argument = getArguments();
        if (null != argument) {
            shortId = argument.getInt("shortId", 0);
            devType = argument.getInt("devType", devType);
            isGroup = argument.getBoolean("isGroup", isGroup);
        }

        // Dispatch is by the runtime class of each item: a resource id Integer becomes a header,
        // the Boolean becomes the swatch row, a double[][] becomes a breath preset, a SceneItem
        // becomes a scene tile, and a Long becomes the rhythm entry.
        adapter.register(double[][].class, new BreathBinder());
        adapter.register(Boolean.class, new CommonColorBinder());
        adapter.register(Integer.class, new TextBinder());
        adapter.register(SceneItem.class, new SceneBinder());
        adapter.register(Long.class, new RhythmBinder());

        // items is a field, so when the view is recreated on the same instance the existing rows
        // are reused rather than added a second time.
        if (items.isEmpty()) {
            if (LightTypes.isColor(devType)) {
                items.add(R.string.common_colors);
                // The value of this Boolean is never read; it only stands for the single swatch
                // row bound by CommonColorBinder.
                items.add(true);
                items.add(R.string.breathing_and_flashing);
                // The very same array objects from breathStates are added, and BreathBinder later
                // matches each one back to its entry.
                for (double[][] breathState : breathStates) {
                    items.add(breathState);
                }
                // The scene-colours header is only added for RGB-capable devices whose type is not
                // -1.
                if (devType != -1) {
                    items.add(R.string.scene_colors);
                }
            }

            for (SceneItem scene : scenes) {

                // && binds tighter than ||, so this reads as three alternatives: for example,
                // warm, which has only nightData, appears only on CW-capable devices, and cool,
                // which has only defaultData, appears on any device that supports brightness.
                if (null != scene.dayData
                        && NetworkConfig.DeviceTypes.LightTypes.isColor(devType)
                        || null != scene.nightData
                        && NetworkConfig.DeviceTypes.LightTypes.hasCw(devType)
                        || null != scene.defaultData
                        && NetworkConfig.DeviceTypes.LightTypes.isLight(devType)) {
                    items.add(scene);
                }
            }
            // the rhythm entry (per-hour white levels) for lights with cool and warm white
            if (NetworkConfig.DeviceTypes.LightTypes.hasCw(devType)) items.add(0L);

            adapter.notifyDataSetChanged();
        }
        rvContent.setAdapter(adapter);
        // The grid has four columns, and the lookup below gives each row its share of them.
        final GridLayoutManager layoutManager =
                new com.oe.platform.android.widget.replace.GridLayoutManager(getActivity(), 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                Object obj = items.get(position);
                // Headers, the swatch row and the rhythm entry span all four columns, scene tiles
                // take two (two per row), and each breath preset takes one, so the twelve presets
                // fill three rows.
                if (obj instanceof Integer || obj instanceof Boolean || obj instanceof Long) {
                    return 4;
                } else if (obj instanceof SceneItem) {
                    return 2;
                } else {
                    return 1;
                }

            }
        });
        rvContent.setLayoutManager(layoutManager);

        return root;
    }

    @Override
    public boolean needsBottomSpace() {
        // These constants tell the base fragment that this screen wants no bottom space and runs
        // full screen.
        return false;
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    /**
     * Groups a scene's data tables with its background, icon and title resources; selectData picks
     * the table to send.
     */
    private class SceneItem {

        double[][] dayData;
        double[][] nightData;
        double[][] defaultData;

        int backgroundRes;

        int iconRes;
        int titleRes;

        public SceneItem(double[][] dayData, double[][] nightData,
                         double[][] defaultData, int backgroundRes, int iconRes,
                         int title) {
            this.dayData = dayData;
            this.nightData = nightData;
            this.defaultData = defaultData;
            this.backgroundRes = backgroundRes;
            this.iconRes = iconRes;
            this.titleRes = title;
        }

        /**
         * Priority is dayData for RGB-capable devices, then nightData for CW-capable ones, then
         * defaultData. For example, sport on a CW-only device returns nightData. The result can be
         * null, so callers must check it.
         */
        double[][] selectData(int devType) {
            if (NetworkConfig.DeviceTypes.LightTypes.isColor(devType)
                    && null != dayData) {
                return dayData;
            } else if (NetworkConfig.DeviceTypes.LightTypes.hasCw(devType)
                    && null != nightData) {
                return nightData;
            } else {
                return defaultData;
            }
        }
    }

    private class BreathHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView name;

        public BreathHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            name = itemView.findViewById(R.id.tv_name);
        }
    }

    private class BreathBinder extends ItemViewBinder<double[][], BreathHolder> {

        @NonNull
        @Override
        protected BreathHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
            View root = inflater.inflate(R.layout.item_breath, parent, false);
            return new BreathHolder(root);
        }

        @Override
        protected void onBindViewHolder(@NonNull BreathHolder holder, @NonNull final double[][] item) {
            // The returned index is used directly into breathEntries, so it has to fall within its
            // twelve rows.
            int breath = AppDiagnostics.Companion.matchBreathIndex(item, breathStates);
            holder.icon.setImageResource(breathEntries[breath][0]);
            holder.name.setText(breathEntries[breath][1]);
            // The listener captures this item, so a recycled holder is rebound with the new item's
            // data on every bind.
            holder.itemView.setOnClickListener(view -> {
                UiFeedbackHelper.ViewAnimators.animate(view).start();
                // The preset table is sent without changes; only the scene tiles choose between
                // several tables by device type.
                ActContext.RGBCWContext rgbCWContext = ActContext.RGBCWContext.fromNodes(item);
                SdkUtil.sendAction(shortId, rgbCWContext);
            });
        }
    }

    private class SceneHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView name;
        View layout;

        public SceneHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            name = itemView.findViewById(R.id.tv_name);
            layout = itemView.findViewById(R.id.layout);
        }
    }

    private class SceneBinder extends ItemViewBinder<SceneItem, SceneHolder> {

        @NonNull
        @Override
        protected SceneHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
            View root = inflater.inflate(R.layout.item_image_scene, parent, false);
            return new SceneHolder(root);
        }

        @Override
        protected void onBindViewHolder(@NonNull SceneHolder holder, @NonNull final SceneItem item) {

            // The background is set on the inner layout view, not on itemView, so the tile's own
            // view keeps the click handler.
            holder.layout.setBackgroundResource(item.backgroundRes);
            holder.icon.setImageResource(item.iconRes);
            holder.name.setText(item.titleRes);
            holder.itemView.setOnClickListener(view -> {

                // The table is chosen at tap time, using the devType current at that moment.
                double[][] data = item.selectData(devType);
                // With no matching table the tap is logged and nothing is sent.
                if (null == data) {
                    Logger.error(TAG10, "Scene data == null!");
                    return;
                }
                ActContext.RGBCWContext rgbCWContext = ActContext.RGBCWContext.fromNodes(data);
                Logger.info(TAG10, "ActContext.RGBCWContext.FromRgbCWArrays: " + Arrays.deepToString(data));
                SdkUtil.sendAction(shortId, rgbCWContext);
            });
        }
    }

    private class CommonColorHolder extends RecyclerView.ViewHolder {

        /**
         * The slots are indexed 0 to 5 in the same order as colorPresets, colorNames and
         * brightnessLevels; the constructor fills them by view id in that order.
         */
        LinearLayout[] colorLayouts = new LinearLayout[6];
        ImageView[] colorIcons = new ImageView[6];
        TextView[] colorLabels = new TextView[6];

        public CommonColorHolder(@NonNull View itemView) {
            super(itemView);
            colorLayouts[0] = itemView.findViewById(R.id.ll_red);
            colorIcons[0] = itemView.findViewById(R.id.iv_red);
            colorLabels[0] = itemView.findViewById(R.id.tv_red);
            colorLayouts[1] = itemView.findViewById(R.id.ll_orange);
            colorIcons[1] = itemView.findViewById(R.id.iv_orange);
            colorLabels[1] = itemView.findViewById(R.id.tv_orange);
            colorLayouts[2] = itemView.findViewById(R.id.ll_blue);
            colorIcons[2] = itemView.findViewById(R.id.iv_blue);
            colorLabels[2] = itemView.findViewById(R.id.tv_blue);
            colorLayouts[3] = itemView.findViewById(R.id.ll_purple);
            colorIcons[3] = itemView.findViewById(R.id.iv_purple);
            colorLabels[3] = itemView.findViewById(R.id.tv_purple);
            colorLayouts[4] = itemView.findViewById(R.id.ll_cyan);
            colorIcons[4] = itemView.findViewById(R.id.iv_cyan);
            colorLabels[4] = itemView.findViewById(R.id.tv_cyan);
            colorLayouts[5] = itemView.findViewById(R.id.ll_green);
            colorIcons[5] = itemView.findViewById(R.id.iv_green);
            colorLabels[5] = itemView.findViewById(R.id.tv_green);
        }
    }

    private class CommonColorBinder extends ItemViewBinder<Boolean, CommonColorHolder> {

        @NonNull
        @Override
        protected CommonColorHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
            View root = inflater.inflate(R.layout.item_common_color, parent, false);
            return new CommonColorHolder(root);
        }

        @Override
        protected void onBindViewHolder(@NonNull CommonColorHolder holder, @NonNull Boolean item) {
            // For untyped (-1) devices the swatches are left as inflated: no tint, no labels and no
            // click handlers.
            if (devType == -1) return;

            for (int i = 0; i < 6; i++) {
                // mutate() gives each swatch its own drawable state, so tinting one circle does
                // not recolour the others loaded from the same resource.
                Drawable icon = getResources().getDrawable(R.drawable.shape_circle).mutate();
                int color;
                // CW devices see brightness steps in place of hues, and every other typed
                // type sees the colour presets.
                if (devType == LightTypes.cw) {
                    holder.colorLabels[i].setText((int)(brightnessLevels[i] * 100) + "%");
                    // The first component scales with the level; for example, 0.5 gives (int)(255
                    // × 0.5) = 127, so lower levels draw fainter circles.
                    color = Color.argb((int) (255 * brightnessLevels[i]), 255,
                            144, 0);
                } else {
                    // The swatch uses the preset's first value with fixed 0.7 and 1.0, so its look
                    // can differ from the full preset that a tap sends.
                    Util.UIColor cl = new Util.UIColor(colorPresets[i][0], 0.7, 1.0);
                    color = cl.toArgb();
                    holder.colorLabels[i].setText(colorNames[i]);
                }
                DrawableCompat.setTint(icon, color);
                holder.colorIcons[i].setImageDrawable(icon);

                // The lambda needs an effectively final copy of the loop index.
                int finalI = i;
                holder.colorLayouts[i].setOnClickListener(view -> {
                    scaleOnPress(view);
                    ActContext.RGBCWContext rgbCWContext;
                    // devType is read again when the tap happens, matching the branch used to draw
                    // the swatch.
                    if (devType == LightTypes.cw) {
                        rgbCWContext = new ActContext.RGBCWContext(new
                                Util.CwLevel(brightnessLevels[finalI], 1.0));
                    } else {
                        rgbCWContext = new ActContext.
                                RGBCWContext(new Util.UIColor(colorPresets[finalI][0],
                                colorPresets[finalI][1], colorPresets[finalI][2]));
                    }
                    SdkUtil.sendAction(shortId, rgbCWContext);
                });
            }
        }
    }

    private class TextHolder extends RecyclerView.ViewHolder {

        TextView label;

        public TextHolder(@NonNull View itemView) {
            super(itemView);
            // itemView is cast directly, so item_text must have a TextView as its root or holder
            // creation throws ClassCastException.
            label = (TextView) itemView;
        }
    }

    private class TextBinder extends ItemViewBinder<Integer, TextHolder> {

        @NonNull
        @Override
        protected TextHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
            View root = inflater.inflate(R.layout.item_text, parent, false);
            return new TextHolder(root);
        }

        @Override
        protected void onBindViewHolder(@NonNull TextHolder holder, @NonNull Integer item) {
            // The Integer is unboxed and chosen by the setText(int) overload, so it is treated as
            // a string resource id, not shown as a number.
            holder.label.setText(item);
        }
    }

    private class RhythmHolder extends RecyclerView.ViewHolder {

        public RhythmHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Has no bound data; a tap opens RhythmFragment for the same target.
     */
    private class RhythmBinder extends ItemViewBinder<Long, RhythmHolder> {

        @NonNull
        @Override
        protected RhythmHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
            View root = inflater.inflate(R.layout.item_rhythm_in_scene, parent, false);
            return new RhythmHolder(root);
        }

        @Override
        protected void onBindViewHolder(@NonNull RhythmHolder holder, @NonNull Long item) {
            holder.itemView.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                // The target id goes under the key "id", not the "shortId" key this fragment
                // reads, and isGroup is forwarded unchanged.
                bundle.putInt("id", shortId);
                bundle.putBoolean("isGroup", isGroup);
                openFragmentWith(RhythmFragment.class, bundle);
            });
        }
    }
}
