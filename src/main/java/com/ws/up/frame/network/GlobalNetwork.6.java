/*
 * Keeps one network's state in memory and turns it into app-facing actions: it caches scene
 * controllers, address-to-id mappings and last-seen times, builds user notifications from stored
 * network notifications, and runs save and delete operations on groups, scenes, tags and devices.
 * Most writes go out as requests through submit or publishEvent, and the local caches inside
 * config change only after the request reports ok or the event is published. Status refreshes pull
 * device reports, move receive times forward only, and merge just the fresh TLV values. Results go
 * to caller callbacks and to networkDispatcher listeners.
 */
package com.ws.up.frame.network;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.TlvMap;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.ProcCodes;
import com.ws.up.frame.TransactionQueue;
import com.ws.up.frame.TransRecord;
import com.ws.up.frame.scene.SceneController;
import com.ws.up.ui.config.ConfigStrings;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;
import com.ws.utils.Util;
import com.ws.utils.ValueCallback;
import com.ws.utils.ErrorCodes;
import com.ws.utils.OrmManager;
import com.ws.utils.Schedulers;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class GlobalNetwork extends NetworkEventDispatcher implements ISaveRestore {
    /**
     * Starts null and holds every cache the lookups below read, so it must be assigned before any
     * of them is called.
     */
    NetworkConfig.DeviceRecord config = null;

    /**
     * 同步器实例。
     */
    public final NetworkRouter syncer = new NetworkRouter(this);

    /**
     * Guard for initDefaultItems: once set, later calls return at once, so the default items are
     * scheduled at most once per instance.
     */
    boolean initialized = false;

    // Cached SceneControllers keyed by id, built on demand.
    private Util.TimedCache<UniId, SceneController> sceneCache = new Util.TimedCache<>(30000L, (key, oldOne, utcMillis) -> {
        // The loader returns null when no record exists for the key, so no controller is built for
        // an unknown id; otherwise it wraps the record in a SceneController bound to this network.
        NetworkConfig.NetworkStatusConfig r = getDeviceRecord(key);
        if (r == null) {
            return null;
        }
        return new SceneController(GlobalNetwork.this, r);
    });

    /**
     * Short ids in use.
     */
    public Set<Integer> usedShortIds = new HashSet<>();

    /**
     * 地址映射：在内部的CommAddr <-> UniId表
     */
    protected Map<CommAddr, UniId> addrToId = new HashMap<>();

    /**
     * lastSeen map : (devId -> last_seen_utc) map in memory.
     */
    private HashMap<UniId, Long> lastSeen = new HashMap<>();

    /**
     * Dispatch of interactive events.
     */
    public final GlobalNetwork.EventSink events;

    /**
     * Maps the level to two flags: warn and error set both importance and vip, important sets only
     * importance, and any other level clears both. Returns null when the data is not valid JSON,
     * when a transaction cannot be built or is of a kind not listed, when a group-slot save has a
     * non-positive group short id, or when a timer has no invoke time.
     */
    CoreData.Notifications.Notification buildNotification(NetworkConfig.NetworkNotification noti) {
        boolean importance;
        boolean vip;
        switch (noti.level) {
            case "level.msg.warn":
            case "level.msg.error":
                importance = true;
                vip = true;
                break;
            case "level.msg.important":
                importance = true;
                vip = false;
                break;
            default:
                importance = false;
                vip = false;
                break;
        }

        try {
            String title = null;
            String content = null;

            switch (noti.type) {
                case "noti.type.msg":
                    // Message notifications carry their own title and content in the JSON data,
                    // and a missing field becomes an empty string, not null.
                    JSONObject jsonData = new JSONObject(noti.data);
                    title = jsonData.optString("title", "");
                    content = jsonData.optString("content", "");
                    break;
                case "noti.type.trans":
                    // The data is parsed back into a transaction with this network's manager,
                    // owner and local ids, and the title and text are then chosen by the
                    // transaction's runtime class.
                    NetworkRequest trans = NetworkSyncManager.buildTransaction(GlobalNetwork.this,
                            new NetworkConfig.MethodItem(getManagerId(), getOwnerId(),getLocalId(),
                                    new JSONObject(noti.data)));

                    if (trans == null) {
                        return null;
                    }
                    if(trans instanceof DeviceUpdateRequest) {
                        NetworkConfig.DeviceBaseConfig devCfg = ((DeviceUpdateRequest) trans).deviceConfig;
                        title = "Device Join";
                        content = "New device joined network: " + devCfg.deviceName;
                    }else if(trans instanceof DeleteDeviceRequest) {
                        title = "Device Delete";
                        content = "Device deleted from network: " + getNetworkName();
                    }else if(trans instanceof ModifyDeviceRequest) {
                        title = "Device Change";
                        content = "Device changed name to: " + ((ModifyDeviceRequest) trans).fields;
                    }else if(trans instanceof SetGroupInfoRequest) {
                        title = "Group Add";
                        content = "New group joined network: " + ((SetGroupInfoRequest)trans).groupConfig.name;
                    }else if(trans instanceof DeleteGroupRequest) {
                        title = "Group Delete";
                        content = "Group deleted from network: " + getNetworkName();
                    }else if(trans instanceof ModifyGroupRequest) {
                        title = "Group Change";
                        content = "Group changed name: " + ((ModifyGroupRequest) trans).fields.get("name");
                    }else if (trans instanceof GroupSlotSaveTrans) {
                        title = "Group Member Add";
                        NetworkConfig.ColorRecord cr = ((GroupSlotSaveTrans) trans).groupItemConfig;
                        // A group short id of zero or below makes the whole notification be
                        // dropped, not just get shorter text.
                        if (cr.groupShortId <= 0) {
                            return null;
                        }
                        // Device and group names are looked up separately, and the text falls back
                        // to the network name when either one is missing.
                        NetworkConfig.DeviceBaseConfig deviceCfg = getConfigOrLocal(cr.deviceId);
                        NetworkConfig.ContentTrans gc = getConfigByShort(cr.groupShortId);
                        if (gc != null && deviceCfg != null) {
                            content = "Group(" + gc.name + ") added a new member: " + deviceCfg.deviceName;
                        } else {
                            content = "Group added a new member in network: " + getNetworkName();
                        }
                    } else if (trans instanceof DeleteGroupSlotTrans) {
                        title = "Group Member Delete";
                        DeleteGroupSlotTrans tran = (DeleteGroupSlotTrans) trans;
                        NetworkConfig.DeviceBaseConfig devCfg = getConfigOrLocal(tran.deviceId);
                        NetworkConfig.ContentTrans gc = getNodeConfig(tran.groupId);
                        if (gc != null && devCfg != null) {
                            content = "Group(" + gc.name + ") delete a member: " + devCfg.deviceName;
                        } else if (gc != null ) {
                            content = "Group(" + gc.name + ") delete a member";
                        } else {
                            content = "Group delete a member in network: " + getNetworkName();
                        }

                    } else if(trans instanceof TagTargetRequest) {
                        title = "Tag/Room Add";
                        content = "New tag added to network: " + ((TagTargetRequest) trans).tagTarget.name;
                    } else if (trans instanceof DeleteTagRequest) {
                        title = "Tag/Room Delete";
                        content = "Tag deleted from network: " + getNetworkName();
                    } else if (trans instanceof ModifyTagRequest) {
                        title = "Tag/Room Change";
                        content = "Tag changed name: " + ((ModifyTagRequest) trans).fields.get("name");
                    } else if (trans instanceof AddTagMemberRequest) {
                        title = "Tag/Room Member Add";
                        NetworkConfig.NetworkTripleConfig ttc = ((AddTagMemberRequest) trans).member;
                        // The target may be a device or a group: the device lookup is tried first,
                        // and the group lookup runs only when no device matches, which decides the
                        // word "device" or "group" in the text.
                        NetworkConfig.DeviceBaseConfig devCfg = getConfigOrLocal(ttc.targetId);
                        boolean isDevice;
                        String targetName = null;
                        if (devCfg != null) {
                            isDevice = true;
                            targetName = devCfg.deviceName;
                        } else {
                            isDevice = false;
                            NetworkConfig.ContentTrans gc = getNodeConfig(ttc.targetId);
                            if (gc != null) {
                                targetName = gc.name;
                            }
                        }
                        NetworkConfig.NetworkAddressConfig tagCfg = getProfile(ttc.tagId);
                        if (tagCfg != null && targetName != null) {
                            content = "Tag/Room(" + tagCfg.name + ") added a new member " + (isDevice?"device":"group") + ": " + targetName;
                        } else {
                            content = "Tag/Room added a new member in network: " + getNetworkName();
                        }
                    } else if (trans instanceof DeleteTagTargetRequest) {
                        title = "Tag/Room Member Delete";
                        DeleteTagTargetRequest t = (DeleteTagTargetRequest)trans;
                        // Same device-then-group resolution as the member-add case, with an extra
                        // fallback that still names the tag when only the target is unknown.
                        NetworkConfig.DeviceBaseConfig devCfg = getConfigOrLocal(t.targetId);
                        boolean isDevice;
                        String targetName = null;
                        if (devCfg != null) {
                            isDevice = true;
                            targetName = devCfg.deviceName;
                        } else {
                            isDevice = false;
                            NetworkConfig.ContentTrans gc = getNodeConfig(t.targetId);
                            if (gc != null) {
                                targetName = gc.name;
                            }
                        }
                        NetworkConfig.NetworkAddressConfig tagCfg = getProfile(t.tagId);
                        if (tagCfg != null && targetName != null) {
                            content = "Tag/Room(" + tagCfg.name + ") delete a member " + (isDevice?"device":"group") + ": " + targetName;
                        } else {
                            if (tagCfg != null) {
                                content = "Tag/Room(" + tagCfg.name + ") delete a member";
                            } else {
                                content = "Tag/Room delete a member in network: " + getNetworkName();
                            }
                        }
                    } else if (trans instanceof SetUserPermissionsTrans) {
                        title = "User Join";
                        SetUserPermissionsTrans sup = (SetUserPermissionsTrans)trans;
                        content = "User(" + sup.userConfig.getDisplayName() + ") joined network.";
                    } else if (trans instanceof DeleteUserTrans) {
                        title = "User Leave";
                        DeleteUserTrans sup = (DeleteUserTrans)trans;
                        content = "User(" + sup.userId + ") left network.";
                    } else if (trans instanceof NetworkRequest.DeviceRequests.SetDeviceStatusRequest) {
                        title = "Run Status Change";
                        NetworkRequest.DeviceRequests.SetDeviceStatusRequest ts = (NetworkRequest.DeviceRequests.SetDeviceStatusRequest) trans;
                        NetworkConfig.DeviceBaseConfig cfg = getConfigOrLocal(ts.unit.deviceId);
                        if (cfg == null) {
                            content = "Device status changed";
                        } else {
                            content = "Device(" + cfg.deviceName + ") status changed";
                        }
                    } else if(trans instanceof  SetDeviceTimerRequest) {
                        title = "Device Timer Add";
                        NetworkConfig.TagKey k = ((SetDeviceTimerRequest) trans).timerConfig;
                        // Timers without an invoke time produce no notification at all.
                        if (!k.hasInvokeUtc()) {
                            return null;
                        }
                        NetworkConfig.DeviceBaseConfig cfg = getConfigOrLocal(k.deviceId);
                        if (cfg != null) {
                            content = "Device(" + cfg.deviceName + ") add a timer: " + k.title;
                        } else {
                            content = "Device add a timer: " + k.title;
                        }

                    } else if(trans instanceof  DeleteTimerTrans) {
                        title = "Device Timer Delete";
                        DeleteTimerTrans k = (DeleteTimerTrans)trans;
                        NetworkConfig.DeviceBaseConfig cfg = getConfigOrLocal(k.deviceId);
                        if (cfg != null) {
                            content = "Device(" + cfg.deviceName + ") removed a timer";
                        } else {
                            content = "Device removed a timer";
                        }

                    } else {
                        return null;
                    }
                    break;
                // Unknown notification types still give a notification, with empty title and
                // content.
                default:
                    title = "";
                    content = "";
                    break;
            }

            CoreData.Notifications.Notification notification =  new CoreData.Notifications.Notification(title, content, importance, vip);
            UniId notiId = noti.notiId;
            noti.isRead();
            // The notification keeps the original occurrence time and not the time it is built.
            notification.occurUtc = noti.occurUtc;
            return notification;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 找到已缓存的特定记录
     *
     * @param timerKey record key.
     * @param timerUtc longtime as record ID.
     * @return the found record, or null
     */
    public NetworkConfig.NetworkLinkConfig findTimedRecord(UniId timerKey, long timerUtc) {
        // Looks up a record by the pair of key and time; the time acts as part of the record's
        // identity.
        return config.sceneItemCache.find(timerKey, timerUtc);
    }

    public NetworkConfig.ColorRecord findRelation(UniId targetId, UniId slotId) {
        // The slot is stored under its short id, so the full id is converted with getShortId
        // before the lookup.
        return config.colorCache.find(targetId, getShortId(slotId));
    }

    /**
     * Returns the first linked slot whose device role equals type, or null when groupId is null or
     * nothing matches.
     */
    NetworkConfig.DeviceEventList findDeviceByType(UniId groupId, int type) {
        if (groupId != null) {
            // The extra SQL keeps only host ids with the given prefix and caps the result at 18
            // rows, so later matches are never examined.
            List<NetworkConfig.DeviceEventList> slots = config.lanHostCache.query(groupId, null, null, " AND hostId like '8008%' LIMIT 18"
            );
            for (NetworkConfig.DeviceEventList s : slots) {
                // Slots whose host has no known config are skipped and do not end the search.
                NetworkConfig.DeviceBaseConfig dev = getConfigOrLocal(s.hostId);
                if (dev != null && dev.role == type) {
                    return s;
                }
            }
        }
        return null;
    }

    public String resolveName(String defaultOne, ProcCodes.StatusCallback callback) {
        // Delegates to setName with the flag set to true and returns its result unchanged.
        return setName(defaultOne, true, callback);
    }

    /**
     * 查找是否存在有匹配的短ID的设备
     * @param devShortId any device short ID
     * @return all devices matching specified shortId, or empty list
     */
    public List<NetworkConfig.DeviceBaseConfig> findDevicesByShortId(int devShortId) {
        // Always returns a list, possibly empty, never null.
        List<NetworkConfig.DeviceBaseConfig> targetList = new ArrayList<NetworkConfig.DeviceBaseConfig>();
        OrmManager.EntityMapper.ColumnBuilder columns = new OrmManager.EntityMapper.ColumnBuilder();
        columns.put("shortId", devShortId);
        targetList.addAll(config.tagCache.query(columns));
        if(targetList.size() == 0) {
            // retry with the alternative column spelling
            OrmManager.EntityMapper.ColumnBuilder altColumns = new OrmManager.EntityMapper.ColumnBuilder();
            altColumns.put("shortID", devShortId);
            targetList.addAll(config.tagCache.query(altColumns));
        }
        return targetList;
    }

    /**
     * 按名称查询列表
     * @param name 名称；或者名称为null，表示获取所有
     * @return 满足条件的列表
     */
    public List<NetworkConfig.CreateRunItem> findGroupsByName(String name) {
        // With a null name no column condition is set, so every row in the cache is returned.
        OrmManager.EntityMapper.ColumnBuilder cb = new OrmManager.EntityMapper.ColumnBuilder();
        if (name != null) {
            cb.set(name, "name");
        }
        List<NetworkConfig.CreateRunItem> gc = config.createRunCache.queryWhere(cb, "");
        return gc;
    }

    void initDefaultItems() {
        // Only the owner of the network creates default items, and only on the first call.
        if (!isOwner()) {
            return;
        }
        if (initialized) {
            return;
        }
        initialized = true;

        // The creation runs on the serial pool, so the calling thread does not wait and the new
        // transactions stay ordered with other serial work.
        Schedulers.getSerialPool().execute(()->{
                    // Create the default groups and tags when they are missing.
                    if (getConfigByShort(0) == null) {
                        events.registerTrans(new NetTrans.TransGroupAdd(ConfigStrings.getNameResource(0), 0));

                        if (SysConfig.flagK && getConfigByShort(1) == null) {
                            events.registerTrans(new NetTrans.TransGroupAdd(ConfigStrings.getNameResource(28), 1));
                        }

                        // The three default tags get random ids and are created only when the
                        // feature flag is on and the network has no profiles yet.
                        if (SysConfig.flagL && getProfileCount() == 0) {
                            events.registerTrans(new NetTrans.TransTagAdd(
                                    new NetworkConfig.NetworkAddressConfig(getLocalId(), UniId.randomId(),
                                            ConfigStrings.getNameResource(25), 0)));
                            events.registerTrans(new NetTrans.TransTagAdd(
                                    new NetworkConfig.NetworkAddressConfig(getLocalId(), UniId.randomId(),
                                            ConfigStrings.getNameResource(26), 0)));
                            events.registerTrans(new NetTrans.TransTagAdd(
                                    new NetworkConfig.NetworkAddressConfig(getLocalId(), UniId.randomId(),
                                            ConfigStrings.getNameResource(27), 0)));
                        }
                    }
                }

        );
    }



    /**
     * 写入网络传输参数
     *
     * @param utc last incremental sync UTC time.
     */
    void updateLastIncSync(long utc) {
        // The value is stored before the field changes, so on failure the exception leaves the
        // in-memory value at the last stored one.
        if (!setGlobalValue("lastIncSyncUtc", utc)) {
            throw new RuntimeException("Failed to update network's lastIncSyncUtc to database!");
        }
        config.lastIncSyncUtc = utc;
    }

    /**
     * delete entry by createUtc.
     *
     * @param createUtc createUtc value of the entry.
     * @param callback  result to be deliver to.
     */
    void deleteEntryAsync(long createUtc, TransactionQueue.ErrorListener<TransRecord> callback) {
        // The entry is read up front so the listener still gets the full item after it has been
        // removed from the cache.
        final NetworkConfig.CreateItem m = config.createCache.get(createUtc);
        if (m == null) {
            // A missing entry sends no request; the callback gets ERROR_NETWORK with the text
            // "Done." instead.
            if (callback != null) {
                callback.onError(null, TransactionQueue.ERROR_NETWORK, "Done.");
            }
            return;
        }
        submit(new OnlineTriggerDeleteRequest(this, createUtc), (tr, code, obj) -> {
            // The local cache and listeners change only when the server reports ok; the caller's
            // callback gets every outcome, the code included.
            if (code == ErrorCodes.CommonCodes.ok) {
                config.createCache.remove(m.createUtc);
                networkDispatcher.onCreateItemDeleted(this, m);
            }
            if (callback != null) {
                callback.onError(tr, code, obj);
            }
        });
    }


    /**
     * 移除该链路下的所有其它成员
     *
     * @param phyId 链路ID
     */
    public void removeOtherMembers(UniId phyId) {
        // 清除所有缓存
        syncer.clearCaches();

        List<NetworkConfig.DeviceEventList> targets = getLinks2(phyId);
        // 除本地设备外，全部删除.
        for (NetworkConfig.DeviceEventList utl : targets) {
            // The device returned by getLocalId2 is the one member kept; every other host on the
            // link is removed.
            if (!getLocalId2().equals(utl.hostId)) {
                removeDevice(utl.hostId);
            }
        }

    }

    /**
     * 查找可用的设备添加槽位
     *
     * @param parentGroupId 伞设备ID
     * @param callback 返回可用的槽位, 如无可用槽位返回-1
     */
    public void findFreeSlot(UniId parentGroupId, ValueCallback<Integer> callback) {
        if (callback == null) {
            // A null callback becomes a no-op, so the code below never needs null checks, and the
            // copy in finalCallback is what the lambda captures.
            callback = (v)->{};
        }
        ValueCallback<Integer> finalCallback = callback;
        // Capacity comes back asynchronously; zero or below means there is no room, and the answer
        // is -1.
        queryStatus(parentGroupId, capacity -> {
            if (capacity <= 0) {
                finalCallback.onValue(-1);
                return;
            }

            List<NetworkConfig.DeviceBaseConfig> members = getChildren(parentGroupId);
            // With no members the first slot is free, so capacity 3 and an empty member list give
            // 0 without building the candidate list.
            if (members == null || members.isEmpty()) {
                finalCallback.onValue(0);
                return;
            }
            List<Integer> free = new ArrayList<>();
            // Candidates are positions 0 to capacity-1; positions taken by the members' IR key
            // entries are then removed, and the lowest remaining one is returned.
            for (int i = 0; i < capacity; ++i) {
                free.add(i);
            }
            for (NetworkConfig.DeviceBaseConfig slot : members) {
                for (NetworkConfig.CommProperty.IrKeyEntry idt : slot.prop.getIrKeyMap().values()) {
                    free.remove(idt.position);
                }
            }
            if (free.isEmpty()) {
                finalCallback.onValue(-1);
                return;
            }
            finalCallback.onValue(free.get(0));
        });
    }

    /**
     * 保存项之异步请求
     * @param item 保存对象
     * @param callback 结果回调。错误返回ok表示成功。
     */
    void saveGroupAsync(NetworkConfig.CreateRunItem item, TransactionQueue.ErrorListener<TransRecord> callback) {
        // The update time is set before submitting so that the request carries the new value.
        item.lastUpdateUtc = System.currentTimeMillis();
        submit(new OnlineTimerCreateRequest(this, item), (tr, code, obj) -> {
            if (code == ErrorCodes.CommonCodes.ok){
                // The cache is keyed by createUtc and updated only on success; listeners are told
                // after the cache holds the item.
                config.createRunCache.put(item.createUtc, item);
                networkDispatcher.onCreateRunItemSaved(this, item);
            }

            if (callback != null) {
                callback.onError(tr, code, obj);
            }
        });
    }

    /**
     * 异步保存创建项。
     *
     * @param item     保存对象
     * @param callback 结果回调
     */
    void saveSceneAsync(NetworkConfig.CreateItem item, TransactionQueue.ErrorListener<TransRecord> callback) {
        // Same flow as saveGroupAsync but for create items: stamp the time, submit, and cache and
        // notify only on ok.
        item.lastUpdateUtc = System.currentTimeMillis();
        submit(new OnlineTriggersRequest(this, item), (tr, code, obj) -> {
            if (code == ErrorCodes.CommonCodes.ok) {
                config.createCache.put(item.createUtc, item);
                networkDispatcher.onCreateItemSaved(this, item);
            }

            if (callback != null) {
                callback.onError(tr, code, obj);
            }
        });
    }

    /**
     * 当消息到达响应。
     *
     * @param message 消息项
     */
    public void onArrived(NetworkConfig.NetworkMessage message) {
        // Marks the message as Arrived; the third argument is passed as null.
        updateRule(message, NetworkConfig.NetworkMessage.MessageStatus.Arrived, null);
    }

    /*
     * 刷新设备状态
     *
     * @param callback
     *            操作回调，onValue(true) 表示成功
     */
    public void refreshTimers(ValueCallback<Boolean> callback) {

        // Status is fetched for the local device id, and each report in the result is matched back
        // to a config by its short id.
        DeviceStatusFetcher fetcher = new DeviceStatusFetcher(getLocalId());

        fetcher.fetchStatus(result -> {
            if (result.ok) {
                for (DeviceStatusFetcher.DeviceStatus status : result.list) {
                    // Reports without a positive time and reports for unknown short ids are
                    // ignored.
                    if (status.utc <= 0) {
                        continue;
                    }
                    NetworkConfig.DeviceBaseConfig cfg = getConfigByShortId(status.shortId);
                    if (cfg == null) continue;

                    // The receive time only moves forward, and the new value is also written
                    // through setLastReceive so the stored copy matches.
                    if (status.utc > cfg.lastReceiveUtc) {
                        cfg.lastReceiveUtc = status.utc;
                        setLastReceive(cfg.devId, cfg.lastReceiveUtc);
                    }

                    // If the report is no newer than the last TLV update, nothing is merged for
                    // this device.
                    if (status.utc <= cfg.tlvsLastUpdateUtc) {
                        continue;
                    }

                    TlvMap tlvs = new TlvMap();
                    // copy all fresh tlvs!
                    for (Integer id : status.tags.keySet()) {
                        // A stored value of -1 counts as absent, and only absent tags are copied;
                        // a tag that already has a value is never overwritten here.
                        long v = cfg.getTlvs().getLong(id, -1L);
                        if (v != -1L) {
                            continue; //skip already exists tlv
                        }
                        DeviceStatusFetcher.DeviceStatus.StatusTag s = status.tags.get(id);
                        // A tag is merged only when its own time is newer than the device's last
                        // TLV update; with a last update at 1000 and a report at 1500, a tag
                        // stamped 900 is skipped and an absent tag stamped 1200 is copied.
                        if (s.utc > 0 && s.utc > cfg.tlvsLastUpdateUtc) {
                            tlvs.tlvs.put(id, new BaseProt.TlvIntProt(id, s.value));
                        }
                    }
                    if (tlvs.tlvs.isEmpty()) {
                        continue;
                    }
                    applyTlvs(cfg.devId, tlvs);
                }
            }

            // The callback gets the fetch's ok flag whether or not any device changed.
            if (callback != null) {
                callback.onValue(result.ok);
            }

            // Listeners are told of the change on the serial pool, even after a failed fetch.
            Schedulers.getSerialPool().execute(()->{
                        networkDispatcher.notifyChanged();
                    }
            );

        });

    }

    @Override
    public void save(Map<String, Object> args) {
        // Only the address-to-id map is saved, under the key "cachedAddrIdMap".
        ISRUtil.saveMap(addrToId, "cachedAddrIdMap", args);
    }

    public boolean setDeviceFlag(UniId devId, BaseProt.CountedListProt<Short> flag){
        // A new roster record built from the local id replaces any earlier entry for the device; a
        // null flag stores a supported count of -1. Always returns true.
        NetworkConfig.DeviceRoster r = new NetworkConfig.DeviceRoster(getLocalId());
        r.devId = devId;

        r.supportedCount = flag != null ? flag.value : -1;
        config.lanCache.put(devId, r);
        return true;
    }

    /**
     * 更新设备的某个字段
     * @param vdev 设备ID
     * @param key 字段名称
     * @param value 字段值
     * @return 更新失败返回false，否则返回true
     */
    boolean updateField(UniId vdev, String key, Object value) {
        NetworkRequest.DeviceRequests.ModifyRunStatusRequest request = new NetworkRequest.DeviceRequests.ModifyRunStatusRequest(this, vdev, key, value, System.currentTimeMillis());
        // The change event is published before the local update, so it goes out even when the
        // cache update then fails.
        publishEvent(request);
        OrmManager.EntityMapper.ColumnBuilder cb = new OrmManager.EntityMapper.ColumnBuilder();
        cb.put(key, value);
        // The request's own timestamp is written into the columns, so the stored times match the
        // published event.
        putLongAll(cb, request.timeUtc);
        return config.devStatusCache.update(vdev, cb, null);
    }

    /**
     * 删除标签及其关联目标
     * @param deviceId 标签ID
     * @param disconnect 是否发布删除事件
     * @return 总是返回true.
     */
    boolean removeDevice2(UniId deviceId, boolean disconnect) {
        // Removes the tag item, its target links and related caches; the id passed in is a tag id.
        NetworkConfig.NetworkAddressConfig tag = config.tagItemCache.remove(deviceId);
        config.targetTagCache.removeAll(deviceId);
        // clean up.
        removeCaches(deviceId);
        // The delete event goes out only when disconnect is true, so a local-only cleanup can
        // leave other parties unaware.
        if (disconnect) {
            publishEvent(new DeleteTagRequest(this, deviceId));
        }

        // Listeners hear of the change, with code 1, only when a tag was actually removed from the
        // cache.
        if (tag != null) {
            networkDispatcher.onTagChanged(this, tag, 1);
        }
        OrmManager.EntityMapper.ColumnBuilder cb = new OrmManager.EntityMapper.ColumnBuilder();
        // Create-run and create items that point at this id with target type "tag" are deleted as
        // well, so no entry refers to the removed tag.
        cb.set(deviceId, "targetId");
        cb.set("tag", "targetType");
        config.createRunCache.deleteWhere(cb, "");
        config.createCache.deleteWhere(cb, "");

        return true;
    }

    /**
     * 连接设备到网络
     * @param entry 设备项
     * @return 如失败，返回false, 否则返回true
     */
    boolean addDevice(NetworkConfig.DeviceEntry entry) {
        // Forwards the entry to removeLan with the flag set to true and returns its result.
        return removeLan(entry, true);
    }

    /**
     * 当网络关闭时的回调
     */
    public boolean onStop(boolean de) {
        // When de is false, dirty records are flushed before listeners hear of the removal; the
        // update notice is sent in both cases, and the method always returns true.
        if (!de) {
            // flush dirty data if any.
            flushRecords();

            // notify removed network.
            networkDispatcher.onNetworkRemoved(this);
        }

        networkDispatcher.onNetworkUpdated(this);

        return true;
    }

    /**
     * 返回本地设备配置
     *
     * @return 本地设备配置
     */
    public NetworkConfig.DeviceBaseConfig getLocalDevice() {
        // Comes from the CoreData singleton's local node, not from this network's config.
        return CoreData.getInstance().getLocalNode().getConfig();
    }

    protected synchronized boolean isLoaded(UniId devId) {
        // Stale entries are purged first, so the lookup sees lastSeen only after that cleanup; the
        // method is synchronized, so purge and lookup run together under this object's lock.
        purgeStaleEntries();
        return lastSeen.get(devId) != null;
    }
}
