/*
 * Chooses and shows icons in ImageViews for devices, groups, rooms, scenes and virtual remotes.
 * loadTargetIcon and loadIconByType dispatch by target type. They go either to loaders that take a
 * config object or to ById variants that first look the config up in the current network. Lookups
 * are wrapped in UiUtils.runOnMainThread, and their results are posted to mainHandler. The view is
 * held only through a WeakReference. Room and scene requests also stamp the view tag with a number
 * from requestSequence. A result whose number no longer matches the tag is dropped, so a reused
 * view keeps its newest icon.
 */
package com.oe.platform.android.image;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import app.account.AccountManager;

import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.constant.IconResIds;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.util.AppDiagnostics;
import com.oe.platform.android.util.PanelSceneHelper;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.RoundImageView;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkConfig.ContentTrans;
import com.ws.up.frame.network.NetworkConfig.DeviceBaseConfig;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes.ApplianceTypes;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes.ClimateTypes;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes.AccessTypes;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes.ControllerTypes;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes.DeviceTypeIds;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes.RemoteTypes;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes.SecurityTypes;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes.SensorTypes;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes.SwitchTypes;
import com.ws.up.frame.network.NetworkConfig.NetworkAddressConfig;
import com.ws.up.frame.network.NetworkConfig.NetworkStatusConfig;
import com.ws.up.frame.scene.AutoSceneManager;
import com.ws.up.frame.v1.ProductInfo;
import com.ws.up.frame.v1.ProductRepository;
import com.ws.utils.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicLong;

public class IconLoader {

    private static final String TAG = "m";
    /**
     * Private and not assigned anywhere in this class, so it keeps its default false and the
     * guarded error logs are skipped.
     */
    private static boolean DEBUG;

    /**
     * Supplies the per-request numbers written into view tags. getAndIncrement gives each request
     * a distinct value, so a newer request on the same view replaces the tag that an older pending
     * result compares against.
     */
    private AtomicLong requestSequence = new AtomicLong(0L);
    /**
     * Handler on the main looper. The view updates that follow each asynchronous lookup are posted
     * through it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Maps a resolved device type to a drawable by testing categories in order, so the first
     * matching branch wins. The order is composite devices (first icon SdkUtil lists), remotes,
     * relays, slots, pollution, gateways, other sensors, then single type ids. A type that matches
     * nothing, or a sensor without a specific icon, stays icon_unknown. Example: a slot whose
     * SwitchTypes.indexOf is 1 gets icon_plug_1; any other index gets multi_plug.
     */
    private int getIconResource(int type) {

        int resId = R.drawable.icon_unknown;

        if (SdkUtil.isCompositeDevice(type)) {
            resId = SdkUtil.getIconsForType(type)[0];
        } else if (RemoteTypes.isRemote(type)) {
            if (type == RemoteTypes.lightModulator) {
                resId = R.drawable.icon_light_modulator;
            } else if(RemoteTypes.isPanel(type)){
                    resId= R.drawable.icon_panel;
            } else  {
                resId = R.drawable.icon_remote;
            }
        } else if (SwitchTypes.isRelay(type)) {
            resId = R.drawable.relay;
        }else if (SwitchTypes.isSlot(type)) {
            if (SwitchTypes.indexOf(type) == 1) {
                resId = R.drawable.icon_plug_1;
            } else {
                resId = R.drawable.multi_plug;
            }
        } else if (SensorTypes.pollution == type){
            // Tested ahead of the isSensor branch, so the pollution type gets this icon however
            // isSensor classifies it.
            resId = R.drawable.icon_pollution;
        }else if(DeviceTypeIds.isGateway(type)){
            resId = R.drawable.icon_gateway;
        }else if (SensorTypes.isSensor(type)){
            if (type == SensorTypes.pyroelectric){
                resId = R.drawable.icon_pyroelec_infra;
            }else if (type == SensorTypes.door){
                resId = R.drawable.icon_door_sensor;
            }else if (type == SensorTypes.smog){
                resId = R.drawable.icon_smog;
            }else if (type == SensorTypes.flooding){
                resId = R.drawable.icon_flooding;
            }else if (type == SensorTypes.coalGas || type == SensorTypes.naturalGas){
                resId = R.drawable.icon_gas;
            }
        }else if (type == AccessTypes.curtain || type == AccessTypes.curtainController1 || type == AccessTypes.curtainController2){
            resId = R.drawable.icon_curtain;
        }else if (type == DeviceTypeIds.infraRmTv){
            resId = R.drawable.tv;
        }else if (type == DeviceTypeIds.infraCustom){
            resId = R.drawable.custom_remote;
        }else if (type == DeviceTypeIds.infraRmIptv){
            resId = R.drawable.iptv;
        }else if (type == DeviceTypeIds.infraRmTvBox){
            resId = R.drawable.tv_box;
        }else if (type == DeviceTypeIds.infraRemote){
            resId = R.drawable.icon_universal_remote;
       } else if (type == DeviceTypeIds.infraRmCond){
            resId = R.drawable.air_conditioning;
        } else if (type == DeviceTypeIds.scenePanelAll9 || type == DeviceTypeIds.scenePanelRoom9){
            resId = R.drawable.scene_panel;
        }else if (type == DeviceTypeIds.authToolAll || type == DeviceTypeIds.authToolRoom){
            resId = R.drawable.authtool;
        }else if (type == DeviceTypeIds.infraRmFan){
            resId = R.drawable.fan;
        }else if (type == AccessTypes.bell){
            resId = R.drawable.doorbell;
        }else if (type == ApplianceTypes.sweeper){
            resId = R.drawable.sweeper_normal;
        }else if (type == SecurityTypes.ipCamera || type == SecurityTypes.ipCameraEz){
            resId = R.drawable.webcam_normal;
        }else if (type == ClimateTypes.fanLight){
            resId = R.drawable.icon_fan_light;
        }else if (type == ControllerTypes.ultrasonicRangefinder){
            resId = R.drawable.icon_ultrasonic;
        }else if (type == ControllerTypes.illuminationSenseSwitch || type == ControllerTypes.illuminationController || type == ControllerTypes.illuminationSensor){
            resId = R.drawable.icon_illumination;
        }

        return resId;
    }

