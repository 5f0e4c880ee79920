/*
 * Keeps one network's configuration record and applies timestamped change requests to its caches,
 * then reports each accepted change through networkDispatcher. Every cache entry is guarded by a
 * last-writer-wins rule: an incoming request carries a timestamp, and it replaces or deletes a
 * cached record only when the cached record is not newer. The shared state is the config field,
 * which setConfig installs and which applyUpdate and the submit callback both read and write, so
 * setConfig has to run before either of them. fireTrigger and markRead turn trigger events and
 * read marks into messages, and a timed cache builds scene controllers on demand from the record.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.TransRecord;
import com.ws.up.frame.TransactionQueue;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActionBase;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.scene.SceneController;
import com.ws.utils.ErrorCodes;
import com.ws.utils.ISaveRestore;
import com.ws.utils.OrmManager;
import com.ws.utils.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONObject;

/**
 * Apart from the fields below, all mutable state lives in the NetworkConfig.DeviceRecord held in
 * config, and the methods here change it in place.
 */
public final class GlobalNetwork extends NetworkEventDispatcher implements ISaveRestore {

    /**
     * Stays null until setConfig runs. Before that, a branch of applyUpdate that reaches
     * this.config throws a NullPointerException, and the catch-all at the end of applyUpdate only
     * prints it.
     */
    NetworkConfig.DeviceRecord config = null;
    boolean initialized = false;
    /**
     * The loader lambda ignores prev and stamp and builds entries only from the record returned by
     * getDeviceRecord. It returns null when no record exists for the key, and otherwise a new
     * SceneController bound to this network.
     */
    private Util.TimedCache<UniId, SceneController> sceneCache = new Util.TimedCache<>(30000L, (key, prev, stamp) -> {
        NetworkConfig.NetworkStatusConfig scene = getDeviceRecord(key);
        if (scene == null)
            return null;
        return new SceneController(this, scene);
    });
    private HashMap<UniId, Long> lastSeen = new HashMap<>();

    /**
     * Wraps createItem in an OnlineTriggerUpdateRequest and submits it. The local cache changes
     * only after the result comes back with the ok code.
     */
    void submit(NetworkConfig.CreateItem createItem, TransactionQueue.ErrorListener<TransRecord> listener) {
        submitTask(
                new OnlineTriggerUpdateRequest(this, createItem),
                (trans, error, errorMsg) -> {
                    if (error == ErrorCodes.CommonCodes.ok) {
                        // Entries are keyed by createUtc, so two items with the same createUtc
                        // overwrite each other.
                        config.createCache.put(createItem.createUtc, createItem);
                        networkDispatcher.onOnlineTriggerAdded(this, createItem);
                    }
                    // The caller's listener is optional and runs for every outcome, success or
                    // failure. On success it runs after the cache and the dispatcher event have
                    // been updated, so it already sees the new entry.
                    if (listener != null)
                        listener.onError(trans, error, errorMsg);
                }
        );
    }

    /**
     * Installs a new record and rebuilds its index before anything reads indexToNetworkId or
     * networkIdToIndex. onStop(true) is called only after the new record is in place.
     */
    void setConfig(NetworkConfig.DeviceRecord config) {
        this.config = config;
        this.config.rebuildIndex();
        onStop(true);
    }

    /**
     * A null host is ignored. Otherwise the pair is identified by host.lanId and host.hostId and
     * handed to unlinkPair.
     */
    void applyLink(NetworkConfig.DeviceEventList host) {
        if (host != null)
            unlinkPair(host.lanId, host.hostId);
    }

    /**
     * Resolves the trigger's target in two steps. It first parses trig.id as a UniId, and if that
     * fails it looks the target up from trig.sId. It then delivers the trigger through onArrived
     * as an Arrived message of type "trigger".
     */
    public void fireTrigger(NetworkConfig.NetworkMessage.MessageTrigger trig) {
        if (trig == null)
            return;
        UniId id;
        // Any exception from the UniId constructor, not just one kind, leads to the short-id
        // lookup.
        try {
            id = new UniId(trig.id);
        } catch (Exception ex) {
            id = null;
        }
        // Whatever getIdByShortId returns becomes targetId with no further check.
        if (id == null)
            id = getIdByShortId(trig.sId);
        NetworkConfig.NetworkMessage msg = new NetworkConfig.NetworkMessage();
        msg.status = NetworkConfig.NetworkMessage.MessageStatus.Arrived;
        // The occurrence time comes from the trigger itself, not from the local clock.
        msg.occurUtc = trig.utc;
        msg.type = "trigger";
        msg.networkId = getLocalId();
        msg.targetId = id;

        msg.setTrigger(trig);
        onArrived(msg);
    }

