/*
 * Shows and edits the trigger settings of one sensor device, chosen by the shortId argument, as a
 * six-byte array. createContentView loads savedConfig from the device's stored property, copies it
 * into editedConfig and starts refreshDevice. refreshDevice resolves up to three bound targets
 * from the network's pending links and then wires the controls. A network-event listener reruns
 * refreshDevice whenever this device or any group changes. The Edit/Save button toggles
 * setEditMode; in edit mode the day, action and delay controls write only into editedConfig.
 * Leaving edit mode runs saveDoorSensorConfig, which sends the bytes to the device and, on
 * success, copies them into savedConfig and pushes them as a device-modify request.
 */
package com.oe.platform.android.styles.sim;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.q.TimerDialog;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.input.RangeTextWatcher;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TRTextView;
import com.oe.platform.android.widget.TTextView;
import com.oe.platform.android.widget.TintImageView;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.ShortTag;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.ProcCodes;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkEventDispatcher;
import com.ws.utils.HexCodec;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;
import com.ws.utils.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class DoorSensorFragment extends BaseFragment implements View.OnClickListener
{
    private static final String TAG = DoorSensorFragment.class.getSimpleName();

    // 配置
    private byte[] savedConfig   = new byte[6];
    /**
     * Both arrays use the layout filled in createContentView: index 0 is the type shown as day
     * yes/no, 1 and 2 the open command and parameter, 3 and 4 the close command and parameter, and
     * 5 the delay as an unsigned byte. savedConfig mirrors the stored property or the last
     * successful send. editedConfig holds pending edits and is compared byte by byte in
     * isConfigChanged.
     */
    private byte[] editedConfig = new byte[6];

    /**
     * Replaced by a new dialog on every pickAction call, so only the newest picker is referenced.
     */
    private TimerDialog actionPicker;

    // Target 为空: 未绑定; target.isScene 为 true: 场景;
    private Target openTarget = null;
    private Target closeTarget = null;
    /**
     * Filled when a link's groupIdx is neither 0 nor 1; its row is hidden for firmware below 2 and
     * for pyroelectric infrared sensors.
     */
    private Target target2 = null;

    // UI

    private ImageView backButton;
    private TextView   titleText;
    private ImageView  moreButton;
    private ImageView  iconView;
    private TTextView cancelButton;
    private TRTextView saveButton;

    private TextView dayText;
    private LinearLayout dayLayout;

    private LinearLayout openFunLayout;
    private TextView     openFunText;
    private TintImageView     openFunIcon;
    private ImageView minDelayButton;
    private EditText     delayEdit;
    private ImageView  plusDelayButton;

    private LinearLayout closeFunLayout;
    private TextView     closeFunText;
    private TintImageView closeFunIcon;

    private RelativeLayout item0Layout;
    private TextView target0Name;
    private RelativeLayout item1Layout;
    private TextView target1Name;
    private LinearLayout target2Layout;
    private RelativeLayout item2Layout;
    private TextView target2Name;

    // 设备基础数据
    private int shortId;
    /**
     * Stays null when the arguments are missing or no config matches; saveDoorSensorConfig then
     * leaves edit mode and returns without sending.
     */
    private BaseDevice device;
    private NetworkConfig.DeviceBaseConfig targetDevice;

    // 状态标记
    private boolean initialized; // 绑定状态是否已经从后台获取

    /**
     * Remembered so that refreshDevice(false) can reapply the current mode after the targets
     * change.
     */
    private boolean editing     = false;
    /**
     * cancelled and saveSucceeded are shared by the scheduled save task, its send callback and the
     * progress dialog's button; both are reset at the start of each save.
     */
    private boolean cancelled   = false;
    private boolean saveSucceeded = false;

    // 注册网络事件

    private NetworkEventDispatcher.NoOpNetworkListener networkListener;

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.frag_sim_door_sensor, parent, false);
        initViews(rootView);

        if (network == null) network = getCurrentNetwork();
        // Without a network the bare view is returned, so no listener at all is wired, not even
        // the back button.
        if (network == null) {
            UiUtils.showShortToast(UiUtils.getStringRes(R.string.error_code) + "1004");
            return rootView;
        }

        Bundle args = getArguments();
        if (args != null) {
            // A missing shortId defaults to 0; if no config matches, the view is returned with
            // savedConfig still all zeros and no listeners.
            shortId = args.getInt("shortId", 0);
            targetDevice = network.getConfigByShortId(shortId);
            Logger.debug(TAG, "target0 shortId is:" + shortId + ", uniId is: "
                    + (targetDevice == null ? null : targetDevice.devId));
            if (targetDevice == null) return rootView;
            NetworkConfig.CommProperty.TrigSensorConfig trigSensorCfg = new NetworkConfig.CommProperty.TrigSensorConfig();
            trigSensorCfg = targetDevice.prop.loadTrigSensorConfig(trigSensorCfg);
            savedConfig[0] = trigSensorCfg.type;
            savedConfig[1] = trigSensorCfg.oCmd;
            savedConfig[2] = trigSensorCfg.oPara;
            savedConfig[3] = trigSensorCfg.cCmd;
            savedConfig[4] = trigSensorCfg.cPara;
            savedConfig[5] = trigSensorCfg.delay;
            Logger.debug(TAG, "Restore door sensor config: " + HexCodec.toHex(savedConfig));
            device = network.getDevice(shortId);
            String name = args.getString("name", "");
            titleText.setText(name);

            // Firmware below 2 and pyroelectric infrared sensors get trigger-style labels and lose
            // the third target row.
            if(targetDevice.firmwareVer < 2
                    || targetDevice.getResolvedType() == NetworkConfig.DeviceTypes.SensorTypes.pyroelectric){
                ((TextView)rootView.findViewById(R.id.tv_open)).setText(R.string.action_when_trigger);
                ((TextView)rootView.findViewById(R.id.tv_close)).setText(R.string.action_after_trigger);
                target2Layout.setVisibility(View.GONE);
            }
        }

        backButton.setOnClickListener(this);

        // Passing true makes the posted UI step call bindListeners, which wires the edit controls
        // once; every later refresh passes false.
        refreshDevice(true);

        // editedConfig starts as an exact copy, so isConfigChanged reports false until the user
        // edits something.
        System.arraycopy(savedConfig, 0,
                editedConfig, 0, savedConfig.length);

        networkListener = new NetworkEventDispatcher.NoOpNetworkListener() {
            @Override
            public void onDeviceStatusChanged(GlobalNetwork net, NetworkConfig.DeviceBaseConfig info, int type) {
                super.onDeviceStatusChanged(net, info, type);
                if(net != null && net.equals(network)){
                    // Device changes refresh only for this fragment's own device, while the group
                    // events below refresh on any group in the same network, since they do not
                    // filter by group.
                    if(info != null && info.equals(targetDevice)) refreshDevice(false);
                }
                Logger.debug(getFragmentName(), "DeviceChanged....");
            }

            @Override
            public void onColorRemoved(GlobalNetwork net, NetworkConfig.ColorRecord group) {
                super.onColorRemoved(net, group);
                if(net != null && net.equals(network)) refreshDevice(false);
                Logger.debug(getFragmentName(), "GroupItemDeleted....");
            }

            @Override
            public void onContentRemoved(GlobalNetwork net, NetworkConfig.ContentTrans dev) {
                if(net != null && net.equals(network)) refreshDevice(false);
                Logger.debug(getFragmentName(), "GroupDeleted....");
            }

            @Override
            public void onColorAdded(GlobalNetwork net, NetworkConfig.ColorRecord group) {
                if(net != null && net.equals(network)) refreshDevice(false);
                Logger.debug(getFragmentName(), "GroupItemAdded....");
            }
        };
        // Registered here and removed in onViewDestroyedHook; the early returns above skip this,
        // leaving networkListener null.
        CoreData.getInstance().networkListeners.add(networkListener);
        return rootView;
    }

    @Override
    public boolean needsBottomSpace() { return false; }

    @Override
    public boolean isFullScreen() { return true; }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Colors the status bar to match the full-screen page, which asks for no bottom space.
        View sysBar = getStatusBarView();
        if (sysBar != null) sysBar.setBackgroundColor(getColorCompat(R.color.bg220));
    }

    @Override
    public void onViewDestroyedHook()
    {
        super.onViewDestroyedHook();
        CoreData.getInstance().networkListeners.remove(networkListener);
    }

    private void initViews(LinearLayout rootView)
    {
        RelativeLayout titleLayout = (RelativeLayout) rootView.findViewById(R.id.rl_title);
        backButton = (ImageView) rootView.findViewById(R.id.iv_back);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        moreButton = (ImageView) rootView.findViewById(R.id.iv_more);
        iconView = (ImageView) rootView.findViewById(R.id.iv_icon);

        // 编辑状态
        cancelButton = (TTextView) rootView.findViewById(R.id.tv_cancel);
        saveButton = (TRTextView) rootView.findViewById(R.id.tv_save);

        dayText = (TextView) rootView.findViewById(R.id.tv_day);
        dayLayout = (LinearLayout) rootView.findViewById(R.id.ll_day);

        openFunLayout = (LinearLayout) rootView.findViewById(R.id.ll_open_fun);
        openFunText = (TextView) rootView.findViewById(R.id.tv_open_fun);
        openFunIcon = rootView.findViewById(R.id.iv_open_fun);
        minDelayButton = (ImageView) rootView.findViewById(R.id.iv_min_delay);
        delayEdit = (EditText) rootView.findViewById(R.id.et_delay);
        plusDelayButton = (ImageView) rootView.findViewById(R.id.iv_plus_delay);

        closeFunLayout = (LinearLayout) rootView.findViewById(R.id.ll_close_fun);
        closeFunText = (TextView) rootView.findViewById(R.id.tv_close_fun);
        closeFunIcon = rootView.findViewById(R.id.iv_close_fun);

        item0Layout = (RelativeLayout) rootView.findViewById(R.id.rl_item0);
        target0Name = (TextView) rootView.findViewById(R.id.tv_target0_name);
        item1Layout = (RelativeLayout) rootView.findViewById(R.id.rl_item1);
        target1Name = (TextView) rootView.findViewById(R.id.tv_target1_name);
        target2Layout = rootView.findViewById(R.id.ll_target2);
        item2Layout = rootView.findViewById(R.id.rl_item2);
        target2Name = rootView.findViewById(R.id.tv_target2_name);

        // Starts in view mode with cancel hidden and edit controls disabled; this runs before any
        // target is loaded, so the scene checks in setEditMode see null targets.
        cancelButton.setVisibility(View.GONE);
        setEditMode(false);
    }

    /**
     * Runs once, from the first refreshDevice, after the targets are known: draws savedConfig,
     * then attaches the edit controls.
     */
    private void bindListeners()
    {
        refreshViews();

        moreButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // This lambda replaces the listener set just above, so the more button never reaches
        // onClick. A rename updates both the cached deviceName and the title, and a delete
        // callback reporting true leaves the page.
        moreButton.setOnClickListener(v -> SdkUtil.showMoreDialog(this, new Target(targetDevice), false, n -> {}, s ->
                postIfAlive(() -> { if (s != null) { targetDevice.deviceName = s; titleText.setText(s); } }), d -> {
            if (d) { popBackStackSafely(); }
        }, null));

        // Yes stores 0 and No stores -128 in editedConfig[0]. refreshViews maps only 0 to yes, so
        // any other stored value reads as no.
        dayLayout.setOnClickListener(v -> UiUtils.showBottomDialog(getActivity(), R.layout.dialog_yes_or_no, (dialog, contentView) -> {
            contentView.findViewById(R.id.tvYes).setOnClickListener(v1 -> {
                dialog.dismiss();
                editedConfig[0] = 0;
                dayText.setText(R.string.yes);
            });
            contentView.findViewById(R.id.tvNo).setOnClickListener(v1 -> {
                dialog.dismiss();
                editedConfig[0] = -128;
                dayText.setText(R.string.no);
            });
            contentView.findViewById(R.id.tvCancel).setOnClickListener(v1 -> dialog.dismiss());
        }));

        openFunLayout.setOnClickListener(this);
        closeFunLayout.setOnClickListener(this);

        // The watcher is given editedConfig, its last index and the bounds 0 and 255. Typed delay
        // reaches the config only through it, and the plus and minus buttons also go through the
        // text.
        delayEdit.addTextChangedListener(new RangeTextWatcher(delayEdit, editedConfig, editedConfig.length - 1, 0, 255));
        plusDelayButton.setOnClickListener(this);
        minDelayButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
        case R.id.iv_back:
            // Back leaves at once when nothing differs; otherwise it asks before discarding the
            // edits.
            if (!isConfigChanged()) { popBackStackSafely(); return; }
            confirmExit();
            return;

        case R.id.tv_cancel:
            // Restores the pending edits before setEditMode(false), which writes editedConfig[5]
            // into the delay text, so the restored delay is the one shown.
            System.arraycopy(savedConfig, 0, editedConfig, 0, editedConfig.length);
            setEditMode(false);
            refreshViews();
            return;

        case R.id.tv_save:
            // Blocked until refreshDevice has shown the targets, since the binding check below
            // depends on them.
            if (!initialized) { UiUtils.showShortToastRes(R.string.wait_for_init); return; }
            // Only when leaving edit mode (button selected) must the open or close slot be bound;
            // a target in slot 2 alone does not count.
            if ((saveButton.isSelected() && openTarget == null && closeTarget==null)) {
                UiUtils.showShortToast(getString(R.string.bind_device_first));
                return; // 已经选中: 要保存配置, 不能没有任何位置有目标
            }
            // After the toggle an unselected button means Save was just pressed: selected true,
            // then setEditMode(false), then the save runs.
            setEditMode(!saveButton.isSelected());
            if (!saveButton.isSelected()) saveDoorSensorConfig();
            return;

        case R.id.ll_open_fun:
            // A scene on this slot has no selectable action, so the row ignores clicks; pickAction
            // itself rejects an unbound slot.
            if (openTarget != null && openTarget.isScene()) return;
            pickAction(true, openTarget);
            return;

        case R.id.ll_close_fun:
            if (closeTarget != null && closeTarget.isScene()) return;
            pickAction(false, closeTarget);
            return;

        case R.id.rl_item0: case R.id.rl_item1: case R.id.rl_item2:
            // Maps the row to its slot: rl_item0 gives 0 with openTarget, rl_item1 gives 1 with
            // closeTarget, rl_item2 gives 2 with target2. isModify and old tell the binding page
            // whether an existing target is being replaced.
            int pos = (v.getId() == R.id.rl_item0) ? 0 : ((v.getId() == R.id.rl_item1) ? 1 : 2);
            Target tar = (v.getId() == R.id.rl_item0) ? openTarget : ((v.getId() == R.id.rl_item1) ? closeTarget : target2);
            Bundle args = new Bundle();
            args.putInt("shortId", shortId);
            args.putInt("position", pos);
            args.putString("name", titleText.getText().toString());
            args.putBoolean("isModify", tar != null);
            // Scene binding is offered only when the device is known and reports multi-firmware;
            // without a device it is false.
            args.putBoolean("sceneSupport", device != null && device.currentConfig().hasMultiFirmware());
            if (tar != null) args.putString("old", tar.uniId().toString());
            navigateTo(SimBindTargetFragment.class, args);
            return;

        case R.id.iv_plus_delay:
            // Writes the unsigned delay plus one as text and leaves the array to the watcher: a
            // stored 10 becomes 11, a stored 255 becomes 256, and minus on 0 gives -1, all handed
            // to the watcher set up with 0 and 255.
            delayEdit.setText((UiUtils.unsignedByte(editedConfig[editedConfig.length - 1]) + 1) + "");
            // Keeps the caret at the end after the text is replaced.
            delayEdit.setSelection(delayEdit.getText().length());
            return;

        case R.id.iv_min_delay:
            delayEdit.setText((UiUtils.unsignedByte(editedConfig[editedConfig.length - 1]) - 1) + "");
            delayEdit.setSelection(delayEdit.getText().length());
            return;

        default: break;
        }
    }

    /**
     * Resolves the bound targets, then through postIfAlive shows their names, marks initialization
     * done and wires the three target rows. With initData true it wires the edit controls via
     * bindListeners. Otherwise it reapplies the current edit mode, so scene-based disabling
     * follows the new targets, and redraws from savedConfig.
     */
    private void refreshDevice(boolean initData)
    {
        runBackgroundTask(() -> {
            String allSceneName = SdkUtil.getNameById(0);
            if (TextUtils.isEmpty(allSceneName)) allSceneName = getString(R.string.all);

            loadNetworkExImage(targetDevice, iconView);

            // The icon load above is attempted before this check, even when targetDevice is null.
            if(targetDevice == null) return;

            boolean isRemote = NetworkConfig.DeviceTypes.RemoteTypes.isRemote(targetDevice.getResolvedType());
            boolean isSensor = NetworkConfig.DeviceTypes.SensorTypes.isSensor(targetDevice.getResolvedType());

            // Types that are neither remote nor sensor stop here with a toast, so initialized
            // stays false and Save stays blocked.
            if (!isRemote && !isSensor) {
                Logger.debug(TAG, "target device type is Pyroelectric Infrared? " + (targetDevice.getResolvedType() == NetworkConfig.DeviceTypes.SensorTypes.pyroelectric));
                UiUtils.showToastRes(R.string.device_not_support, false);
                return;
            }

            if (isRemote) NetworkConfig.DeviceTypes.RemoteTypes.indexOf(targetDevice.getResolvedType());

            if (network == null) network = getCurrentNetwork();
            if (network == null) return;

            // 获取目标设备异步数据
            Logger.info(TAG, "target type: " + Integer.toHexString(targetDevice.getResolvedType()) + ", detail: " + targetDevice.toString());
            // The device's pending links are read as its bindings. Only the first three are
            // resolved, each placed by its own groupIdx and not by its list position.
            openTarget = null;
            closeTarget = null;
            target2 = null;
            List<NetworkConfig.ColorRecord> groups = network.getPendingLinks(targetDevice.devId);
            if (groups != null && !groups.isEmpty()) {
                loadTarget(groups, 0);
                if (groups.size() > 1) loadTarget(groups, 1); // 但有可能两个绑定
                if (groups.size() > 2) loadTarget(groups, 2); // 但有可能三个绑定
            }

            this.postIfAlive(() -> {
                if(openTarget == null) target0Name.setText(R.string.not_bind);
                else target0Name.setText(openTarget.name());
                if(closeTarget == null) target1Name.setText(R.string.not_bind);
                else target1Name.setText(closeTarget.name());
                if(target2 == null) target2Name.setText(R.string.not_bind);
                else target2Name.setText(target2.name());
                // Set only after the names are shown, which is what unblocks Save in onClick.
                initialized = true;
                item1Layout.setOnClickListener(this);
                item0Layout.setOnClickListener(this);
                item2Layout.setOnClickListener(this);
                if(initData) bindListeners();
                else {
                    // Reapplying the mode re-checks the scene rules against the targets just
                    // loaded.
                    setEditMode(editing);
                    if (!editing) refreshViews();
                }
            });
        });
    }

    /**
     * Builds a Target for one link. Publish type 1 means a scene looked up by the scene-exec short
     * id; otherwise the short id is tried as a device config and then as a group. An unresolved id
     * yields null, which shows the slot as not bound. groupIdx 0 fills openTarget, 1 fills
     * closeTarget, and any other value fills target2.
     */
    private void loadTarget(List<NetworkConfig.ColorRecord> groups, int index)
    {
        NetworkConfig.ColorRecord group = groups.get(index);
        Target tar = null;
        if (group.getPublishType() == 1) {
            ShortTag trigger = group.getSceneExec();
            NetworkConfig.NetworkStatusConfig config = network.getSceneByShortId(trigger.value);
            if (config != null) tar = new Target(config);

        } else {
            NetworkConfig.DeviceBaseConfig config = network.getConfigByShortId(group.shortId);
            if (config != null) tar = new Target(config);
            else {
                NetworkConfig.ContentTrans beanGroup = network.getByShortId(group.shortId);
                if (beanGroup != null) tar = new Target(beanGroup);
            }
        }
        if(group.groupIdx == 0) openTarget = tar;
        else if(group.groupIdx == 1) closeTarget = tar;
        else target2 = tar;
    }

    private void pickAction(final boolean isOpen, Target target)
    {
        // An unbound slot has nothing to act on, so the picker is not opened.
        if (target == null) {
            UiUtils.showShortToast(getString(R.string.bind_device_first));
            return;
        }

        // Groups open the picker with the group light type; other targets use their raw type.
        actionPicker = new TimerDialog(getActivity(), target.isGroup() ?
                NetworkConfig.DeviceTypes.LightTypes.rgbcw : target.rawType());
        actionPicker.setStateListener((how, state) -> {
            Logger.info(TAG, "pick action: " + how + Arrays.toString(state));
            byte showIcon = 0;
            byte resState;
            int resId;
            byte howN;
            int color;
            // how becomes a command byte and a parameter byte. 0 gives command 1 (on) and 1 gives
            // command 0 (off), both with parameter 2 and the icon hidden, since 8 is View.GONE. 3
            // gives command 3 with the cool-warm pair packed into one byte, and 2 gives command 2
            // with the color packed into one byte; both keep showIcon 0, View.VISIBLE.
            if (how != 2) {
                if (how != 3) {
                    // 开关: 不显示颜色图标
                    resState = (byte) (how == 1 ? 0 : 1);
                    resId = how == 0 ? R.string.on : R.string.off;
                    howN = 2;
                    showIcon = 8;
                    color = 0;
                } else {
                    color = ThemeColors.orangeWithAlpha(state[0]);
                    resId = R.string.cool_warm_light;
                    howN = ThemeColors.encodeNibblePair(new Util.CwLevel(state[0], state[1]));
                    resState = 3;
                }
            } else {
                Util.UIColor c = new Util.UIColor(state[0], state[1], state[2]);
                howN = ThemeColors.encodeUIColor(c);
                color = c.toArgb();
                resId = R.string.color_light;
                resState = 2;
            }

            // Open writes indices 1 and 2, close writes 3 and 4, and the label and tint update at
            // once, before any save.
            if (isOpen) {
                editedConfig[1] = resState;
                editedConfig[2] = howN;
                openFunText.setText(resId);
                openFunIcon.setVisibility(showIcon);
                openFunIcon.setTintColor(color);
            } else {
                editedConfig[3] = resState;
                editedConfig[4] = howN;
                closeFunText.setText(resId);
                closeFunIcon.setVisibility(showIcon);
                closeFunIcon.setTintColor(color);
            }
        });
        actionPicker.show();
    }

    /**
     * Switches every edit control together; the Save button's selected state doubles as the mode
     * flag read in onClick. Rows bound to a scene stay disabled even in edit mode, and a scene on
     * the close slot also locks the delay.
     */
    private void setEditMode(boolean isEdit)
    {
        editing = isEdit;
        cancelButton.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        saveButton.setSelected(isEdit);
        saveButton.setText(isEdit ? R.string.saved : R.string.edit);
        minDelayButton.setEnabled(isEdit);
        plusDelayButton.setEnabled(isEdit);
        delayEdit.setEnabled((closeTarget != null && closeTarget.isScene()) ? false : isEdit);
        openFunLayout.setEnabled((openTarget != null && openTarget.isScene()) ? false : isEdit);
        closeFunLayout.setEnabled((closeTarget != null && closeTarget.isScene()) ? false : isEdit);
        dayLayout.setEnabled(isEdit);
        item0Layout.setEnabled(isEdit);
        item1Layout.setEnabled(isEdit);
        item2Layout.setEnabled(isEdit);
        // Leaving edit mode shows editedConfig's delay masked to 0 to 255; for example the byte -1
        // shows 255.
        if(!isEdit){
            delayEdit.setText((editedConfig[5] & 0xff) + "");
        }
    }

    /**
     * Redraws from savedConfig, not from pending edits. Command 3 tints the icon from the decoded
     * cool-warm pair, command 2 tints it from the decoded color, and any other command hides it.
     */
    private void refreshViews()
    {
        int value = 0;
        dayText.setText((savedConfig[0] == 0) ? R.string.yes : R.string.no);
        openFunText.setText(describeAction(true, savedConfig[1]));

        if(savedConfig[1]==3){
            openFunIcon.setVisibility(View.VISIBLE);
            openFunIcon.setTintColor(ThemeColors.orangeWithAlpha(ThemeColors.decodeNibblePair(savedConfig[2]).b));
        }else if(savedConfig[1]==2){
            openFunIcon.setVisibility(View.VISIBLE);
            value = ThemeColors.decodeUIColor(savedConfig[2]).toArgb();
            openFunIcon.setTintColor(value);
        }else{
            openFunIcon.setVisibility(View.GONE);
        }

        closeFunText.setText(describeAction(false, savedConfig[3]));

        if(savedConfig[3]==3){
            closeFunIcon.setVisibility(View.VISIBLE);
            closeFunIcon.setTintColor(ThemeColors.orangeWithAlpha(ThemeColors.decodeNibblePair(savedConfig[4]).b));
        }else if(savedConfig[3]==2){
            closeFunIcon.setVisibility(View.VISIBLE);
            value = ThemeColors.decodeUIColor(savedConfig[4]).toArgb();
            closeFunIcon.setTintColor(value);
        }else{
            closeFunIcon.setVisibility(View.GONE);
        }

        delayEdit.setText(UiUtils.unsignedByte(savedConfig[savedConfig.length - 1]) + "");
    }

    /**
     * A bound scene shows its own name. Otherwise 0 is off, 1 is on, 3 is cool-warm, and every
     * other value, including 2, shows color light.
     */
    private String describeAction(boolean isOpen, byte type)
    {
        Target tar = isOpen ? openTarget : closeTarget;
        if (tar != null && tar.isScene()) return tar.name();

        String what;
        switch (type) {
        case 0: what = UiUtils.getStringRes(R.string.off); break;
        case 1: what = UiUtils.getStringRes(R.string.on); break;
        case 3: what = UiUtils.getStringRes(R.string.cool_warm_light); break;
        default: what = UiUtils.getStringRes(R.string.color_light); break;
        }
        return what;
    }

    private boolean isConfigChanged()
    {
        // Any differing byte, the delay included, counts as a change and triggers the exit
        // confirmation.
        for (int i = 0; i < savedConfig.length; ++i) {
            if (savedConfig[i] != editedConfig[i]) return true; // 变更了配置
        }
        return false;
    }

    /**
     * OK dismisses and leaves without saving; cancel only closes the dialog and keeps the edits.
     */
    private void confirmExit()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.exit_without_saving);
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            popBackStackSafely();
        });
        builder.show();
    }

    // 保存门磁设置
    private void saveDoorSensorConfig()
    {
        // Edit mode is left here too, then the save goes on only with a device. Save stays
        // disabled until the progress dialog's button is pressed, the only path that re-enables
        // it.
        cancelled = false;
        saveSucceeded = false;
        setEditMode(false);
        if (device == null) return;
        saveButton.setEnabled(false);
        // 加载进度条
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(R.layout.dialog_low_power_tip);
        AlertDialog dialog = builder.create();
        // The send callback reaches the dialog only through this weak reference. The success
        // branch below updates savedConfig only while that dialog is still showing.
        WeakReference<AlertDialog> dialogRef = new WeakReference<>(dialog);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Set by the dialog's cancel button; a run that starts after cancellation
                // unschedules itself and sends nothing.
                if (cancelled) {
                    TaskPool.getSerialPool().cancel(this);
                    return;
                }
                // Command 1 carries the six editedConfig bytes in index order, read when the task
                // runs rather than when Save was pressed.
                BaseProt.ModeProt.ColorCmdProt prot = new BaseProt.ModeProt.ColorCmdProt();
                prot.setVersion((byte) 1);
                prot.setChannelA(editedConfig[0]);
                prot.setChannelB(editedConfig[1]);
                prot.setChannelC(editedConfig[2]);
                prot.setChannelD(editedConfig[3]);
                prot.setChannelE(editedConfig[4]);
                prot.setChannelF(editedConfig[5]);
                device.sendFrame(5,
                        prot, (code, reason) -> postIfAlive(() -> {
                    Logger.debug(TAG, "Set param to door sensor failed, code: " + code + ", reason: " + reason);
                    // Only SUCC changes anything; any other code is only logged and the dialog
                    // keeps waiting.
                    if (code == ProcCodes.SUCC) {
                        Dialog dlg = dialogRef.get();
                        if (dlg != null && dlg.isShowing()) {
                            Window window = dlg.getWindow();
                            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            ((TextView) window.findViewById
                                    (R.id.tv_waiting)).setText(R.string.operate_success);
                            ((Button) window.findViewById
                                    (R.id.btn_cancel)).setText(android.R.string.ok);
                            saveSucceeded = true;
                            // Promotes the sent bytes to savedConfig and mirrors them into the
                            // trigger-sensor property of a device-modify request, using the same
                            // fields createContentView loads.
                            System.arraycopy(editedConfig, 0, savedConfig, 0, savedConfig.length);
                            if(targetDevice != null){
                                NetworkConfig.CommProperty.TrigSensorConfig config = new NetworkConfig.CommProperty.TrigSensorConfig();
                                config.type = savedConfig[0];
                                config.oCmd = savedConfig[1];
                                config.oPara = savedConfig[2];
                                config.cCmd = savedConfig[3];
                                config.cPara = savedConfig[4];
                                config.delay = savedConfig[5];
                                Logger.debug(TAG, "Save door sensor config: " + HexCodec.toHex(savedConfig));
                                NetworkConfig.CommProperty comProp = new NetworkConfig.CommProperty("");
                                comProp.setTrigSensorConfig(config);
                                SdkUtil.sendRequest(new NetTrans.TransDeviceModify(targetDevice.devId, comProp));
                            }
                        }
                        UiUtils.showShortToastRes(R.string.operate_success);
                        TaskPool.getSerialPool().cancel(this);
                    }
                }));
            }
        };
        // Not cancelable, so the button wired in the show listener is the only way to close it.
        dialog.setCancelable(false);
        dialog.setOnShowListener(dlg -> {
            Window window = dialog.getWindow();
            ((TextView) window.findViewById
                    (R.id.tv_waiting)).setText(R.string.waiting_to_active);
            ImageView iconView = window.findViewById(R.id.iv_icon);
            Global.imageLoader.loadDeviceIcon(targetDevice, iconView);

            Button btn = window.findViewById(R.id.btn_cancel);
            // Before success, pressing the button marks the save cancelled and returns to edit
            // mode with the pending edits kept. After success the same button only closes the
            // dialog and re-enables Save.
            btn.setOnClickListener(v -> {
                dlg.dismiss();
                if (!saveSucceeded) {
                    cancelled = true;
                    setEditMode(true);
                }
                saveButton.setEnabled(true);
                TaskPool.getSerialPool().cancel(task);
            });
        });
        dialog.show();
        // The task and the dialog button can both unschedule it from the serial pool.
        TaskPool.getSerialPool().schedule(task, 500L, 0L);
    }
}