    @Nullable
    private GlobalNetwork getNetwork(@Nullable UniId uniId, @Nullable ImageView target) {
        if (uniId == null || target == null) {
            if (DEBUG) {
                Logger.error(TAG, "Try to read icon with null uniId or null ImageView");
            }
            return null;
        }
        GlobalNetwork network = CoreData.getInstance().getCurrentNetwork();
        if (network == null) {
            if (DEBUG) {
                Logger.error(TAG, "Wtf?! Current network == null!!!");
            }
            return null;
        }
        return network;
    }

    /**
     * Uses target.type() as an ordinal of Target.Type; an out-of-range value makes values()
     * indexing throw. The subject is cast to the config class for that type, so a subject that
     * does not match its type throws ClassCastException.
     */
    public void loadTargetIcon(Target target, @NonNull final ImageView iconView) {
        if (target == null || iconView == null) {
            return;
        }

        Target.Type type = Target.Type.values()[target.type()];
        switch (type) {
            case TYPE_DEVICE:
                loadDeviceIcon((NetworkConfig.DeviceBaseConfig) target.getSubject(), iconView);
                break;
            case TYPE_GROUP:
                loadGroupIcon((NetworkConfig.ContentTrans) target.getSubject(), iconView);
                break;
            case TYPE_ROOM:
                loadRoomIcon((NetworkConfig.NetworkAddressConfig) target.getSubject(), iconView);
                break;
            case TYPE_SCENE:
                loadSceneIcon((NetworkConfig.NetworkStatusConfig) target.getSubject(), iconView);
                break;
            case TYPE_VIRTUAL_REMOTE:
                loadVirtualRemoteIcon(target.uniId(), iconView);
                break;
        }
    }