    /**
     * Passes the message's current status as the previous value, so updateRule gets both the old
     * status and the new Read status.
     */
    public void markRead(NetworkConfig.NetworkMessage msg) {
        updateRule(msg, NetworkConfig.NetworkMessage.MessageStatus.Read, msg.status);
    }

    /**
     * Dispatches on the runtime type of the request and uses config.timestamp as its version. The
     * parameter shadows the field, so this.config is the stored record and config is the request.
     * Upserts are skipped only when the stored record is strictly newer, so equal timestamps
     * favour the incoming data. For example, stored lastUpdateUtc 500 with request timestamp 500
     * is applied, and 499 is ignored. Device, group, tag and scene deletes compare against
     * createUtc, while most other deletes compare against lastUpdateUtc. Change codes passed to
     * the dispatcher follow the scene and tag branches: 0 for a new record, 2 for a change to an
     * existing one, 1 for a removal.
     */
    @SuppressWarnings("Duplicates")
    void applyUpdate(NetworkRequest config) {
        // A null request is a no-op.
        if (config == null)
            return;

        try {
            if (config instanceof DeviceUpdateRequest) {
                NetworkConfig.DeviceBaseConfig okcfg = ((DeviceUpdateRequest) config).deviceConfig;
                // The incoming record is stamped before the comparison, so the stored copy carries
                // the request's timestamp as its version.
                okcfg.lastUpdateUtc = config.timestamp;
                NetworkConfig.DeviceBaseConfig existing = this.config.tagCache.get(okcfg.devId);
                if (existing == null || existing.lastUpdateUtc <= config.timestamp) {
                    // Both index directions are written for the new record, so a lookup by shortId
                    // and a lookup by devId agree with tagCache after the save.
                    if (existing != null) {
                        this.config.indexToNetworkId.put(existing.shortId, existing.devId);
                        this.config.networkIdToIndex.put(existing.devId, existing.shortId);
                    }
                    this.config.tagCache.put(okcfg.devId, okcfg);
                    this.config.indexToNetworkId.put(okcfg.shortId, okcfg.devId);
                    this.config.networkIdToIndex.put(okcfg.devId, okcfg.shortId);
                    networkDispatcher.onDeviceSaved(this, okcfg);
                }
            } else if (config instanceof DeleteDeviceRequest) {
                DeleteDeviceRequest deleteDeviceRequest = (DeleteDeviceRequest) config;
                NetworkConfig.DeviceBaseConfig existing = this.config.tagCache.get(deleteDeviceRequest.deviceId);
                // The delete applies only if the device was created no later than the request.
                // With createUtc 1000, a delete stamped 900 is ignored.
                if (existing != null && existing.createUtc <= config.timestamp) {
                    this.config.tagCache.remove(deleteDeviceRequest.deviceId);
                    this.config.indexToNetworkId.remove(existing.shortId);
                    this.config.networkIdToIndex.remove(existing.devId);
                    // Runs after the index entries are gone and before the dispatcher event, which
                    // receives the removed record.
                    removeCaches(deleteDeviceRequest.deviceId);
                    networkDispatcher.onDeviceRemoved(this, existing);
                    int order = Long.compare(existing.lastUpdateUtc, config.timestamp);
                }
            } else if (config instanceof ModifyDeviceRequest) {
                ModifyDeviceRequest upDevReq = (ModifyDeviceRequest) config;
                if (upDevReq.fields != null && upDevReq.fields.size() > 0) {
                    // The keys are copied into a list because fields is changed inside the loop;
                    // iterating the live key set would not allow that.
                    ArrayList<String> keys = new ArrayList<>(upDevReq.fields.keys());
                    // keep only the fields this update is not older than, stamping their time columns
                    for (String key : keys) {
                        // The comparison is against the Long that getColumn returns for the key,
                        // with the request timestamp as fallback. A column with no stored value
                        // therefore passes, and so does an equal value, because this branch uses
                        // >= while the other field merges use a strict >. For example, a stored
                        // 800 with request 900 keeps the field and stamps its toTagKey column with
                        // 900, while request 700 drops it. A non-Long value makes the cast throw,
                        // and the outer catch then abandons the whole request.
                        if (this.config.tagCache.hasColumn(key) && upDevReq.timestamp >= (Long) this.config.tagCache.getColumn(upDevReq.devId, key, upDevReq.timestamp)) {
                            if (this.config.tagCache.hasColumn(NetworkConfig.toTagKey(key)))
                                upDevReq.fields.put(NetworkConfig.toTagKey(key), upDevReq.timestamp);
                        } else
                            upDevReq.fields.remove(key);
                    }
                    if (upDevReq.fields.size() > 0) {
                        // If the record cannot be found, nothing is written, even though fields
                        // has already been filtered and stamped.
                        NetworkConfig.DeviceBaseConfig devCfg = getConfigOrLocal(upDevReq.devId);
                        if (devCfg == null)
                            return;
                        // Takes a snapshot of the current prop before the first update, which can
                        // overwrite prop with the incoming value.
                        JSONObject json = new JSONObject(devCfg.prop.toString());
                        this.config.tagCache.update(upDevReq.devId, ApiRequestHelper.ParamsBuilder.fromFields(upDevReq.fields), null);
                        // Merges prop key by key instead of replacing it. Incoming keys overwrite
                        // old ones, and keys present only in the old prop survive: old
                        // {"a":1,"b":2} with incoming {"b":3} gives {"a":1,"b":3}. The merged
                        // object is then written in a second update.
                        if (upDevReq.fields.keys().contains("prop")) {
                            JSONObject onlineJson = new JSONObject(upDevReq.fields.get("prop").toString());
                            Iterator<String> iterator = onlineJson.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                json.put(key, onlineJson.get(key));
                            }
                            OrmManager.EntityMapper.ColumnBuilder propBridge = new ApiRequestHelper.ParamsBuilder();
                            propBridge.put(json, "prop");
                            this.config.tagCache.update(upDevReq.devId, propBridge, null);
                        }
                        // Reads the record again after both updates, so listeners see the merged
                        // prop.
                        networkDispatcher.onDeviceChanged(this, this.config.tagCache.get(upDevReq.devId), 17);
                    }
                }
            } else if (config instanceof SetGroupInfoRequest) {
                NetworkConfig.ContentTrans groupInfo = ((SetGroupInfoRequest) config).groupConfig;
                // Same versioning as device saves: the incoming group is stamped, then accepted
                // unless the stored group is newer.
                groupInfo.lastUpdateUtc = config.timestamp;
                NetworkConfig.ContentTrans existing = this.config.groupCache.get(groupInfo.groupId);
                if (existing == null || existing.lastUpdateUtc <= config.timestamp) {
                    if (existing != null) {
                        this.config.indexToNetworkId.put(existing.shortId, existing.groupId);
                        this.config.networkIdToIndex.put(existing.groupId, existing.shortId);
                    }
                    this.config.groupCache.put(groupInfo.groupId, groupInfo);
                    this.config.indexToNetworkId.put(groupInfo.shortId, groupInfo.groupId);
                    this.config.networkIdToIndex.put(groupInfo.groupId, groupInfo.shortId);
                    networkDispatcher.onGroupSaved(this, groupInfo);
                }
            } else if (config instanceof DeleteGroupRequest) {
                DeleteGroupRequest deleteGroupRequest = (DeleteGroupRequest) config;
                NetworkConfig.ContentTrans groupInfo = this.config.groupCache.get(deleteGroupRequest.groupId);
                // Gated on createUtc like device deletes. The group's index entries and the caches
                // for its id are cleared before listeners hear of the removal.
                if (groupInfo != null && groupInfo.createUtc <= config.timestamp) {
                    this.config.groupCache.delete(deleteGroupRequest.groupId);
                    this.config.indexToNetworkId.remove(groupInfo.shortId);
                    this.config.networkIdToIndex.remove(groupInfo.groupId);
                    removeCaches(deleteGroupRequest.groupId);
                    networkDispatcher.onGroupRemoved(this, groupInfo);
                }
            } else if (config instanceof ModifyGroupRequest) {
                ModifyGroupRequest upGrReq = (ModifyGroupRequest) config;
                if (upGrReq.fields != null && upGrReq.fields.size() > 0) {
                    ArrayList<String> keys = new ArrayList<>(upGrReq.fields.keys());
                    for (String key : keys) {
                        // Strict >: a field whose stored value equals the request timestamp is
                        // dropped. Stored 900 with request 900 leaves nothing to write for that
                        // key. Unlike the tag and scene branches, this one does not first check
                        // that the group exists.
                        if (this.config.groupCache.hasColumn(key) && upGrReq.timestamp > (Long) this.config.groupCache.getColumn(upGrReq.groupId, key, upGrReq.timestamp)) {
                            if (this.config.groupCache.hasColumn(NetworkConfig.toTagKey(key)))
                                upGrReq.fields.put(NetworkConfig.toTagKey(key), upGrReq.timestamp);
                        } else
                            upGrReq.fields.remove(key);
                    }
                    if (upGrReq.fields.size() > 0) {
                        this.config.groupCache.update(upGrReq.groupId, ApiRequestHelper.ParamsBuilder.fromFields(upGrReq.fields), null);
                        // Listeners get the group as re-read after the update, with change code 0.
                        networkDispatcher.onGroupChanged(this, this.config.groupCache.get(upGrReq.groupId), 0);
                    }
                }
            } else if (config instanceof SetDeviceGroupConfigRequest) {
                NetworkConfig.DeviceGroupConf okcfg = ((SetDeviceGroupConfigRequest) config).groupConfig;
                // No dispatcher event is raised for this cache. An older request returns without
                // touching it.
                okcfg.lastUpdateUtc = config.timestamp;
                NetworkConfig.DeviceGroupConf existing = this.config.valueCache.get(okcfg.devId);
                if (existing != null && existing.lastUpdateUtc > config.timestamp)
                    return;
                this.config.valueCache.put(okcfg.devId, okcfg);
            } else if (config instanceof DeleteDeviceGroupConfigRequest) {
                DeleteDeviceGroupConfigRequest okcfg = (DeleteDeviceGroupConfigRequest) config;
                NetworkConfig.DeviceGroupConf existing = this.config.valueCache.get(okcfg.devId);
                // Removing the device's group configuration also clears every colorCache entry
                // whose first key is the device id.
                if (existing != null && existing.lastUpdateUtc <= config.timestamp) {
                    this.config.valueCache.delete(okcfg.devId);
                    this.config.colorCache.removeByFirst(okcfg.devId);
                }
            } else if (config instanceof GroupSlotSaveTrans) {
                NetworkConfig.ColorRecord color = ((GroupSlotSaveTrans) config).groupItemConfig;
                // A save is refused only if the stored slot is strictly newer. After the put,
                // removeById runs for the slot's shortId, and then listeners are told.
                color.lastUpdateUtc = config.timestamp;
                NetworkConfig.ColorRecord existing = this.config.colorCache.get(color.devId, color.shortId);
                if (existing != null && existing.lastUpdateUtc > config.timestamp)
                    return;
                this.config.colorCache.put(color.devId, color.groupIdx, color);
                removeById(color.shortId);
                networkDispatcher.onColorSaved(this, color);
            } else if (config instanceof DeleteGroupSlotTrans) {
                DeleteGroupSlotTrans colorReq = (DeleteGroupSlotTrans) config;
                NetworkConfig.ColorRecord existing = this.config.colorCache.get(colorReq.deviceId, colorReq.groupIndex);
                // The slot is found by device id and group index, and removed only if it was last
                // updated no later than the request.
                if (existing != null && existing.lastUpdateUtc <= config.timestamp) {
                    this.config.colorCache.remove(colorReq.deviceId, colorReq.groupIndex);
                    removeById(existing.shortId);
                    networkDispatcher.onColorRemoved(this, existing);
                }
            } else if (config instanceof TagUpdateRequest) {
                NetworkConfig.NetworkAddressConfig record = ((TagUpdateRequest) config).tagConfig;
                // Tag saves always report change code 0, whether or not a tag with that id was
                // already cached.
                record.lastUpdateUtc = config.timestamp;
                NetworkConfig.NetworkAddressConfig existing = this.config.tagItemCache.get(record.tagID);
                if (existing != null && existing.lastUpdateUtc > config.timestamp)
                    return;
                this.config.tagItemCache.put(record.tagID, record);
                networkDispatcher.onTagChanged(this, record, 0);
            } else if (config instanceof ModifyTagRequest) {
                ModifyTagRequest upTagReq = (ModifyTagRequest) config;
                // Field updates apply only to a tag already in tagItemCache. An unknown tag id or
                // an empty field set returns without any event.
                if (upTagReq.fields != null && upTagReq.fields.size() > 0 && this.config.tagItemCache.contains(upTagReq.tagId)) {
                    ArrayList<String> keys = new ArrayList<>(upTagReq.fields.keys());
                    for (String key : keys) {
                        // Strict > with the request timestamp as fallback, as in the group merge.
                        // A kept field gets its toTagKey column stamped, and a rejected or unknown
                        // column is dropped.
                        if (this.config.tagItemCache.hasColumn(key) && upTagReq.timestamp > (Long) this.config.tagItemCache.getColumn(upTagReq.tagId, key, upTagReq.timestamp)) {
                            if (this.config.tagItemCache.hasColumn(NetworkConfig.toTagKey(key)))
                                upTagReq.fields.put(NetworkConfig.toTagKey(key), upTagReq.timestamp);
                        } else
                            upTagReq.fields.remove(key);
                    }
                    if (upTagReq.fields.size() > 0) {
                        this.config.tagItemCache.update(upTagReq.tagId, ApiRequestHelper.ParamsBuilder.fromFields(upTagReq.fields), null);
                        NetworkConfig.NetworkAddressConfig taItem = this.config.tagItemCache.get(upTagReq.tagId);
                        networkDispatcher.onTagChanged(this, taItem, 2);
                    } else
                        return;
                } else
                    return;
            } else if (config instanceof DeleteTagRequest) {
                DeleteTagRequest record = (DeleteTagRequest) config;
                NetworkConfig.NetworkAddressConfig existing = this.config.tagItemCache.get(record.tagId);
                // Gated on createUtc, so a delete older than the tag's creation is ignored.
                if (existing != null && existing.createUtc <= config.timestamp) {
                    this.config.tagItemCache.delete(record.tagId);
                    networkDispatcher.onTagChanged(this, existing, 1);
                }
            } else if (config instanceof TagTargetRequest) {
                // Tag-target links carry no timestamp check. A non-null record always overwrites
                // the entry under (targetID, tagID).
                NetworkConfig.NetworkTripleConfig record = ((TagTargetRequest) config).tagTarget;
                if (record == null)
                    return;
                // Decides between change code 2 and 0 from contains on the tag id alone, before
                // the put.
                boolean exists = this.config.targetTagCache.contains(record.tagID);
                this.config.targetTagCache.put(record.targetID, record.tagID, record);
                networkDispatcher.onTagTargetChanged(this, record, exists ? 2 : 0);
            } else if (config instanceof DeleteTagTargetRequest) {
                DeleteTagTargetRequest record = (DeleteTagTargetRequest) config;
                // Deleting a link that is not cached is a silent no-op with no event.
                NetworkConfig.NetworkTripleConfig existing = this.config.targetTagCache.get(record.targetId, record.tagId);
                if (existing == null)
                    return;
                this.config.targetTagCache.remove(record.targetId, record.tagId);
                networkDispatcher.onTagTargetChanged(this, existing, 1);
            } else if (config instanceof SceneRequest) {
                NetworkConfig.NetworkStatusConfig record = ((SceneRequest) config).scene;
                // Same last-writer-wins save as the other records. The change code is 2 when a
                // scene with that id was already cached and 0 otherwise.
                record.lastUpdateUtc = config.timestamp;
                NetworkConfig.NetworkStatusConfig existing = this.config.sceneCache.get(record.sceneID);
                if (existing != null && existing.lastUpdateUtc > config.timestamp)
                    return;
                this.config.sceneCache.put(record.sceneID, record);
                networkDispatcher.onSceneChanged(this, record, existing != null ? 2 : 0);
            } else if (config instanceof SceneFieldsUpdateRequest) {
                SceneFieldsUpdateRequest upSceneReq = (SceneFieldsUpdateRequest) config;
                // Scene field merges need the scene to exist already. They use the strict > rule
                // and return without an event when nothing survives filtering.
                if (upSceneReq.fields != null && upSceneReq.fields.size() > 0 && this.config.sceneCache.contains(upSceneReq.sceneId)) {
                    ArrayList<String> keys = new ArrayList<>(upSceneReq.fields.keys());
                    for (String key : keys) {
                        if (this.config.sceneCache.hasColumn(key) && upSceneReq.timestamp > (Long) this.config.sceneCache.getColumn(upSceneReq.sceneId, key, upSceneReq.timestamp)) {
                            if (this.config.sceneCache.hasColumn(NetworkConfig.toTagKey(key)))
                                upSceneReq.fields.put(NetworkConfig.toTagKey(key), upSceneReq.timestamp);
                        } else
                            upSceneReq.fields.remove(key);
                    }
                    if (upSceneReq.fields.size() > 0) {
                        this.config.sceneCache.update(upSceneReq.sceneId, ApiRequestHelper.ParamsBuilder.fromFields(upSceneReq.fields), null);
                        NetworkConfig.NetworkStatusConfig scene = this.config.sceneCache.get(upSceneReq.sceneId);
                        networkDispatcher.onSceneChanged(this, scene, 2);
                    } else
                        return;
                } else
                    return;
            } else if (config instanceof DeleteSceneRequest) {
                DeleteSceneRequest record = (DeleteSceneRequest) config;
                NetworkConfig.NetworkStatusConfig existing = this.config.sceneCache.get(record.sceneId);
                // Gated on the scene's createUtc. Listeners get the removed record with code 1.
                if (existing != null && existing.createUtc <= config.timestamp) {
                    this.config.sceneCache.delete(record.sceneId);
                    networkDispatcher.onSceneChanged(this, existing, 1);
                }
            } else if (config instanceof SceneItemRequest) {
                NetworkConfig.NetworkLinkConfig record = ((SceneItemRequest) config).item;
                if (record == null)
                    return;
                // Scene items have no timestamp check. The existence test before the put only
                // chooses between change code 2 and 0.
                boolean exists = this.config.sceneItemCache.contains(record.networkID, record.itemID);
                this.config.sceneItemCache.put(record.networkID, record.itemID, record);
                networkDispatcher.onSceneItemChanged(this, record, exists ? 2 : 0);
            } else if (config instanceof DeleteSceneItemRequest) {
                DeleteSceneItemRequest record = (DeleteSceneItemRequest) config;
                NetworkConfig.NetworkLinkConfig existing = this.config.sceneItemCache.get(record.sceneId, record.itemId);
                if (existing == null)
                    return;
                this.config.sceneItemCache.remove(record.sceneId, record.itemId);
                networkDispatcher.onSceneItemChanged(this, existing, 1);
            } else if (config instanceof SetDeviceTimerConfigRequest) {
                NetworkConfig.DeviceItem okcfg = ((SetDeviceTimerConfigRequest) config).timerConfig;
                // Timer configuration records use lastUpdateTime instead of lastUpdateUtc, with
                // the same rule that newer stored data wins.
                okcfg.lastUpdateTime = config.timestamp;
                NetworkConfig.DeviceItem existing = this.config.deviceCache.get(okcfg.deviceId);
                if (existing != null && existing.lastUpdateTime > config.timestamp)
                    return;
                this.config.deviceCache.put(okcfg.deviceId, okcfg);
            } else if (config instanceof DeleteDeviceTimerConfigRequest) {
                DeleteDeviceTimerConfigRequest okcfg = (DeleteDeviceTimerConfigRequest) config;
                NetworkConfig.DeviceItem existing = this.config.deviceCache.get(okcfg.devId);
                // Deleted only when the stored configuration is not newer than the request. No
                // event is raised.
                if (existing != null && existing.lastUpdateTime <= config.timestamp) {
                    this.config.deviceCache.delete(okcfg.devId);
                }
            } else if (config instanceof SetDeviceTimerRequest) {
                NetworkConfig.TagKey okcfg = ((SetDeviceTimerRequest) config).timerConfig;
                okcfg.lastUpdateUtc = config.timestamp;
                NetworkConfig.DeviceItem devCfg = this.config.deviceCache.get(okcfg.devId);
                // A single timer is stored only inside an existing device timer configuration that
                // has a timers map. Without one, the request is silently dropped.
                if (devCfg != null && devCfg.timers != null) {
                    NetworkConfig.TagKey existing = devCfg.timers.get(okcfg.timerId);
                    if (existing != null && existing.lastUpdateUtc > config.timestamp)
                        return;
                    devCfg.timers.put(okcfg.timerId, okcfg);
                }
            } else if (config instanceof DeleteTimerTrans) {
                DeleteTimerTrans okcfg = (DeleteTimerTrans) config;
                NetworkConfig.DeviceItem existing = this.config.deviceCache.get(okcfg.deviceId);
                if (existing != null && existing.timers != null) {
                    NetworkConfig.TagKey date = existing.timers.get(okcfg.timerId);
                    // A timer is removed only when it exists and is not newer than the request.
                    if (date != null && date.lastUpdateUtc <= config.timestamp)
                        existing.timers.remove(okcfg.timerId);
                }
            } else if (config instanceof UpdateOnlineTimerRequest) {
                // Online timers are keyed by createUtc with no timestamp comparison, so the latest
                // request applied always wins.
                NetworkConfig.CreateRunItem record = ((UpdateOnlineTimerRequest) config).timer;
                this.config.createRunCache.put(record.createUtc, record);
                networkDispatcher.onOnlineTimerUpdated(this, record);
            } else if (config instanceof DeleteOnlineTimerRequest) {
                // Here the request's createUtc is the cache key, not a version. A missing entry
                // returns without an event.
                long date = ((DeleteOnlineTimerRequest) config).createUtc;
                NetworkConfig.CreateRunItem existing = this.config.createRunCache.get(date);
                if (existing == null)
                    return;
                this.config.createRunCache.delete(date);
                networkDispatcher.onOnlineTimerRemoved(this, existing);
            } else if (config instanceof OnlineTimerCreateRequest) {
                NetworkConfig.CreateRunItem record = ((OnlineTimerCreateRequest) config).timer;
                this.config.createRunCache.put(record.createUtc, record);
                networkDispatcher.onOnlineTimerAdded(this, record);
            } else if (config instanceof OnlineTriggerUpdateRequest) {
                // Same cache write and added-event as the success path of submit.
                NetworkConfig.CreateItem record = ((OnlineTriggerUpdateRequest) config).trigger;
                this.config.createCache.put(record.createUtc, record);
                networkDispatcher.onOnlineTriggerAdded(this, record);
            } else if (config instanceof OnlineTriggerDeleteRequest) {
                long date = ((OnlineTriggerDeleteRequest) config).createUtc;
                NetworkConfig.CreateItem existing = this.config.createCache.get(date);
                if (existing == null)
                    return;
                this.config.createCache.delete(date);
                networkDispatcher.onOnlineTriggerRemoved(this, existing);
            } else if (config instanceof OnlineTriggersRequest) {
                // Writes the same cache as an add but reports it as an update.
                NetworkConfig.CreateItem record = ((OnlineTriggersRequest) config).trigger;
                this.config.createCache.put(record.createUtc, record);
                networkDispatcher.onOnlineTriggerUpdated(this, record);
            } else if (config instanceof LanConfigTrans) {
                NetworkConfig.DeviceEntry record = ((LanConfigTrans) config).lanConfig;
                // The incoming LAN record is stamped with the request timestamp before the
                // comparison.
                record.lastUpdateUtc = config.timestamp;
                NetworkConfig.DeviceEntry existing = this.config.itemCache.get(record.lanId);
                // fixKey is called with the stored entry, which may be null, before the version
                // check.
                fixKey(existing);
                if (existing != null && existing.lastUpdateUtc > record.lastUpdateUtc)
                    return;
                this.config.itemCache.put(record.lanId, record);
                networkDispatcher.onLanSaved(this, record);
            } else if (config instanceof DeleteLanTrans) {
                DeleteLanTrans record = (DeleteLanTrans) config;
                NetworkConfig.DeviceEntry existing = this.config.itemCache.get(record.lanId);
                if (existing != null && existing.lastUpdateUtc <= config.timestamp) {
                    this.config.itemCache.remove(record.lanId);
                    networkDispatcher.onLanRemoved(this, existing);
                }
            } else if (config instanceof NetworkRequest.RouteRequests.SaveRouteRequest) {
                NetworkConfig.DeviceEventList record = ((NetworkRequest.RouteRequests.SaveRouteRequest) config).hostInfo;
                record.lastUpdateUtc = config.timestamp;
                // Gather and verify current settings
                NetworkConfig.DeviceEventList existing = this.config.lanHostCache.get(record.lanId, record.hostId);
                // Host routes are keyed by (lanId, hostId). An older save returns, and no
                // dispatcher event is raised for routes.
                if (existing != null && existing.lastUpdateUtc > record.lastUpdateUtc)
                    return;
                this.config.lanHostCache.put(record.lanId, record.hostId, record);
            } else if (config instanceof NetworkRequest.RouteRequests.DeleteRouteRequest) {
                NetworkRequest.RouteRequests.DeleteRouteRequest record = (NetworkRequest.RouteRequests.DeleteRouteRequest) config;
                // Either id may be null. Both ids remove one route, a lan id alone removes all
                // routes for that LAN, and a host id alone removes all routes for that host. With
                // both null, nothing changes.
                if (record.lanId != null && record.hostId != null)
                    this.config.lanHostCache.remove(record.lanId, record.hostId);
                else if (record.lanId != null)
                    this.config.lanHostCache.removeByFirst(record.lanId);
                else if (record.hostId != null)
                    this.config.lanHostCache.removeBySecond(record.hostId);
            } else if (config instanceof NetworkRequest.DeviceRequests.UpdateRunStatusRequest) {
                NetworkConfig.NetworkSessionConfig okcfg = ((NetworkRequest.DeviceRequests.UpdateRunStatusRequest) config).runStatus;
                // Run status follows last-writer-wins on lastUpdateUtc and raises no dispatcher
                // event.
                okcfg.lastUpdateUtc = config.timestamp;
                NetworkConfig.NetworkSessionConfig existing = this.config.devStatusCache.get(okcfg.devId);
                if (existing != null && existing.lastUpdateUtc > okcfg.lastUpdateUtc)
                    return;
                this.config.devStatusCache.put(okcfg.devId, okcfg);
            } else if (config instanceof NetworkRequest.DeviceRequests.DeleteRunStatusRequest) {
                NetworkRequest.DeviceRequests.DeleteRunStatusRequest okcfg = (NetworkRequest.DeviceRequests.DeleteRunStatusRequest) config;
                // Run status deletion is unconditional and ignores the timestamp.
                this.config.devStatusCache.delete(okcfg.devId);
            } else if (config instanceof NetworkRequest.DeviceRequests.ModifyRunStatusRequest) {
                NetworkRequest.DeviceRequests.ModifyRunStatusRequest upCfgReq = (NetworkRequest.DeviceRequests.ModifyRunStatusRequest) config;
                if (upCfgReq.fields != null && upCfgReq.fields.size() > 0) {
                    ArrayList<String> keys = new ArrayList<>(upCfgReq.fields.keys());
                    for (String key : keys) {
                        // Each key has its own try. A failing key is logged through
                        // CoreData.logError and stays in fields, and the loop carries on. In the
                        // other field merges, the same failure ends the whole request.
                        try {
                            if (this.config.devStatusCache.hasColumn(key) && upCfgReq.timestamp > (Long) this.config.devStatusCache.getColumn(upCfgReq.devId, key, upCfgReq.timestamp)) {
                                if (this.config.devStatusCache.hasColumn(NetworkConfig.toTagKey(key)))
                                    upCfgReq.fields.put(NetworkConfig.toTagKey(key), upCfgReq.timestamp);
                            } else
                                upCfgReq.fields.remove(key);
                        } catch (Throwable th) {
                            CoreData.logError(th);
                        }
                    }
                    if (upCfgReq.fields.size() > 0) {
                        // Surviving fields are written with no dispatcher event.
                        this.config.devStatusCache.update(upCfgReq.devId, ApiRequestHelper.ParamsBuilder.fromFields(upCfgReq.fields), null);
                    } else
                        return;
                } else
                    return;
            } else if (config instanceof NetworkRequest.DeviceRequests.SetDeviceStatusRequest) {
                NetworkConfig.RunStatusItem okcfg = ((NetworkRequest.DeviceRequests.SetDeviceStatusRequest) config).unit;
                // A single status applies only when the device's run status record and its
                // statuses map already exist. Within the map it is keyed by statType, and a stored
                // status that is strictly newer wins.
                okcfg.lastUpdateTime = config.timestamp;
                NetworkConfig.NetworkSessionConfig existing = this.config.devStatusCache.get(okcfg.devId);
                if (existing == null || existing.statuses == null)
                    return;
                NetworkConfig.RunStatusItem date = (NetworkConfig.RunStatusItem) existing.statuses.get(okcfg.statType);
                if (date != null && date.lastUpdateTime > okcfg.lastUpdateTime)
                    return;
                existing.statuses.put(okcfg.statType, okcfg);
            } else if (config instanceof NetworkRequest.DeviceRequests.RemoveDeviceStatRequest) {
                NetworkRequest.DeviceRequests.RemoveDeviceStatRequest okcfg = (NetworkRequest.DeviceRequests.RemoveDeviceStatRequest) config;
                NetworkConfig.NetworkSessionConfig existing = this.config.devStatusCache.get(okcfg.devId);
                if (existing == null || existing.statuses == null)
                    return;
                // Removal builds a new StatType from the request's statType to use as the key, and
                // needs the same parent record as a save.
                existing.statuses.delete(new NetworkConfig.StatType(okcfg.statType));
            } else if (config instanceof SetUserPermissionsTrans) {
                NetworkConfig.DeviceRootConfig.UserRole okcfg = ((SetUserPermissionsTrans) config).userConfig;
                // User roles are stored by userId with no timestamp check. A null role is ignored.
                if (okcfg != null)
                    this.config.cacheHolder.userRoles.put(okcfg.userId, okcfg);
            } else if (config instanceof DeleteUserTrans) {
                // The role is looked up first, and the delete runs only when one is cached under
                // that userId.
                NetworkConfig.DeviceRootConfig.UserRole okcfg = (NetworkConfig.DeviceRootConfig.UserRole) this.config.cacheHolder.userRoles.get(((DeleteUserTrans) config).userId);
                if (okcfg != null)
                    this.config.cacheHolder.userRoles.delete(((DeleteUserTrans) config).userId);
            } else if (config instanceof PermissionValueTrans) {
                NetworkConfig.DeviceRootConfig.UserPermission okcfg = ((PermissionValueTrans) config).permission;
                // Permissions are keyed by the pair userId and authId, so one user can hold
                // several.
                if (okcfg != null)
                    this.config.cacheHolder.userPermissions.put(okcfg.userId, okcfg.authId, okcfg);
            } else {
                // An unrecognised request type changes nothing; a fresh Throwable is created only
                // so its stack trace gets printed.
                Throwable e = new Throwable();
                e.printStackTrace();
            }
        } catch (Throwable th) {
            // Any exception is printed and swallowed. Changes made before the failure stay in
            // place, for example a tagCache update written before the prop merge failed.
            th.printStackTrace();
        }
    }

    /**
     * A null device or action is ignored. Otherwise the action goes to applyAction under the
     * device's UniId with the flag set to true.
     */
    public void dispatchAction(BaseDevice device, ActionBase action) {
        if (device == null || action == null)
            return;
        applyAction(device.getUniId(), action, true);
    }

}
