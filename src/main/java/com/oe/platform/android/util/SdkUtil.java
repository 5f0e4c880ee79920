/*
 * The screens' short way into the SDK for the current network: finding devices and names by short
 * id, sending actions and transactions, the push topics of networks, the state of the links to a
 * network, the caches of device state the lists share (keyed by short id, cleared on a network
 * switch), icon sets for targets, and the target's "more" dialog (status, change icon, rename,
 * details, delete). init keeps the handler and context; the SDK itself is CoreData.
 */
package com.oe.platform.android.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.AccountManager;
import app.permission.PermissionRequester;
import app.service.channel.DataChannelManager;

import com.google.zxing.activity.CaptureActivity;
import com.google.zxing.encoding.EncodingHandler;
import com.oe.platform.android.App;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.constant.IconResIds;
import com.oe.platform.android.entity.TagInfo;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.entity.VRemote;
import com.oe.platform.android.w.BooleanCallback;
import com.oe.platform.android.w.IntCallback;
import com.oe.platform.android.w.StringCallback;
import com.oe.platform.android.white.neutral.R;
import com.peldebex.widget.dialog.EditTextDialog;
import com.peldebex.widget.dialog.MessageDialog;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.TransactionQueue;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.actions.ActionBase;
import com.ws.up.frame.actions.OnOffContext;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.session.DeviceGroup;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkSharing;
import com.ws.up.frame.network.ReachableFetcher;
import com.ws.utils.ErrorCodes;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class SdkUtil {

    /** Receives the state of the links to a network: Bluetooth mesh, local gateway, cloud. */
    public interface NetworkStateCallback {
        void onState(boolean bleConnected, boolean lanConnected, boolean cloudReachable);
    }

    // States the lists share, by short id.
    public static final HashMap<Integer, Boolean> switchStates = new HashMap<>();
    public static final HashMap<Integer, Integer> colorTempStates = new HashMap<>();
    public static final HashMap<Integer, double[]> colorXyStates = new HashMap<>();
    public static final HashMap<Integer, BaseProt.ModeProt.LightSensorProt> lightSensorProts = new HashMap<>();
    // Lookups of the current network by short id, dropped when the network changes.
    public static final HashMap<Integer, NetworkConfig.DeviceBaseConfig> deviceCache = new HashMap<>();
    public static final HashMap<Integer, DeviceGroup> groupCache = new HashMap<>();
    public static final HashMap<Integer, UniId> configCache = new HashMap<>();

    private static Handler handler;
    private static Context appContext;

    public static void init(Handler mainHandler, Context context) {
        handler = mainHandler;
        appContext = context;
    }

    /**
     * Starts looking for the devices of the current network over the comm channels: every channel
     * for a negative type, else the channel of that type.
     */
    public static void init(int type) {
        CoreData core = CoreData.getInstance();
        if (type < 0) core.comms.detector.startDetect();
        else core.comms.startDetectFor(0, type);
    }

    public static GlobalNetwork getCurrentNetwork() {
        return CoreData.getInstance().getCurrentNetwork();
    }

    public static String getPackageName() {
        return appContext.getPackageName();
    }

    /** The name given to the network made for a new account. */
    public static String buildNetworkTitle(Context context) {
        return context.getString(R.string.default_network_title);
    }

    /** Push messages of a network arrive under its id as a channel tag. */
    public static void subscribePushTopic(GlobalNetwork network) {
        DataChannelManager.getInstance().setTags(network.getLocalId().toString());
    }

    public static void unsubscribePushTopic(GlobalNetwork network) {
        DataChannelManager.getInstance().removeTags(network.getLocalId().toString());
    }

    public static void subscribeAllNetworks() {
        for (GlobalNetwork network : CoreData.getInstance().networkManager.getLocalUserNetworks().values()) {
            subscribePushTopic(network);
        }
    }

    /** A share code is a link under the share base URL. */
    public static boolean isShareCode(String code) {
        return code != null && code.startsWith(NetworkSharing.SharedNetwork.shareBaseUrl);
    }

    public static NetworkConfig.DeviceBaseConfig findDeviceById(UniId devId) {
        GlobalNetwork network = getCurrentNetwork();
        return network == null ? null : network.getConfigOrLocal(devId);
    }

    public static NetworkConfig.DeviceBaseConfig findDeviceByShortId(int shortId) {
        NetworkConfig.DeviceBaseConfig config = deviceCache.get(shortId);
        GlobalNetwork network = getCurrentNetwork();
        if (config == null && network != null) {
            config = network.getConfigByShortId(shortId);
            if (config != null) deviceCache.put(shortId, config);
        }
        return config;
    }

    public static UniId getUniIdByShortId(int shortId) {
        UniId id = configCache.get(shortId);
        GlobalNetwork network = getCurrentNetwork();
        if (id == null && network != null) {
            id = network.getIdByShortId(shortId);
            if (id != null) configCache.put(shortId, id);
        }
        return id;
    }

    public static BaseDevice getNetworkDevice(int shortId) {
        GlobalNetwork network = getCurrentNetwork();
        return network == null ? null : network.getDevice(shortId);
    }

    public static boolean isDeviceExists(int shortId) {
        return findDeviceByShortId(shortId) != null;
    }

    /**
     * Short id 0 stands for the whole network; others for the device or group with that id, named
     * as the network names it now (a rename shows at once; the config deviceCache holds may be one
     * the network has since read anew); null when no device or group has it.
     */
    public static String getNameById(int shortId) {
        if (shortId == 0) return UiUtils.getStringRes(R.string.whole_network);
        String name = null;
        GlobalNetwork network = getCurrentNetwork();
        NetworkConfig.DeviceBaseConfig config = network == null ? null : network.getConfigByShortId(shortId);
        if (config != null) name = config.deviceName;
        else if (network != null && getUniIdByShortId(shortId) != null) {
            NetworkConfig.ContentTrans group = network.getNodeConfig(getUniIdByShortId(shortId));
            if (group != null) name = group.name;
        }
        return name;
    }

    /** The unit name of a tag's readings (the tag type is the statistics' device type). */
    public static int getUnitName(int tagType) {
        return TagInfo.Companion.getTagInfo(new BaseProt.TlvIntProt(tagType, 0)).getUnitName();
    }

    /** Sends the action to the device with that short id, or else to the group with it. */
    public static void sendAction(int shortId, ActionBase action) {
        GlobalNetwork network = getCurrentNetwork();
        if (network == null) return;
        BaseDevice device = network.getDevice(shortId);
        if (device != null) {
            // the device's session sends the action; dispatchAction only records the state shown
            com.ws.up.frame.dispatch.MessageProcessor session = network.getSession(device.getUniId());
            if (session != null) session.dispatchReply(action, null);
            network.dispatchAction(device, action);
            return;
        }
        DeviceGroup group = groupCache.get(shortId);
        if (group == null) {
            group = network.getDeviceByShortId(shortId);
            if (group != null) groupCache.put(shortId, group);
        }
        // the group sends to its members' routes and then records the state shown
        if (group != null) group.dispatchReply(action, null);
    }

    public static void setSwitch(int shortId, boolean on) {
        switchStates.put(shortId, on);
        sendAction(shortId, new OnOffContext(on));
    }

    /** Sets a cool/warm light: x is the warm ratio (colour temperature), y the brightness. */
    public static void setColorXy(int shortId, double x, double y) {
        colorXyStates.put(shortId, new double[]{x, y});
        sendAction(shortId, new ActContext.RGBCWContext(new Util.CwLevel(x, y)));
    }

    /** Runs a change of the current network through its transaction manager. */
    public static void sendRequest(NetTrans trans) {
        GlobalNetwork network = getCurrentNetwork();
        if (network != null) network.events.enqueue(trans);
    }

    /** True when the user manages the current network; otherwise a toast tells why, if asked. */
    public static boolean checkAdminPermission(boolean toast) {
        GlobalNetwork network = getCurrentNetwork();
        boolean admin = network != null && network.isSelfManager();
        if (!admin && toast) UiUtils.showToastRes(R.string.admin_permission_req, false);
        return admin;
    }

    /**
     * True for the kinds that take on/off control (what DeviceTypes.isPlainDevice tests for a
     * device): not a remote, sensor, infrared remote, gateway, panel, auth tool or bell. Callers
     * use it for switch rows, group candidates and bindable targets.
     */
    public static boolean isSensorType(int type) {
        return !NetworkConfig.DeviceTypes.RemoteTypes.isRemote(type)
                && !NetworkConfig.DeviceTypes.SensorTypes.isSensor(type)
                && !NetworkConfig.DeviceTypes.DeviceTypeIds.isInfraRemote(type)
                && !NetworkConfig.DeviceTypes.DeviceTypeIds.isGateway(type)
                && NetworkConfig.DeviceTypes.DeviceTypeIds.universalPanel != type
                && NetworkConfig.DeviceTypes.DeviceTypeIds.authToolAll != type
                && NetworkConfig.DeviceTypes.DeviceTypeIds.authToolRoom != type
                && NetworkConfig.DeviceTypes.AccessTypes.bell != type;
    }

    /** Battery devices (the sensors) report seldom, so their lists say so. */
    public static boolean hasLowBatteryTip(int type) {
        return NetworkConfig.DeviceTypes.SensorTypes.isSensor(type);
    }

    public static boolean isSupportedDevice(int type) {
        return NetworkConfig.DeviceTypes.isRegistered(type);
    }

    /** Devices with several switched slots show the icon of their kind. */
    public static boolean isCompositeDevice(int type) {
        return NetworkConfig.DeviceTypes.SwitchTypes.isSlot(type);
    }

    public static int[] getIconsForType(int type) {
        if (NetworkConfig.DeviceTypes.LightTypes.isLight(type)) return IconResIds.lightIcons;
        if (NetworkConfig.DeviceTypes.RemoteTypes.isPanel(type)) return IconResIds.panelIcons;
        if (NetworkConfig.DeviceTypes.SensorTypes.isSensor(type)) return IconResIds.sensorIcons;
        if (isCompositeDevice(type)) return IconResIds.deviceIcons;
        return null;
    }

    public static int[] getIconsForTarget(Target target) {
        if (target.isTag()) return IconResIds.roomIcons;
        if (target.isScene()) return IconResIds.sceneIcons;
        if (target.isGroup()) return IconResIds.allIcons;
        return getIconsForType(target.rawType());
    }

    public static boolean hasIcons(Target target) {
        return getIconsForTarget(target) != null;
    }

    /** The mesh and gateway states come from the network; the cloud's answer is asked for. */
    public static void fetchNetworkState(GlobalNetwork network, NetworkStateCallback callback) {
        boolean ble = !network.getMeshDevices().isEmpty();
        boolean lan = network.hasLanConnection();
        new ReachableFetcher(network.getLocalId()).fetchReachable(result -> callback.onState(ble, lan, result.second));
    }

    /** The picker grid of a set of icons; a tap reports the icon's index. */
    public static class IconAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int[] icons;
        private final IntCallback listener;

        public IconAdapter(int[] icons, IntCallback listener) {
            this.icons = icons;
            this.listener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView view = new ImageView(parent.getContext());
            int size = UiUtils.dpToPx(56);
            view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
            view.setPadding(size / 6, size / 6, size / 6, size / 6);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ImageView) holder.itemView).setImageResource(icons[position]);
            holder.itemView.setOnClickListener(v -> listener.onValue(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return icons.length;
        }
    }

    /**
     * The target's "more" dialog: its name and on/off state (a device's as the network keeps it,
     * isOn for other targets), and the actions change icon (when the target has icons), rename,
     * details (when a detail page is given) and delete. The callbacks get the new icon index, the
     * new name, and whether the target was deleted.
     */
    public static void showMoreDialog(BaseFragment owner, Target target, boolean isOn, IntCallback iconCallback,
                                      StringCallback nameCallback, BooleanCallback deleteCallback,
                                      Class<? extends BaseFragment> detailPage) {
        Activity activity = owner.getActivity();
        if (activity == null) return;
        UiUtils.showBottomDialog(activity, R.layout.dialog_target_more, (dialog, window) -> {
            TextView nameView = window.findViewById(R.id.more_name);
            TextView statusView = window.findViewById(R.id.more_status);
            nameView.setText(target.name());
            GlobalNetwork network = getCurrentNetwork();
            boolean on = target.isDevice() && network != null ? network.getSessionConfig(target.uniId()).onOff : isOn;
            statusView.setText(on ? R.string.on : R.string.off);
            window.findViewById(R.id.more_icon).setVisibility(hasIcons(target) ? View.VISIBLE : View.GONE);
            window.findViewById(R.id.more_detail).setVisibility(detailPage != null ? View.VISIBLE : View.GONE);
            View.OnClickListener click = new TargetDialogClickListener(dialog, nameView, target, nameCallback,
                    iconCallback, statusView, owner, target.uniId(), deleteCallback);
            for (int id : new int[]{R.id.more_icon, R.id.more_rename, R.id.more_detail, R.id.more_delete, R.id.more_cancel}) {
                window.findViewById(id).setOnClickListener(click);
            }
            window.findViewById(R.id.more_detail).setTag(detailPage);
        });
    }

    /** The same dialog, over the page the main activity shows. */
    public static void showMoreDialogForCurrent(Target target, boolean isOn, IntCallback iconCallback,
                                                StringCallback nameCallback, BooleanCallback deleteCallback,
                                                Class<? extends BaseFragment> detailPage) {
        if (App.currentActivity == null || App.currentActivity.getCurrentFragment() == null) return;
        showMoreDialog(App.currentActivity.getCurrentFragment(), target, isOn, iconCallback, nameCallback,
                deleteCallback, detailPage);
    }

    /** One action of the "more" dialog, by the tapped view. */
    static void onTargetDialogClick(Dialog dialog, TextView messageView, Target target, StringCallback nameCallback,
                                    IntCallback iconCallback, TextView statusView, BaseFragment owner, UniId uniId,
                                    BooleanCallback deleteCallback, View it) {
        Activity activity = owner.getActivity();
        dialog.dismiss();
        if (activity == null) return;
        int id = it.getId();
        if (id == R.id.more_icon) {
            int[] icons = getIconsForTarget(target);
            RecyclerView grid = new RecyclerView(activity);
            grid.setLayoutManager(new GridLayoutManager(activity, 4));
            Dialog picker = new androidx.appcompat.app.AlertDialog.Builder(activity).setView(grid).create();
            grid.setAdapter(new IconAdapter(icons, index -> {
                picker.dismiss();
                // record kinds of TransUpdateIcon: 0 device, 2 group, 6 tag, 8 scene
                sendRequest(new NetTrans.TransUpdateIcon(target.isTag() ? 6 : target.isScene() ? 8 : target.isGroup() ? 2 : 0, uniId, index));
                if (iconCallback != null) iconCallback.onValue(index);
            }));
            picker.show();
        } else if (id == R.id.more_rename) {
            EditTextDialog input = new EditTextDialog(activity);
            input.setTitle(R.string.rename);
            input.setButtonText(target.name(), 2);
            input.setButtonListener((d, which) -> {
                String name = input.getButtonText(2).trim();
                if (which == 1 && name.isEmpty()) {
                    UiUtils.showShortToastRes(R.string.input_cannot_be_empty);
                    return;
                }
                d.dismiss();
                if (which != 1) return;
                if (target.isDevice()) sendRequest(new NetTrans.TransDeviceModify(uniId, name, null));
                else if (target.isGroup()) sendRequest(new NetTrans.TransGroupModify(uniId, name, null));
                else if (target.isTag()) sendRequest(new NetTrans.TransTagModify(uniId, name));
                else if (target.isScene()) sendRequest(new NetTrans.TransSceneModify(uniId, name));
                // the target's own record takes the name too, as the lists' renames do: the page's
                // target may hold a config the network has since read anew
                target.rename(name);
                messageView.setText(name);
                if (nameCallback != null) nameCallback.onText(name);
            });
            input.show();
        } else if (id == R.id.more_detail) {
            Bundle args = new Bundle();
            args.putString("uniId", uniId.toString());
            args.putInt("shortId", target.shortId());
            owner.openFragmentWith((Class<? extends BaseFragment>) it.getTag(), args);
        } else if (id == R.id.more_delete) {
            if (!checkAdminPermission(true)) return;
            MessageDialog confirm = new MessageDialog(activity);
            confirm.setMessage(activity.getString(R.string.delete_target_confirm, target.name()));
            confirm.setButtonListener((d, which) -> {
                d.dismiss();
                if (which != 1) return;
                sendRequest(deleteTrans(target).setListener((t, code, reason) -> {
                    if (code != ErrorCodes.CommonCodes.ok) UiUtils.showShortToast(ErrorCodes.getMessage(code) + ": " + code);
                    if (deleteCallback != null) handler.post(() -> deleteCallback.onChanged(code == ErrorCodes.CommonCodes.ok));
                }));
            });
            confirm.show();
        }
    }

    /**
     * The network dialog's action: the tapped network becomes the current one and its page (type)
     * opens with the network's id and label.
     */
    static void onNetworkDialogClick(Dialog dialog, GlobalNetwork network, UniId uniId, String label, BaseFragment owner,
                                     Class type, View it) {
        dialog.dismiss();
        if (!AppSettings.switchNetwork(network)) return;
        Bundle args = new Bundle();
        args.putString("uniId", uniId.toString());
        args.putString("label", label);
        owner.openFragmentWith((Class<? extends BaseFragment>) type, args);
    }

    /** The transaction that deletes the target, by its kind. */
    private static NetTrans deleteTrans(Target target) {
        if (target.isGroup()) return new NetTrans.TransGroupDel(target.uniId());
        if (target.isTag()) return new NetTrans.TransTagDel((NetworkConfig.NetworkAddressConfig) target.getSubject());
        if (target.isScene()) return new NetTrans.TransSceneDel((NetworkConfig.NetworkStatusConfig) target.getSubject());
        return new NetTrans.TransDeviceDel(target.uniId());
    }

    /** Asks for confirmation, then deletes the target of that id and kind (Target.Type ordinal) from the current network. */
    public static void deleteTarget(BaseFragment owner, UniId id, int type, BooleanCallback callback) {
        GlobalNetwork network = getCurrentNetwork();
        Activity activity = owner.getActivity();
        if (network == null || activity == null || !checkAdminPermission(true)) return;
        Target target;
        if (type == Target.Type.TYPE_GROUP.ordinal()) target = new Target(network.getNodeConfig(id));
        else if (type == Target.Type.TYPE_ROOM.ordinal()) target = new Target(network.getProfile(id));
        else if (type == Target.Type.TYPE_SCENE.ordinal()) target = new Target(network.getSceneConfig(id));
        else target = new Target(network.getConfigOrLocal(id));
        MessageDialog confirm = new MessageDialog(activity);
        confirm.setMessage(activity.getString(R.string.delete_target_confirm, target.name()));
        confirm.setButtonListener((d, which) -> {
            d.dismiss();
            if (which == 1) sendRequest(deleteTrans(target).setListener((t, code, reason) -> {
                if (code != ErrorCodes.CommonCodes.ok) UiUtils.showShortToast(ErrorCodes.getMessage(code) + ": " + code);
                handler.post(() -> callback.onChanged(code == ErrorCodes.CommonCodes.ok));
            }));
        });
        confirm.show();
    }

    /** Asks for a name, then adds the new item through the given transaction. */
    private static void askName(Activity activity, int titleRes, StringCallback onName) {
        EditTextDialog input = new EditTextDialog(activity);
        input.setTitle(titleRes);
        input.setButtonListener((d, which) -> {
            String name = input.getButtonText(2).trim();
            if (which == 1 && name.isEmpty()) {
                UiUtils.showShortToastRes(R.string.input_cannot_be_empty);
                return;
            }
            d.dismiss();
            if (which == 1) onName.onText(name);
        });
        input.show();
    }

    public static void showCreateGroupDialog(Activity activity, TransactionQueue.ErrorListener<NetTrans> listener) {
        if (activity == null || !checkAdminPermission(true)) return;
        askName(activity, R.string.new_group, name -> sendRequest(new NetTrans.TransGroupAdd(0, name).setListener(listener)));
    }

    public static void showCreateRoomDialog(GlobalNetwork network, TransactionQueue.ErrorListener<NetTrans> listener) {
        Activity activity = App.currentActivity;
        if (network == null || activity == null || !checkAdminPermission(true)) return;
        askName(activity, R.string.new_room, name -> sendRequest(new NetTrans.TransTagAdd(new NetworkConfig.NetworkAddressConfig(
                network.getLocalId(), new UniId(UUID.randomUUID().toString()), name, 0)).setListener(listener)));
    }

    /** Receives the new scene, or null when none was made. */
    public interface SceneResultCallback {
        void onResult(NetworkConfig.NetworkStatusConfig scene);
    }

    public static void showCreateSceneDialog(GlobalNetwork network, SceneResultCallback callback) {
        Activity activity = App.currentActivity;
        if (network == null || activity == null || !checkAdminPermission(true)) return;
        askName(activity, R.string.new_scene, name -> {
            NetworkConfig.NetworkStatusConfig scene = new NetworkConfig.NetworkStatusConfig(network.getLocalId(),
                    new UniId(UUID.randomUUID().toString()), name);
            sendRequest(new NetTrans.TransSceneAdd(scene).setListener((t, code, reason) -> handler.post(() ->
                    callback.onResult(code == ErrorCodes.CommonCodes.ok ? scene : null))));
        });
    }

    /** Asks for the new group's name, makes the group, then opens its member page with its id and name. */
    public static void openEditForNewDevice(BaseFragment owner, Class<? extends BaseFragment> page) {
        showCreateGroupDialog(owner.getActivity(), (t, code, reason) -> {
            if (code != ErrorCodes.CommonCodes.ok) return;
            Bundle args = new Bundle();
            args.putString("uniId", ((NetTrans.TransGroupAdd) t).group.groupId.toString());
            args.putString("name", ((NetTrans.TransGroupAdd) t).group.name);
            handler.post(() -> owner.openFragmentWith(page, args));
        });
    }

    /**
     * Scans a share code with the camera (CaptureActivity, request 49374, which the home page
     * hands to QrShareJoinController); without an account, the login page opens instead.
     */
    public static void openCameraScanner(BaseFragment owner, Class<? extends BaseFragment> loginPage) {
        Activity activity = owner.getActivity();
        if (activity == null) return;
        if (!AccountManager.getInstance().isNormalLogin()) {
            owner.openFragment(loginPage);
            return;
        }
        new PermissionRequester(owner).requestEach(Manifest.permission.CAMERA).subscribe(permission -> {
            if (permission.granted) activity.startActivityForResult(new Intent(activity, CaptureActivity.class), 49374);
            else owner.showConfirmDialog(UiUtils.getStringRes(R.string.need_camera_to_scan_qrcode));
        });
    }

    /** Shares the current network. */
    public static void shareNetwork() {
        GlobalNetwork network = getCurrentNetwork();
        if (network != null && checkAdminPermission(true)) shareNetwork(network);
    }

    /** Shows the network's share code as a QR code that another phone scans to ask to join. */
    public static void shareNetwork(GlobalNetwork network) {
        CoreData.getInstance().account.session.generateShareString(new NetworkSharing.SharedNetwork(network.getLocalId(), null),
                getPackageName(), (code, msg, shareString) -> handler.post(() -> {
                    Activity activity = App.currentActivity;
                    if (activity == null) return;
                    if (code != ErrorCodes.CommonCodes.ok || shareString == null) {
                        UiUtils.showShortToastRes(R.string.share_failed);
                        return;
                    }
                    ImageView code2d = new ImageView(activity);
                    int size = UiUtils.dpToPx(240);
                    try {
                        code2d.setImageBitmap(EncodingHandler.createQRCode(shareString, size, size));
                    } catch (Exception e) {
                        UiUtils.showShortToastRes(R.string.share_failed);
                        return;
                    }
                    new androidx.appcompat.app.AlertDialog.Builder(activity).setTitle(network.getNetworkName())
                            .setView(code2d).setPositiveButton(android.R.string.ok, null).show();
                }));
    }

    /** Brings the network up to date with the cloud now; the callback hears whether it worked. */
    public static void syncNetwork(GlobalNetwork network, BooleanCallback callback) {
        if (network == null) return;
        TaskPool.getSerialPool().execute(() -> {
            boolean ok = CoreData.getInstance().syncManager.syncNetworkIfNeeded(network, true, true);
            handler.post(() -> callback.onChanged(ok));
        });
    }

    /** Whether the phone reaches the server, asked once; the answer comes on the main thread. */
    public static void checkNetworkAvailable(BooleanCallback callback) {
        UiUtils.checkReachability(response -> handler.post(() -> callback.onChanged(response.isSuccess())));
    }

    /** Receives whether the current network's cloud copy could be brought up to date. */
    public interface ActionCallback {
        void onConfirm();

        void onCancel();
    }

    public static void checkNetworkOnline(ActionCallback callback) {
        GlobalNetwork network = getCurrentNetwork();
        if (network == null) {
            callback.onCancel();
            return;
        }
        syncNetwork(network, ok -> {
            if (ok) callback.onConfirm();
            else callback.onCancel();
        });
    }

    /** The device type of a device of the current network, or 0 when it is unknown. */
    public static int getNetworkTypeOfDevice(UniId uniId) {
        NetworkConfig.DeviceBaseConfig config = findDeviceById(uniId);
        return config == null ? 0 : config.getResolvedType();
    }

    /** The virtual remotes kept under the device of the short id (an IR gateway); null without it. */
    public static List<VRemote> getRemotesOfRoom(int shortId) {
        GlobalNetwork network = getCurrentNetwork();
        UniId parentId = network == null ? null : network.getIdByShortId(shortId);
        if (parentId == null) return null;
        List<VRemote> remotes = new ArrayList<>();
        for (NetworkConfig.DeviceBaseConfig config : network.getChildren(parentId)) remotes.add(new VRemote(config));
        return remotes;
    }

    /** A remote config carried to the next page in a Bundle, and read back by remoteConfigFromBundle. */
    public static Bundle remoteConfigToBundle(NetworkConfig.CommProperty.RemoteConfig config) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", config.type);
        bundle.putString("brand", config.brand);
        bundle.putString("model", config.model);
        bundle.putString("manu", config.manu);
        bundle.putInt("index", config.index);
        bundle.putByteArray("code", config.code);
        bundle.putInt("ver", config.ver);
        return bundle;
    }

    public static NetworkConfig.CommProperty.RemoteConfig remoteConfigFromBundle(Bundle bundle) {
        NetworkConfig.CommProperty.RemoteConfig config = new NetworkConfig.CommProperty.RemoteConfig();
        config.type = bundle.getInt("type", -1);
        config.brand = bundle.getString("brand");
        config.model = bundle.getString("model");
        config.manu = bundle.getString("manu");
        config.index = bundle.getInt("index", -1);
        config.code = bundle.getByteArray("code");
        config.ver = bundle.getInt("ver", -1);
        return config;
    }

    /** A condition a trigger waits for: the range of its status tag's value, and the text for it. */
    public static class StatusMapping {
        public final Range range;
        public final int textResId;

        StatusMapping(int value, int textResId) {
            this.range = new Range(value, value);
            this.textResId = textResId;
        }

        public static class Range {
            public final int minValue;
            public final int maxValue;

            Range(int minValue, int maxValue) {
                this.minValue = minValue;
                this.maxValue = maxValue;
            }
        }
    }

    private static final int[] KEY_TEXTS = {R.string.status_key_1, R.string.status_key_2, R.string.status_key_3,
            R.string.status_key_4, R.string.status_key_5, R.string.status_key_6, R.string.status_key_7, R.string.status_key_8};

    /**
     * The conditions of a status tag (AppDiagnostics.mapDeviceType): 0x20 motion (someone, no one), 0x21 door
     * (opened, closed), 0x22 the key pressed on a remote or panel (1 to 8, in key order), any other an alarm
     * sensor's (alarm, normal).
     */
    public static List<StatusMapping> getStatusMappings(int tagType) {
        List<StatusMapping> list = new ArrayList<>();
        if (tagType == 0x20) {
            list.add(new StatusMapping(1, R.string.status_someone));
            list.add(new StatusMapping(0, R.string.status_nobody));
        } else if (tagType == 0x21) {
            list.add(new StatusMapping(1, R.string.status_door_open));
            list.add(new StatusMapping(0, R.string.status_door_closed));
        } else if (tagType == 0x22) {
            for (int i = 0; i < KEY_TEXTS.length; i++) list.add(new StatusMapping(i + 1, KEY_TEXTS[i]));
        } else {
            list.add(new StatusMapping(1, R.string.alarm));
            list.add(new StatusMapping(0, R.string.status_normal));
        }
        return list;
    }

    /** The text of the condition of that tag whose range holds the value; empty when none does. */
    public static String getStatusText(int tagType, int value) {
        for (StatusMapping m : getStatusMappings(tagType))
            if (m.range.minValue <= value && value <= m.range.maxValue) return UiUtils.getStringRes(m.textResId);
        return "";
    }

    /**
     * What a sensor reported when it set a trigger off: the door or motion state, else "status changed".
     * For a device the network does not know, the sensor kind comes first, as no device name does.
     */
    public static String getSensorStatusText(boolean unknownDevice, NetworkConfig.NetworkMessage.MessageTrigger.SensorState sensors) {
        if (sensors != null && sensors.doorSensor != null)
            return (unknownDevice ? UiUtils.getStringRes(R.string.door_sensor) + " " : "") + getStatusText(0x21, sensors.doorSensor.v);
        if (sensors != null && sensors.ir != null)
            return (unknownDevice ? UiUtils.getStringRes(R.string.pir) + " " : "") + getStatusText(0x20, sensors.ir.v);
        return UiUtils.getStringRes(R.string.status_change);
    }
}