    /**
     * Looks the device config up with getConfigOrLocal and applies it on the main thread. A
     * missing config shows icon_unknown and logs the id.
     */
    public void loadDeviceIconById(@NonNull UniId uniId, @NonNull final ImageView iconView) {
        GlobalNetwork network = getNetwork(uniId, iconView);
        if (network == null) {
            return;
        }
        // A weak reference lets a view that is discarded before the lookup finishes be collected;
        // the posted task then does nothing.
        final WeakReference<ImageView> imageViewWeakRef = new WeakReference<>(iconView);
        UiUtils.runOnMainThread(() -> {
            DeviceBaseConfig dbc = network.getConfigOrLocal(uniId);
            mainHandler.post(() -> {
                final ImageView targetView = imageViewWeakRef.get();
                if (targetView == null) {
                    return;
                }

                if (dbc == null) {
                    targetView.setImageResource(R.drawable.icon_unknown);
                    Logger.error(TAG, "Did not find dbc whose id is " + uniId + "!");
                } else {
                    loadDeviceIcon(dbc, targetView);
                }
            });
        });
    }

    /**
     * Throws IllegalStateException off the main thread. A null uniId, or a type rejected by
     * Target.Companion.validType, shows icon_unknown. A valid type is used as a Target.Type
     * ordinal to pick the ById loader.
     */
    public void loadIconByType(UniId uniId, final ImageView iconView, int msgTargetType) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("This method must be called in main thread!");
        }

        if (iconView == null) {
            return;
        }

        if (uniId == null || !Target.Companion.validType(msgTargetType)) {
            Logger.error(TAG, "Invalidate target type! " +
                    "Target id = " + uniId +
                    ", targetType: " + msgTargetType);
            iconView.setImageResource(R.drawable.icon_unknown);
            return;
        }

        Target.Type targetType = Target.Type.values()[msgTargetType];
        switch (targetType) {
            case TYPE_DEVICE:
                loadDeviceIconById(uniId, iconView);
                break;
            case TYPE_GROUP:
                loadGroupIconById(uniId, iconView);
                break;
            case TYPE_ROOM:
                loadRoomIconById(uniId, iconView);
                break;
            case TYPE_SCENE:
                loadSceneIconById(uniId, iconView);
                break;
            case TYPE_VIRTUAL_REMOTE:
                loadVirtualRemoteIcon(uniId, iconView);
                break;
        }
    }

    /**
     * Main thread only. The icon is chosen in priority order. A product icon URL from
     * ProductRepository comes first, when the device has manufacturer and firmware info but no
     * custom icon. Otherwise the custom or type icon is used. A scene panel icon from
     * PanelSceneHelper overrides both.
     */
    public void loadDeviceIcon(DeviceBaseConfig dbc, @NonNull final ImageView targetView) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("This method must be called in main thread!");
        }

        if (dbc == null || targetView == null) {
            if (targetView != null) {
                targetView.setImageResource(R.drawable.icon_unknown);
            }
            Logger.error(TAG, "Error occurred when loading device icon! "
                    + "dbc == null? " + (dbc == null)
                    + ", target view == null? " + (targetView == null));
            return;
        }

        UniId devId = dbc.devId;

        // The RoundImageView shape comes from the device's network label: "round" gives type 1,
        // "roundCorner" gives type 2, and anything else gives type 0 with a transparent border.
        // This shape is kept only on the URL path; the resource path below resets it.
        boolean isRoundIcon = targetView instanceof RoundImageView;
        if (isRoundIcon) {
            String networkType = AppSettings.getNetworkLabel(devId);

            int type;
            if ("round".equalsIgnoreCase(networkType)) {
                type = 1;
            } else if ("roundCorner".equalsIgnoreCase(networkType)) {
                type = 2;
            } else {
                type = 0;
            }
            ((RoundImageView) targetView).setType(type);

            if (type == 0) {
                ((RoundImageView)targetView).setBorderColor(Color.TRANSPARENT);
            }
        }

        int type = dbc.getResolvedType();

        // The type icon is the default, and it also serves as Glide's placeholder while a product
        // URL loads.
        int resId = getIconResource(type);

        Target target = new Target(dbc);

        // A custom icon counts only when SdkUtil offers an icon set for the target and custIcon is
        // positive, so custIcon 0 does not count.
        boolean hasCustomIcon = SdkUtil.hasIcons(target) && (dbc.custIcon > 0);
        boolean tryLoadAliCustomIcon = dbc.hasManuAndFw();
        if (!hasCustomIcon && tryLoadAliCustomIcon) {
            ProductRepository repo = ProductRepository.getInstance();
            ProductInfo localProduct = repo.getCached(dbc.manuId, dbc.getResolvedType(), dbc.productId);

            if (localProduct == null) {
                Logger.debug(TAG, "Load " + target.name() + " icon, productInfo == null");
            } else {
                String iconUrl = localProduct.getIcon();
                Logger.debug(TAG, "Load " + target.name() + " icon url: " + iconUrl);
                if (iconUrl != null && !TextUtils.isEmpty(iconUrl)) {
                    // A URL without ? gets ?accessToken=, and one that already has a query gets
                    // &&accessToken=. The account token is then appended after it.
                    iconUrl = iconUrl.contains("?") ? iconUrl + "&&accessToken="
                            : iconUrl + "?accessToken=";
                    // keep the access token out of the log
                    String urlWithoutToken = iconUrl;
                    iconUrl += AccountManager.getInstance().getAccessToken();

                    Logger.debug(TAG, "Load " + target.name() + " icon: " + urlWithoutToken + "***");

                    // Loads with the application context, so the request is not tied to the
                    // screen's lifecycle. Returning here skips the resource path and its shape
                    // reset.
                    DrawableTypeRequest<String> builder = Glide.with(targetView.getContext().getApplicationContext()).load(iconUrl);
                    builder.placeholder(resId);
                    builder.into(targetView);
                    return;
                }
                Logger.debug(TAG, "Load " + target.name() + " icon url invalid " + iconUrl);
            }
        }

        // A custom index outside the icon set falls back to 0. Example: custIcon 7 with five icons
        // shows icon 0.
        if (SdkUtil.hasIcons(target)) {
            long index = dbc.custIcon;

            int[] iconIds = SdkUtil.getIconsForTarget(target);
            if (index < 0 || index >= iconIds.length) {
                index = 0;
            }

            resId = iconIds == null ? R.drawable.icon_unknown : iconIds[(int) index];
        }

        // A scene panel icon wins over every earlier choice when PanelSceneHelper provides one.
        if (PanelSceneHelper.INSTANCE.isUsable(dbc)) {
            Integer scensPanelIcon = PanelSceneHelper.INSTANCE.getPanelIcon(dbc);
            if (scensPanelIcon != null) {
                resId = scensPanelIcon;
            }
        }

        if (resId == R.drawable.icon_unknown) {
            Logger.error(TAG, "Unknown device icon!");
        }
        targetView.setImageResource(resId);
        // Resource icons are shown unrounded with no border, replacing the shape chosen above.
        if (isRoundIcon) {
            ((RoundImageView) targetView).setBorderColor(Color.TRANSPARENT);
            ((RoundImageView) targetView).setType(0);
        }
    }

    /**
     * Null arguments do nothing. A preset automatic scene id that maps to an AutoScene uses
     * sensorIcons at that scene's ordinal. Other scenes use deviceIcons at custIcon, and an
     * out-of-range index falls back to 0.
     */
    public void loadSceneIcon(@NonNull NetworkStatusConfig sceneConfig, @NonNull final ImageView targetView) {
        if (sceneConfig == null || targetView == null) {
            return;
        }

        int resId;

        AutoSceneManager.AutoScene autoScene;
        if (AutoSceneManager.AutoScene.isPresetId(sceneConfig.sceneID)
                && (autoScene = AppDiagnostics.Companion.toAutoScene(sceneConfig.sceneID)) != null) {
            resId = IconResIds.sensorIcons[autoScene.ordinal()];
        } else {

            long index = sceneConfig.custIcon;
            if (index < 0 || index >= IconResIds.deviceIcons.length) {
                index = 0;
            }
            resId = IconResIds.deviceIcons[(int) index];
        }

        targetView.setImageResource(resId);
    }

    /**
     * Main thread only. A custIcon inside allIcons picks that icon directly. Otherwise a positive
     * group.type is mapped through getIconResource, and an unknown result or a non-positive type
     * falls back to allIcons[0]. Example: custIcon -1 with a relay payload type shows the relay
     * icon.
     */
    public void loadGroupIcon(ContentTrans group, @NonNull final ImageView targetView) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("This method must be called in main thread!");
        }

        if (group == null || targetView == null) {
            if (targetView != null) {
                targetView.setImageResource(R.drawable.icon_unknown);
            }
            Logger.error(TAG, "Error occurred when loading group icon! "
                    + "group == null? " + (group == null)
                    + ", target view == null? " + (targetView == null));
            return;
        }

        Logger.verbose(TAG, "Load group icon with custIcon value: " + group.custIcon
                                   + ", type: " + Integer.toHexString(group.type)
                                   + " for " + group.name);
        long index = group.custIcon;
        int resId;
        if (index < 0 || index >= IconResIds.allIcons.length) {

            if (group.type > 0) {
                resId = getIconResource(group.type);
                if (resId != R.drawable.icon_unknown) {
                    Logger.verbose(TAG, "Get icon for group " + group.name
                            + " with payload type " + Integer.toHexString(group.type)
                            + ": " + resId);
                } else {
                    resId = IconResIds.allIcons[0];
                    Logger.verbose(TAG, "Get unknown icon for group "
                            + group.name + " with payload type " + Integer.toHexString(group.type));
                }
            } else {
                resId = IconResIds.allIcons[0];
            }
        } else {
            resId = IconResIds.allIcons[(int) index];
        }

        targetView.setImageResource(resId);
    }

    /**
     * room must be non-null, because its tagID is read before any check. The method stamps the
     * view with a new sequence and asks roomCoverStore for the cover path. It applies the result
     * on the main thread only if the tag still matches.
     */
    public void loadRoomIcon(@NonNull NetworkAddressConfig room, @NonNull final ImageView targetView) {
        GlobalNetwork network = getNetwork(room.tagID, targetView);
        if (network == null) {
            return;
        }

        final WeakReference<ImageView> imageViewWeakRef = new WeakReference<>(targetView);
        final long sequence = requestSequence.getAndIncrement();
        targetView.setTag(sequence);

        Global.roomCoverStore.loadPath(network.getLocalId(), room.tagID, roomCover -> {
            mainHandler.post(() -> {
                final ImageView coverView = imageViewWeakRef.get();
                if (coverView == null) {
                    return;
                }
                // the view may have been reused for a newer request
                Object cmpSeq = coverView.getTag();
                if (!(cmpSeq instanceof Long) || (((Long) cmpSeq).longValue() != sequence)) {
                    return;
                }
                int resId;
                // With no stored cover, the room's custIcon indexes navIcons, and navIcons[0] is
                // used when it is out of range.
                if (roomCover == null) {
                    long custIcon = room.custIcon;
                    if (custIcon >= 0 && custIcon < IconResIds.navIcons.length) {
                        resId = IconResIds.navIcons[(int) room.custIcon];
                    } else {
                        resId = IconResIds.navIcons[0];
                    }
                    coverView.setImageResource(resId);
                    return;
                }
                // A cover that parses as an integer is a navIcons index. A non-numeric cover, or
                // an out-of-range index, goes to the image loader as a path or URL, and
                // navIcons[0] is shown if that load fails.
                try {
                    int custIcon = Integer.parseInt(roomCover);
                    resId = IconResIds.navIcons[custIcon];
                    coverView.setImageResource(resId);
                } catch (Exception e) {
                    ImageLoaderHolder.getInstance().load(UiUtils.getContext(), coverView, roomCover,new ErrorPlaceholderCallback(this,coverView));
                }
            });
        });
    }

    /**
     * Same pattern as loadDeviceIconById, using getNodeConfig. A missing group shows icon_unknown.
     */
    public void loadGroupIconById(@NonNull UniId uniId, @NonNull final ImageView iconView) {
        GlobalNetwork network = getNetwork(uniId, iconView);
        if (network == null) {
            return;
        }
        final WeakReference<ImageView> imageViewWeakRef = new WeakReference<>(iconView);
        UiUtils.runOnMainThread(() -> {
            ContentTrans group = network.getNodeConfig(uniId);
            mainHandler.post(() -> {
                ImageView targetView = imageViewWeakRef.get();
                if (targetView == null) {
                    return;
                }
                if (group != null) {
                    loadGroupIcon(group, targetView);
                } else {
                    targetView.setImageResource(R.drawable.icon_unknown);
                    Logger.error(TAG, "Did not find group whose id is " + uniId + "!");
                }
            });
        });
    }

    public void loadRoomIconById(@NonNull UniId uniId, @NonNull final ImageView iconView) {
        GlobalNetwork network = getNetwork(uniId, iconView);
        if (network == null) {
            return;
        }
        // The tag is set before the lookup, so a newer request on this view makes this one
        // obsolete. A null profile leaves the view unchanged. loadRoomIcon then stamps a fresh
        // sequence of its own.
        final long sequence = requestSequence.getAndIncrement();
        iconView.setTag(sequence);
        final WeakReference<ImageView> imageViewWeakRef = new WeakReference<>(iconView);
        UiUtils.runOnMainThread(() -> {
            NetworkAddressConfig room = network.getProfile(uniId);
            if (room == null) {
                return;
            }
            mainHandler.post(() -> {
                ImageView targetView = imageViewWeakRef.get();
                if (targetView == null) {
                    return;
                }
                Object cmpSeq = targetView.getTag();
                if (!(cmpSeq instanceof Long) || (((Long) cmpSeq).longValue() != sequence)) {
                    return;
                }
                loadRoomIcon(room, targetView);
            });
        });
    }

    /**
     * Preset automatic scenes are resolved at once from sensorIcons. Other ids, and preset ids
     * with no AutoScene, look up the scene config asynchronously with a sequence check. A null
     * config makes loadSceneIcon leave the view unchanged.
     */
    public void loadSceneIconById(@NonNull UniId uniId, @NonNull final ImageView iconView) {
        GlobalNetwork network = getNetwork(uniId, iconView);
        if (network == null) {
            return;
        }
        if (AutoSceneManager.AutoScene.isPresetId(uniId)) {
            AutoSceneManager.AutoScene scene = AppDiagnostics.Companion.toAutoScene(uniId);
            if (scene != null) {
                int resId = IconResIds.sensorIcons[scene.ordinal()];
                iconView.setImageResource(resId);
                return;
            }
        }
        final long sequence = requestSequence.getAndIncrement();
        iconView.setTag(sequence);
        final WeakReference<ImageView> imageViewWeakRef = new WeakReference<>(iconView);
        UiUtils.runOnMainThread(() -> {
            NetworkStatusConfig sceneConfig = network.getSceneConfig(uniId);
            mainHandler.post(() -> {
                ImageView targetView = imageViewWeakRef.get();
                if (targetView == null) {
                    return;
                }
                Object cmpSeq = targetView.getTag();
                if (!(cmpSeq instanceof Long) || (((Long) cmpSeq).longValue() != sequence)) {
                    return;
                }
                loadSceneIcon(sceneConfig, targetView);
            });
        });
    }

    /**
     * Any non-null id shows the universal remote icon; null arguments return without a change.
     */
    public void loadVirtualRemoteIcon(@Nullable UniId id, @Nullable ImageView target) {
        if (id == null || target == null) {
            if (DEBUG) {
                Logger.error(TAG, "Try to read icon with null uniId or null ImageView");
            }
            return;
        }
        target.setImageResource(R.drawable.icon_universal_remote);
    }

}
