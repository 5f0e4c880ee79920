/*
 * Keeps a user's network configuration in step with a server in both directions. Local change
 * events are stored in an upload cache and sent in batches of up to 80, with accepted ones moved
 * to a done cache. Remote change records are pulled into a download cache, older superseded
 * records are dropped, and the rest are replayed onto the GlobalNetwork. Full or partial
 * snapshots, chosen by a bitmask, rewrite the network's stored records and remove entities the
 * server no longer lists. The four method caches exist only after switchUser has run; syncAll
 * passes take a fair lock, and handleSyncMessage turns server push messages into scheduled passes.
 */
package com.ws.up.frame.network;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.ApiRequestHelper.JsonRecord;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.ProcCodes;
import com.ws.up.frame.ProcCodes.ResultCallback;
import com.ws.up.frame.ProcCodes.StatusCallback;
import com.ws.up.frame.TransRecord;
import com.ws.up.frame.TransactionQueue.ErrorListener;
import com.ws.up.frame.UniId;
import com.ws.up.frame.account.UserNetworkAccount;
import com.ws.utils.ErrorCodes.CommonCodes;
import com.ws.utils.ErrorCodes.CommunicationCodes;
import com.ws.utils.HttpApiPool.ApiRequest;
import com.ws.utils.HttpApiPool.ApiResponse;
import com.ws.utils.HttpApiPool.ResponseCallback;
import com.ws.utils.ListenerList;
import com.ws.utils.LocaleHelper;
import com.ws.utils.OrmManager.EntityMapper;
import com.ws.utils.OrmManager.Model;
import com.ws.utils.TaskPool;
import com.ws.utils.Util.ElapsedTimer;
import com.ws.utils.Util.PeriodicTask;
import com.ws.utils.Util.Waiter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理网络同步.
 */
public class NetworkSyncManager {
    /**
     * Matches only lowercase hex ids in 8-4-4-4-12 form, so an id with uppercase letters fails
     * every URI pattern built from it in buildTransaction and handleSyncMessage, and fails the
     * token check in the transactions message.
     */
    private static final String UUID_REGEX = "[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}";

    /**
     * Local events still to upload, keyed by the network's local id and the record's signature or
     * route key; recreated for each user in switchUser and null before the first call.
     */
    private NetworkConfig.NetworkMethodCache uploadQueue;
    /**
     * Records the server accepted; pushTransactions links an event here at the same moment it
     * unlinks it from uploadQueue.
     */
    private NetworkConfig.NetworkMethodCache uploadDoneQueue;
    /**
     * Records pulled from the server but not yet processed; pullTransactions adds them before
     * handling them, so they stay queued if processing stops early.
     */
    private NetworkConfig.NetworkMethodCache downloadQueue;
    /**
     * Last processed record per network and signature; pullTransactions compares a new record's
     * occurUtc against it to decide whether to apply that record.
     */
    private NetworkConfig.NetworkMethodCache downloadDoneQueue;

    /** 同步锁 */
    private Lock syncLock;

    /**
     * Makes the first syncAll pass that gets the lock also reload the user's network list; it is
     * cleared before that reload, so the reload happens once per instance.
     */
    private boolean firstSync;
    /**
     * Changed only in switchUser; a null or zero id blocks pushes, pulls and locked passes, and
     * UniId.STAMP_ID marks the local-only user that skips server work.
     */
    private UniId currentUserId;

    /**
     * One shared instance, so handleSyncMessage can cancel a pending delayed pull before it posts
     * the same runnable again.
     */
    private Runnable delayedSync;

    /**
     * Runs syncPending(true); pushTransaction triggers it after each queued event and
     * handleSyncMessage restarts it.
     */
    PeriodicTask syncBackoff;
    /**
     * Runs a full syncAll pass with clearStamp set; pushTransaction triggers it only for device
     * and group join, rename, add and delete events.
     */
    PeriodicTask retryBackoff;

    /**
     * Re-entry guard for syncPending; it is set and cleared within one call, in a finally block.
     */
    private boolean reloading;
    /**
     * Limits reloadUserNetworks: unless a force flag is passed, a reload is refused while this
     * timer has not elapsed, and a failed reload resets it.
     */
    private ElapsedTimer throttle;

    /**
     * Sets up locking and scheduling state only; the four method caches stay null, so switchUser
     * must run before hasPendingWork, syncPending or any push or pull.
     */
    public NetworkSyncManager(UserNetworkAccount account) {
        new UserNetworkAccount.Marker() {
        };
        new ListenerList<>();
        syncLock = new ReentrantLock(true);
        firstSync = true;
        currentUserId = null;
        // Pulls every local user network without blocking the caller.
        delayedSync = () -> syncAllNetworks(false);
        syncBackoff = new PeriodicTask(-1L, 0L, 120000L, 300000L, () -> syncPending(true));
        retryBackoff = new PeriodicTask(-1L, 0L, 8000L, 45000L, () -> syncAll(false, true));
        reloading = false;
        throttle = new ElapsedTimer(300000L);
        new ElapsedTimer(300000L);
    }

    /** 根据同步记录构建网络事务, 无法识别时返回null */
    static NetworkRequest buildTransaction(GlobalNetwork net, NetworkConfig.MethodItem item) {
        // Only record versions up to 1 are understood; a newer record yields null, which sendBatch
        // skips and leaves in the upload queue.
        if (item.ver > 1L) {
            return null;
        }
        // The URI has no leading slash: "devices/<id>/timers/3" splits into devices, the id,
        // timers and 3, so parts[0] is the resource kind, parts[1] its id and parts[3] a
        // sub-index.
        String[] parts = item.uri.split("/");
        if (parts.length < 2) {
            return null;
        }
        UniId userId = null;
        UniId deviceId = null;
        UniId groupId = null;
        UniId sceneId = null;
        UniId tagId = null;
        UniId lanId = null;
        // The first segment picks which id field gets parts[1]; route URIs fill deviceId. An
        // unknown kind leaves every id null, and only the onlineTimers and onlineTriggers patterns
        // below can still match, since they take their data from the body.
        switch (parts[0]) {
            case "routes":
            case "devices":
                deviceId = new UniId(parts[1]);
                break;
            case "groups":
                groupId = new UniId(parts[1]);
                break;
            case "lans":
                lanId = new UniId(parts[1]);
                break;
            case "users":
                userId = new UniId(parts[1]);
                break;
            case "tags":
                tagId = new UniId(parts[1]);
                break;
            case "scenes":
                sceneId = new UniId(parts[1]);
                break;
            default:
                break;
        }
        // A third segment of "lans" means a route URI of the form routes/<device>/lans/<lan>,
        // whose parts[3] becomes the lan id.
        String subPath = parts.length > 2 ? parts[2] : "";
        if (subPath.equals("lans")) {
            lanId = new UniId(parts[3]);
        }
        NetworkRequest t;
        try {
            // The body is parsed before any URI is matched, so a value that is not a JSON object
            // makes even a DELETE record return null through the JSONException branch.
            JsonRecord body = new JsonRecord(new JSONObject(item.value));
            // For resources that accept both POST and PUT, the event receives this flag to tell
            // the two apart.
            boolean isPut = item.method.equals("PUT");
            String method = item.method;
            String uri = item.uri;
            // String.matches tests the whole URI and allows an optional trailing slash, so
            // "devices/<id>" does not also match "devices/<id>/timers/1"; each resource kind takes
            // the first branch whose full pattern fits.
            if (uri.matches("users/" + UUID_REGEX + "/?")) {
                switch (method) {
                    case "POST":
                    case "PUT":
                        t = new SetUserPermissionsTrans(net, userId, isPut, body);
                        break;
                    case "DELETE":
                        t = new DeleteUserTrans(net, userId);
                        break;
                    default:
                        t = null;
                        break;
                }
            } else if (uri.matches("devices/" + UUID_REGEX + "/?")) {
                switch (method) {
                    case "PUT":
                        t = new DeviceUpdateRequest(net, deviceId, body);
                        break;
                    // MODIFY is a method name of its own here, separate from PUT, and maps to the
                    // rename event.
                    case "MODIFY":
                        t = new ModifyDeviceRequest(net, deviceId, body);
                        break;
                    case "DELETE":
                        t = new DeleteDeviceRequest(net, deviceId);
                        break;
                    default:
                        t = null;
                        break;
                }
            } else if (uri.matches("devices/" + UUID_REGEX + "/groupConfig/?")) {
                switch (method) {
                    case "POST":
                    case "PUT":
                        t = new SetDeviceGroupConfigRequest(net, deviceId, isPut, body);
                        break;
                    case "DELETE":
                        t = new DeleteDeviceGroupConfigRequest(net, deviceId);
                        break;
                    default:
                        t = null;
                        break;
                }
            } else if (uri.matches("groups/" + UUID_REGEX + "/?")) {
                switch (method) {
                    case "PUT":
                        t = new SetGroupInfoRequest(net, groupId, body);
                        break;
                    case "MODIFY":
                        t = new ModifyGroupRequest(net, groupId, body);
                        break;
                    case "DELETE":
                        t = new DeleteGroupRequest(net, groupId);
                        break;
                    default:
                        t = null;
                        break;
                }
            } else if (uri.matches("devices/" + UUID_REGEX + "/groupSlots/\\d{1,12}/?")) {
                // parts[3] holds the slot digits the pattern guarantees, one to twelve of them.
                int slot = Integer.parseInt(parts[3]);
                switch (method) {
                    case "PUT":
                    case "POST":
                        t = new GroupSlotSaveTrans(net, deviceId, slot, isPut, body);
                        break;
                    case "DELETE":
                        t = new DeleteGroupSlotTrans(net, deviceId, slot);
                        break;
                    default:
                        t = null;
                        break;
                }
            } else if (uri.matches("devices/" + UUID_REGEX + "/timerConfig/?")) {
                switch (method) {
                    case "POST":
                    case "PUT":
                        t = new SetDeviceTimerConfigRequest(net, deviceId, isPut, body);
                        break;
                    case "DELETE":
                        t = new DeleteDeviceTimerConfigRequest(net, deviceId);
                        break;
                    default:
                        t = null;
                        break;
                }
            } else if (uri.matches("devices/" + UUID_REGEX + "/timers/\\d{1,12}/?")) {
                int timerIndex = Integer.parseInt(parts[3]);
                switch (method) {
                    case "POST":
                    case "PUT":
                        t = new SetDeviceTimerRequest(net, deviceId, timerIndex, isPut, body);
                        break;
                    case "DELETE":
                        t = new DeleteTimerTrans(net, deviceId, timerIndex);
                        break;
                    default:
                        t = null;
                        break;
                }
            } else if (uri.matches("devices/" + UUID_REGEX + "/runStatus/?")) {
                switch (method) {
                    case "PUT":
                        t = new NetworkRequest.RunStatusRequests.UpdateRunStatusRequest(net, deviceId, body);
                        break;
                    case "MODIFY":
                        t = new NetworkRequest.RunStatusRequests.ModifyRunStatusRequest(net, deviceId, body);
                        break;
                    case "DELETE":
                        t = new NetworkRequest.RunStatusRequests.DeleteRunStatusRequest(net, deviceId);
                        break;
                    default:
                        t = null;
                        break;
                }
            } else if (uri.matches("devices/" + UUID_REGEX + "/runStatus/[a-zA-Z_][a-zA-Z0-9_]{0,12}/?")) {
                String statusKey = parts[3];
                switch (method) {
                    case "POST":
                    case "PUT":
                        t = new NetworkRequest.RunStatusRequests.SetDeviceStatusRequest(net, deviceId, statusKey, isPut, body);
                        break;
                    case "DELETE":
                        t = new NetworkRequest.RunStatusRequests.RemoveDeviceStatRequest(net, deviceId, statusKey);
                        break;
                    default:
                        t = null;
                        break;
                }
            } else if (uri.matches("scenes/" + UUID_REGEX + "/?")) {
                switch (method) {
                    case "POST":
                    case "PUT":
                        t = new SceneRequest(net, sceneId, body);
                        break;
                    case "DELETE":
                        t = new DeleteSceneRequest(net, sceneId);
                        break;
                    default:
                        t = null;
                        break;
                }
            } else if (uri.matches("scenes/" + UUID_REGEX + "/items/-?\\d{1,24}/?")) {
                // Scene item ids may be negative and up to 24 digits long, and are read as a long.
                long itemId = Long.parseLong(parts[3]);
                switch (method) {
                    case "POST":
                    case "PUT":
                        t = new SceneItemRequest(net, sceneId, itemId, isPut, body);
                        break;
                    case "DELETE":
                        t = new DeleteSceneItemRequest(net, sceneId, itemId);
                        break;
                    default:
                        t = null;
                        break;
                }
            } else if (uri.matches("tags/" + UUID_REGEX + "/?")) {
                switch (method) {
                    case "POST":
                    case "PUT":
                        t = new TagUpdateRequest(net, tagId, body);
                        break;
                    case "DELETE":
                        t = new DeleteTagRequest(net, tagId);
                        break;
                    default:
                        t = null;
                        break;
                }
            } else if (uri.matches("tags/" + UUID_REGEX + "/targets/" + UUID_REGEX + "/?")) {
                // The second UUID in the URI, at parts[3], is the tagged target.
                UniId targetId = new UniId(parts[3]);
                switch (method) {
                    case "POST":
                    case "PUT":
                        t = new TagTargetRequest(net, tagId, targetId, isPut, body);
                        break;
                    case "DELETE":
                        t = new DeleteTagTargetRequest(net, tagId, targetId);
                        break;
                    default:
                        t = null;
                        break;
                }
            } else if (uri.matches("lans/" + UUID_REGEX + "/?")) {
                switch (method) {
                    case "POST":
                    case "PUT":
                        t = new LanConfigTrans(net, lanId, isPut, body);
                        break;
                    case "DELETE":
                        t = new DeleteLanTrans(net, lanId);
                        break;
                    default:
                        t = null;
                        break;
                }
            } else if (uri.matches("routes/" + UUID_REGEX + "(/lans/" + UUID_REGEX + ")?/?")) {
                switch (method) {
                    case "POST":
                    case "PUT":
                        t = new NetworkRequest.RouteRequests.SaveRouteRequest(net, deviceId, lanId, isPut, body);
                        break;
                    case "DELETE":
                        t = new NetworkRequest.RouteRequests.DeleteRouteRequest(net, deviceId, lanId);
                        break;
                    default:
                        t = null;
                        break;
                }
            } else if (uri.matches("onlineTimers/[\\d]+")) {
                NetworkConfig.CreateRunItem timer = (NetworkConfig.CreateRunItem)
                        new NetworkConfig.CreateRunItem().getKeyName().read(body);
                switch (method) {
                    case "POST":
                        t = new OnlineTimerCreateRequest(net, timer);
                        break;
                    case "PUT":
                        t = new UpdateOnlineTimerRequest(net, timer);
                        break;
                    case "DELETE":
                        t = new DeleteOnlineTimerRequest(net, timer.createUtc);
                        break;
                    default:
                        t = null;
                        break;
                }
            } else {
                // Any URI that matches none of the patterns gives null.
                if (!uri.matches("onlineTriggers/[\\d]+")) {
                    return null;
                }
                NetworkConfig.CreateItem trigger = (NetworkConfig.CreateItem)
                        new NetworkConfig.CreateItem().getKeyName().read(body);
                switch (method) {
                    case "POST":
                        t = new OnlineTriggersRequest(net, trigger);
                        break;
                    case "PUT":
                        t = new OnlineTriggerUpdateRequest(net, trigger);
                        break;
                    case "DELETE":
                        t = new OnlineTriggerDeleteRequest(net, trigger.createUtc);
                        break;
                    default:
                        t = null;
                        break;
                }
            }
            // A known path with a method that has no case also gives null.
            if (t == null) {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        // Metadata is copied from the stored record so that toRecord can write the event back
        // unchanged, apart from recordUtc.
        t.transId = item.id;
        t.method = item.method;
        t.uri = item.uri;
        t.ver = item.ver;
        t.occurTime = item.occurUtc;
        t.createTime = item.createUtc;
        t.value = item.value;
        // The network is looked up again by the record's networkId rather than taken from net; a
        // record whose network is not loaded locally gives null.
        t.network = CoreData.getInstance().networkManager.getNetwork(item.networkId);
        if (t.network != null && t.method != null) {
            return t;
        }
        return null;
    }

    static NetworkConfig.MethodItem toRecord(NetworkRequest t) {
        // The inverse of buildTransaction, used when queuing local events: recordUtc is set to
        // now, the value comes from the event's body, and networkId is the local id that
        // findByLeft later searches by; t.network must be non-null.
        NetworkConfig.MethodItem record = new NetworkConfig.MethodItem(t.network.getManagerId());
        record.id = t.transId;
                record.ownerId = t.network.getOwnerId();
        record.occurUtc = t.occurTime;
        record.createUtc = System.currentTimeMillis();
        record.value = t.bodyValue();
        record.method = t.method;
        record.uri = t.uri;
        record.ver = t.ver;
        record.networkId = t.network.getLocalId();
        return record;
    }

    /** 判断当前用户是否已不是指定用户 */
    private boolean isUserChanged(UniId userId) {
        // The reference check covers both ids being null, which counts as unchanged; one null and
        // one non-null counts as changed, and otherwise equals decides.
        return currentUserId != userId && (currentUserId == null || !currentUserId.equals(userId));
    }

    /** 尝试获取同步锁 */
    private boolean tryLockFor(String tag) {
        // Besides taking the lock, this requires a current user with a non-zero id.
        return tryAcquireLock(tag, true);
    }

    /**
     * Waits up to 3 s for the fair lock; a timeout or an interrupt gives false, and a caller that
     * gets true must later call unlockSync.
     */
    private boolean tryAcquireLock(String message, boolean ensureUser) {
        if (ensureUser && (currentUserId == null || !currentUserId.isNonZero())) {
            return false;
        }
        boolean suc;
        try {
            suc = syncLock.tryLock(3000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
            ignored.printStackTrace();
            return false;
        }
        if (!suc) {
            return false;
        }
        return true;
    }

    /** 释放同步锁 */
    private boolean unlockSync(String message) {
        // Must be paired with a successful tryLockFor on the same thread, as the finally block in
        // syncAll does.
        syncLock.unlock();
        return false;
    }

    /** 拉取所有本地用户网络的事件 */
    private void syncAllNetworks(boolean wait) {
        // force is false, so networks whose member list lacks the current user are skipped.
        for (GlobalNetwork g : CoreData.getInstance().networkManager.getLocalUserNetworks().values()) {
            pullTransactions(g, false, wait);
        }
    }

    /**
     * Fills in fields after the entity mapper has run; it gets the item's own JSON and the
     * enclosing JSON, which are the same object for top-level items.
     */
    interface ItemMapper<TYPE> {
        TYPE map(TYPE t, JsonRecord jsonRecord, JsonRecord jsonParentRecord);
    }

    /** 根据api返回的json构建记录列表 */
    private <TYPE extends Model> List<TYPE> parseList(JSONArray jArray, Model<TYPE> model, ItemMapper<TYPE> mapper, String key) {
        // Each object in the array becomes one entity; the key argument is passed along unchanged.
        return parseListWithKey(jArray, null, model, mapper, key);
    }

    private <TYPE extends Model> List<TYPE> parseListWithKey(JSONArray jArray,
                                                             String subKey,
                                                             Model<TYPE> model,
                                                             ItemMapper<TYPE> mapper,
                                                             String key) {

        // A null array or model gives an empty list, never null, so callers can save the result
        // directly.
        List<TYPE> temp = new ArrayList<>();
        if (jArray == null || model == null) return temp;
        EntityMapper<TYPE> entityMapper = model.getKeyName();
        for (int i = 0; i < jArray.length(); i++) {
            JSONObject jItem = jArray.optJSONObject(i);
            // Entries that are JSON null or not objects are skipped and do not stop the loop.
            if (jItem == null || jArray.isNull(i)) continue;
            TYPE obj = null;
            if (subKey == null) {
                JsonRecord jsonRecord = new JsonRecord(jItem);
                try {
                    // A mapping error drops only that item; the catch catches Throwable, so one
                    // bad entry cannot abort the list.
                    obj = entityMapper.read(jsonRecord);
                    if (mapper != null) obj = mapper.map(obj, jsonRecord, jsonRecord);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (obj != null) temp.add(obj);
            } else {
                // With a subKey, every element's array under that key is flattened, and the
                // element itself is passed as parent: [{deviceId:A, timers:[t0,t1]}] with subKey
                // "timers" gives two entities that both get deviceId A.
                JSONArray subItems = jItem.optJSONArray(subKey);
                if (subItems == null || jItem.isNull(subKey)) continue;
                JsonRecord parentRecord = new JsonRecord(jItem);
                for (int j = 0; j < subItems.length(); j++) {
                    JSONObject jSubItem;

                    // Under "groups" the color entries are bare numbers, so each is wrapped as
                    // {shortID: value, groupIdx: position}; an entry that is not a number gets
                    // shortID -1 from optLong's default.
                    if (model instanceof NetworkConfig.ColorRecord
                            && subKey.equals("groups")) {
                        // 特殊处理，增加颜色组序号
                        jSubItem = new JSONObject();
                        try {
                            jSubItem.putOpt("shortID", subItems.optLong(j, -1L));
                            jSubItem.putOpt("groupIdx", j);
                        } catch (JSONException jex) {
                            jex.printStackTrace();
                            continue;
                        }
                    } else jSubItem = subItems.optJSONObject(j);

                    if (jSubItem == null) continue;

                    // Under "items" the entries are already objects, so only their position is
                    // added; putOpt changes the object inside the parsed array itself.
                    if (model instanceof NetworkConfig.ColorRecord
                            && subKey.equals("items")) {
                        // 特殊处理，增加颜色组序号
                        try {
                            jSubItem.putOpt("groupIdx", j);
                        } catch (JSONException jex) {
                            jex.printStackTrace();
                        }
                    }

                    JsonRecord jsonRecord = new JsonRecord(jSubItem);
                    // Reset so that an item which fails to map is not added again as the previous
                    // entity.
                    obj = null;
                    try {
                        obj = entityMapper.read(jsonRecord);
                        if (mapper != null) obj = mapper.map(obj, jsonRecord, parentRecord);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (obj != null) temp.add(obj);
                }
            }
        }
        return temp;
    }

    /** One answer of a sync batch (CompletionListener): counts it and runs done after the last success. */
    static void onRequestDone(NetSyncTrans[] reqsRef, AtomicInteger responded, AtomicInteger succeeded,
                              AtomicBoolean allSucRef, boolean wait, Waiter waiter, Runnable done, NetSyncTrans trans,
                              int error, String message, ApiRequest request, ApiResponse response) {
                    // Locking on the shared array makes each counter update and the completion
                    // check one step across concurrent callbacks.
                    synchronized (reqsRef) {
                        responded.incrementAndGet();
                        if (error == 0 && response.code == CommonCodes.ok) {
                            succeeded.incrementAndGet();
                        }
                        // Completion needs all five counted as successes; if any requested part
                        // fails, done is never run and callback is not called from here.
                        if (responded.get() == reqsRef.length && succeeded.get() == reqsRef.length) {
                            allSucRef.set(true);
                            // In wait mode the response thread only releases the waiter, and done
                            // runs on the calling thread after waiter.start returns.
                            if (wait) {
                                waiter.done();
                            } else {
                                done.run();
                            }
                        }
                    }
                    // Called after the completion check, so in non-wait mode done runs before the
                    // last response's handleResponse.
                    trans.setResponse(response);
    }

    static NetworkConfig.TagKey applyTimerItem(NetworkConfig.TagKey item, JsonRecord record, JsonRecord parent) {
        // Timer sub-items do not carry a device id, so it is taken from the parent timer config
        // before readFrom reads the rest.
        item.devId = parent.getValue("deviceId", item.devId);
        item.applyExtend(record);
        return item;
    }

    static NetworkConfig.DeviceBaseConfig applyDeviceConfig(GlobalNetwork net, NetworkConfig.DeviceBaseConfig item,
                                                                    JsonRecord record, JsonRecord parent) {
        // optValue keeps the mapper's value when a key is missing; networkId is always forced to
        // the network's local id, whatever the record says.
        item.devId = record.getValue("deviceId", item.devId);
        item.shortId = record.getValue("shortId", item.shortId).intValue();
        item.networkId = net.getLocalId();
        item.applyJson(record);
        return item;
    }

    static NetworkConfig.DeviceGroupConf applyGroupConfig(AtomicBoolean hasItems, NetworkConfig.DeviceGroupConf item,
                                                                  JsonRecord record, JsonRecord parent) {
        item.devId = record.getValue("deviceId", item.devId);
        // The flag only goes from false to true: once any group config has an "items" key, the
        // caller reads every config's colors from "items" rather than "groups".
        if (!hasItems.get()) {
            hasItems.set(hasItems.get() || record.hasColumn("items"));
        }
        return item;
    }

    static NetworkConfig.NetworkSessionConfig applyRunStatus(NetworkConfig.NetworkSessionConfig item,
                                                                     JsonRecord record, JsonRecord parent) {
        // Only the ids are taken from the record; every other field comes from the entity mapper.
        item.devId = record.getValue("deviceId", item.devId);
        item.networkId = record.getValue("networkId", item.networkId);
        return item;
    }

    static NetworkConfig.NetworkStatusConfig applyScene(NetworkConfig.NetworkStatusConfig item,
                                                                JsonRecord record, JsonRecord parent) {
        // Keeps the mapper's sceneId when the record has none.
        item.sceneID = record.getValue("sceneId", item.sceneID);
        return item;
    }

    static NetworkConfig.ContentTrans applyGroup(NetworkConfig.ContentTrans item, JsonRecord record, JsonRecord parent) {
        // Group id and short id are read again, with the mapper's values kept as fallbacks.
        item.groupId = record.getValue("groupId", item.groupId);
        item.shortId = record.getValue("shortId", item.shortId).intValue();
        return item;
    }

    static NetworkConfig.NetworkLinkConfig applySceneItem(NetworkConfig.NetworkLinkConfig item,
                                                                  JsonRecord record, JsonRecord parent) {
        // sceneId comes from the parent scene; itemId is parsed from text with "0" as default, and
        // a non-numeric value throws, which drops the item through the catch in parseListWithKey.
        item.sceneID = parent.getValue("sceneId", item.sceneID);
        item.itemID = Long.parseLong(record.getValue("itemId", "0"));
        return item;
    }

    static NetworkConfig.ColorRecord applyGroupItem(NetworkConfig.ColorRecord item, JsonRecord record, JsonRecord parent) {
        // The color entry's device is the parent group config's device.
        item.devId = parent.getValue("deviceId", item.devId);
        item.shortId = record.getValue("shortId", item.shortId).intValue();
        return item;
    }

    static NetworkConfig.DeviceSnapshot applyKeyRecord(NetworkConfig.DeviceSnapshot item, JsonRecord record, JsonRecord parent) {
        // Keeps the mapper's keyId when the record has none.
        item.keyId = record.getValue("keyId", item.keyId);
        return item;
    }

    static NetworkConfig.DeviceEntry applyLan(NetworkConfig.DeviceEntry item, JsonRecord record, JsonRecord parent) {
        // lanId is set before readFrom fills in the rest of the LAN settings.
        item.lanId = record.getValue("lanId", item.lanId);
        item.loadExtend(record);
        return item;
    }

    static NetworkConfig.NetworkAddressConfig applyTag(NetworkConfig.NetworkAddressConfig item,
                                                               JsonRecord record, JsonRecord parent) {
        // Keeps the mapper's tagId when the record has none.
        item.tagID = record.getValue("tagId", item.tagID);
        return item;
    }

    static NetworkConfig.NetworkTripleConfig applyTagItem(NetworkConfig.NetworkTripleConfig item,
                                                                  JsonRecord record, JsonRecord parent) {
        // Tag items take their tag id from the parent tag.
        item.tagID = parent.getValue("tagId", item.tagID);
        return item;
    }

    static NetworkConfig.DeviceEventList applyRoute(NetworkConfig.DeviceEventList item, JsonRecord record, JsonRecord parent) {
        // Each host entry belongs to its parent LAN; its "local" raw value is cast to String and
        // parsed as an address, and any exception thrown there drops the route through
        // parseListWithKey.
        item.lanId = parent.getValue("lanId", item.lanId);
        item.hostId = record.getValue("hostId", item.hostId);
        if (record.hasColumn("local")) {
            item.hostAddr = new CommAddr(0, 0).setValue((String) record.getValue("local", "{}"));
        }
        return item;
    }

    static NetworkConfig.DeviceItem applyTimer(NetworkConfig.DeviceItem item, JsonRecord record, JsonRecord parent) {
        item.devId = record.getValue("deviceId", item.devId);
        return item;
    }

    /** 解析成员记录, 并把其中的权限条目收集到permissionList */
    static NetworkConfig.DeviceRootConfig.UserRole applyMember(GlobalNetwork net,
                                                              List<NetworkConfig.DeviceRootConfig.UserPermission> permissionList,
                                                              NetworkConfig.DeviceRootConfig.UserRole item,
                                                              JsonRecord record, JsonRecord parent) {
        // "permissions" maps a permission name to target ids, and each pair becomes one entry in
        // the shared list: {"control":[A,B]} gives two entries for this user. A bad target id
        // skips only that entry; an unparsable permissions object skips them all but keeps the
        // member.
        item.userId = record.getValue("userId", item.userId);
        try {
            JSONObject permissions = new JSONObject((String) record.getValue("permissions", "{}"));
            Iterator<String> keys = permissions.keys();
            while (keys.hasNext()) {
                String permission = keys.next();
                JSONArray targets = permissions.optJSONArray(permission);
                if (targets != null && targets.length() > 0) {
                    int length = targets.length();
                    for (int i = 0; i < length; i++) {
                        try {
                            UniId targetId = new UniId(targets.getString(i));
                            NetworkConfig.DeviceRootConfig.UserPermission entry = new NetworkConfig.DeviceRootConfig.UserPermission(net.getLocalId());
                            entry.userId = item.userId;
                            entry.authId = targetId;
                            entry.permission = permission;
                            permissionList.add(entry);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    private void pushTransactions(UniId networkId, UniId userId, boolean wait) {
        // A snapshot of this network's queued records taken once; events queued after this call
        // wait for a later run.
        List<NetworkConfig.MethodItem> methodItems = uploadQueue.findByLeft(networkId);
        final GlobalNetwork net = CoreData.getInstance().networkManager.getNetwork(networkId);
        final int maxRefs = 80;

        // For a network not loaded locally nothing is sent and the queue is left as it is.
        if (net == null) {
            return;
        }

        // Sorted oldest first so the server gets events in the order they happened.
        Collections.sort(methodItems, (first, second) -> Long.compare(first.occurUtc, second.occurUtc));
        final Waiter waiter = new Waiter();
        class PushCallback implements ResponseCallback {
            /**
             * Consecutive failed responses; any successful response sets it back to zero.
             */
            AtomicInteger retries = new AtomicInteger(0);
            /**
             * Next position in methodItems to move into a batch.
             */
            AtomicInteger index = new AtomicInteger(0);
            /**
             * Events sent and not yet settled, by id; an event stays here until the server accepts
             * it or rejects it three times, so each new batch sends it again.
             */
            Map<Long, NetworkRequest> results = new HashMap<>();

            @Override
            public void onResponse(ApiRequest request, ApiResponse rsp, int error) {
                if (error == 0 && rsp.code == CommonCodes.ok) {
                    retries.set(0);
                    try {
                        JSONArray transactions = new JSONObject(rsp.getBody()).getJSONArray("transactions");
                        for (int i = 0; i < transactions.length(); i++) {
                            NetworkRequest.TransSyncResult result = new NetworkRequest.TransSyncResult(transactions.getJSONObject(i));
                            NetworkRequest target = results.get(result.id);
                            if (target == null) continue;
                            // Accepted: the record moves to the done cache under the same route
                            // key and leaves the upload queue.
                            if (target.isSuccess(result)) {
                                uploadDoneQueue.link(target.network.getLocalId(), target.routeKey(), toRecord(target));
                                uploadQueue.unlink(target.network.getLocalId(), target.routeKey());
                                results.remove(result.id);
                            } else {
                                // The event's state counts rejections: after the first and second
                                // it is resent, and on the third it is removed from the upload
                                // queue without reaching the done cache.
                                if (++target.state >= 3/*maxRetries*/) {
                                    uploadQueue.unlink(target.network.getLocalId(), target.routeKey());
                                    results.remove(result.id);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A transport or HTTP failure resends the same events; the fourth failure in a
                    // row ends the run and leaves everything still queued.
                    if (retries.incrementAndGet() > 3) {
                        finish(false);
                        return;
                    }
                }
                // Checked after every response: if the user changed, this run stops and a new run
                // is posted on the serial pool.
                if (!userId.equals(getUserId())) {
                    // 新用户登录, 重新获取
                    TaskPool.getSerialPool().post(() -> pushTransactions(networkId, userId, wait));
                    finish(false);
                    return;
                }
                // push errors or timeout. retry and resend remaining or next batch.
                sendBatch();
            }

            /**
             * Tops up to 80 events from the sorted list; records that buildTransaction cannot
             * build are passed over for this run but stay in the upload queue. An empty set ends
             * the run.
             */
            public void sendBatch() {
                TransactionBatchRequest batch = new TransactionBatchRequest(net);
                if (results.size() < maxRefs) {
                    while (index.get() < methodItems.size() && results.size() < maxRefs) {
                        NetworkConfig.MethodItem target = methodItems.get(index.getAndIncrement());
                        NetworkRequest t = buildTransaction(net, target);
                        if (null != t) results.put(t.transId, t);
                    }
                }
                if (results.size() == 0) finish(true);
                else {
                    for (NetworkRequest t : results.values()) {
                        batch.addRequest(t);
                    }
                    // The reply arrives in onResponse, which sends the next batch, so batches go
                    // out one at a time.
                    CoreData.getInstance().httpPool.send(batch.buildRequest(), this);
                }
            }

            /**
             * Only releases a caller that is waiting; the suc value changes nothing else.
             */
            private void finish(boolean suc) {
                if (wait) waiter.done();
            }
        }
        PushCallback cb = new PushCallback();

        // The first batch goes through the serial pool; the rest are sent from the response
        // callback.
        TaskPool.getSerialPool().post(cb::sendBatch);
        // The wait grows with queue size and uses integer division: 200 records give 200/80 = 2,
        // so (2*5+15) = 25 s.
        if (wait) waiter.start(((methodItems.size() / maxRefs * 5) + 15) * 1000);
    }

    /** 同步网络中的指定资源 */
    private void syncNetworkParts(UniId networkId, String name, boolean wait, int refreshAll) {
        syncNetworkPartsWithCallback(networkId, name, wait, refreshAll, null);
    }

    /** 同步网络中的指定资源, refreshAll按位指定要同步的部分 */
    private void syncNetworkPartsWithCallback(UniId networkId, String name, boolean wait, int refreshAll,
                                              StatusCallback callback) {
        // Bits follow the order of reqs: 1 base info, which is always added, 2 config, 4 users, 8
        // LANs and routes, 16 run status. -1 means everything and also marks a full sync; for
        // example refreshAll 4 gives parts 5, base info plus users.
        final int parts = refreshAll | 1;
        if (isLocalUser("Local user not update network: " + networkId + "/" + name)) {
            if (callback != null) callback.onStatus(ProcCodes.NOT_EXIST, "Local user not allowd.");
            return;
        }
        // With wait true this blocks until the upload run finishes, so pending local edits reach
        // the server before the snapshot is fetched.
        pushTransactions(networkId, getUserId(), wait);// 先把之前未上传网络事件上传
        new Throwable().printStackTrace();
        // Taken before the requests go out and later saved as the full-sync time.
        long systemTime = System.currentTimeMillis();
        // The order of this array must match both the bit positions of parts and the reqsRef
        // indices read in done.
        NetSyncTrans[] reqs = {
                new NetworkBaseInfoRequest(networkId, name),
                new NetworkConfigInfoRequest(networkId, name),
                new UsersRequest(networkId, name),
                new RouteInfoRequest(networkId, name),
                new StatusRequest(networkId, name),
        };
        final NetSyncTrans reqsRef[] = reqs;
        // Parts that are not requested count as both answered and succeeded, so the completion
        // test can always compare against all five. They are counted before the first request goes
        // out: answers that all came before the count would never complete the sync.
        final int skipped = reqs.length - Integer.bitCount(parts & ((1 << reqs.length) - 1));
        final AtomicInteger succeeded = new AtomicInteger(skipped);
        final AtomicInteger responded = new AtomicInteger(skipped);
        final AtomicBoolean allSuc = new AtomicBoolean(false);
        final Waiter waiter = new Waiter();
        final AtomicBoolean allSucRef = allSuc;
        // Applies the fetched snapshot; it runs only after allSuc has been set, either from the
        // last response or on the waiting thread.
        Runnable done = () -> {
            if (!allSuc.get()) {
                if (callback != null)
                    callback.onStatus(ProcCodes.NOT_SUPPORTED, "Part update failed.");
                return;
            }

            GlobalNetwork net = CoreData.getInstance().networkManager.getNetwork(networkId);
            // Moves the next full sync to now before the data is applied; a completed full sync
            // later overwrites this with a date days ahead.
            if (parts == -1 && net != null) {
                net.setNextFullSync(System.currentTimeMillis());
            }

            // Base info is always applied first: local-only fields are kept through
            // mergeLocalState, and restoreNetwork returns the network object that every later
            // section writes to.
            try {
                String strRsp = reqsRef[0].getResponseKey();
                JSONObject body = new JSONObject(strRsp);
                JSONObject networkInfo = body.getJSONObject("networkConfig");
                NetworkConfig.DeviceRecord config = NetworkBaseInfoRequest.parseNetworkInfo(networkInfo);
                mergeLocalState(config);
                net = CoreData.getInstance().networkManager.restoreNetwork(config);
                if (net == null) {
                    if (callback != null)
                        callback.onStatus(ProcCodes.NOT_SUPPORTED, "BaseInfo restore failed.");
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null)
                    callback.onStatus(ProcCodes.NOT_SUPPORTED, "BaseInfo restore&parse failed.");
                // If base info cannot be parsed, the failure is reported but work goes on with the
                // network already loaded, if there is one.
                if (net == null) return;
            }
            final GlobalNetwork current = net;

            /* 同步网络配置. */
            Set<UniId> entityIds = new HashSet<>();
            if ((parts & 2) != 0) {
                JSONArray keyInfo = null, devices = null, nodes = null, groupConfigs = null, timers = null,
                        tags = null, scenes = null, onlineTimers = null, onlineTriggers = null;
                try {
                    String strRsp = reqsRef[1].getResponseKey();
                    // An empty body is treated as an empty object, so all arrays stay null and
                    // parse as empty lists.
                    if (strRsp == null || strRsp.length() <= 0) strRsp = "{}";
                    JSONObject jNetwork = new JSONObject(strRsp).optJSONObject("networkConfig");
                    if (jNetwork != null) {
                        keyInfo = jNetwork.optJSONArray("keyInfo");
                        // Key types arrive as names and are swapped for numeric ids in place
                        // before mapping; a key without keyType throws, which leaves devices and
                        // every later array null for this pass.
                        if (keyInfo != null) {
                            for (int j = 0; j < keyInfo.length(); j++) {
                                JSONObject k = keyInfo.optJSONObject(j);
                                if (null != k) {
                                    k.put("keyType", NetworkConfig.DeviceSnapshot.parseKeyType(k.getString("keyType")));
                                }
                            }
                        }
                        devices = jNetwork.optJSONArray("devices");
                        nodes = jNetwork.optJSONArray("groups");
                        groupConfigs = jNetwork.optJSONArray("groupConfigs");
                        timers = jNetwork.optJSONArray("timers");
                        tags = jNetwork.optJSONArray("tags");
                        scenes = jNetwork.optJSONArray("scenes");
                        onlineTimers = jNetwork.optJSONArray("onlineTimers");
                        onlineTriggers = jNetwork.optJSONArray("onlineTriggers");
                    }
                } catch (JSONException e) {
                    // 解析失败的部分按空列表处理
                }

                UniId entityId = net.getLocalId();
                List<NetworkConfig.DeviceSnapshot> keys = parseList(keyInfo,
                        new NetworkConfig.DeviceSnapshot(entityId), NetworkSyncManager::applyKeyRecord, "keyStore");
                for (NetworkConfig.DeviceSnapshot key : keys) {
                    net.saveKey(key);
                }

                entityId = net.getLocalId();
                List<NetworkConfig.DeviceBaseConfig> deviceRecords = parseList(devices,
                        new NetworkConfig.DeviceBaseConfig(entityId),
                        (item, record, parent) -> applyDeviceConfig(current, item, record, parent), "devices");
                for (NetworkConfig.DeviceBaseConfig d : deviceRecords) {
                    // Server device ids are collected before saving so that local nodes missing
                    // from the server can be removed next.
                    entityIds.add(d.devId);
                }
                net.saveRecords(deviceRecords);
                // 清理废弃的设备信息
                entityIds.add(net.getLocalDeviceId());
                for (UniId id : net.getAllNodeIds()) {
                    if (!entityIds.contains(id)) net.removeConfig(id, false);
                }
                // Runs after the cleanup so the local node is set up again whether or not it was
                // in the server list.
                net.initLocalNode(); // 初始化本地节点

                entityId = net.getLocalId();
                List<NetworkConfig.ContentTrans> groupRecords = parseList(nodes,
                        new NetworkConfig.ContentTrans(entityId), NetworkSyncManager::applyGroup, "groups");
                // Local groups missing from the server's list are removed after the new group
                // records are saved.
                entityIds.clear();
                for (NetworkConfig.ContentTrans n : groupRecords) {
                    entityIds.add(n.groupId);
                }
                net.saveRecords(groupRecords);

                // 清理废弃的组信息
                for (UniId id : net.getAllContentIds()) {
                    if (!entityIds.contains(id)) net.computeShortIdOk(id, false);
                }
                net.initDefaultItems();

                // Set by applyGroupConfig during parsing; it must be read only after the parseList
                // call has returned.
                AtomicBoolean innerFlag = new AtomicBoolean(false);
                entityId = net.getLocalId();
                List<NetworkConfig.DeviceGroupConf> confRecords = parseList(groupConfigs,
                        new NetworkConfig.DeviceGroupConf(entityId),
                        (item, record, parent) -> applyGroupConfig(innerFlag, item, record, parent), "groupConfigs");
                // Entries and tables are cleared before saving, so group configs and color tables
                // are replaced outright, not merged.
                net.clearEntries();
                net.saveRecords(confRecords);
                // Picks the color layout: "items" holds objects and "groups" holds bare short ids,
                // as handled in parseListWithKey.
                String col1Key = innerFlag.get() ? "items" : "groups";
                entityId = net.getLocalId();
                List<NetworkConfig.ColorRecord> tables = parseListWithKey(groupConfigs, col1Key,
                        new NetworkConfig.ColorRecord(entityId), NetworkSyncManager::applyGroupItem, "groupItems");
                net.clearTables();
                net.saveRecords(tables);

                entityId = net.getLocalId();
                // Timers are saved twice: one DeviceItem per device, then each device's "timers"
                // array flattened into TagKey records that carry the parent's deviceId.
                List<NetworkConfig.DeviceItem> timerRecords = parseList(timers,
                        new NetworkConfig.DeviceItem(entityId), NetworkSyncManager::applyTimer, "timers");
                net.releaseEntries();
                net.saveRecords(timerRecords);
                timerRecords.clear();
                entityId = net.getLocalId();
                net.saveRecords(parseListWithKey(timers, "timers", new NetworkConfig.TagKey(entityId),
                        NetworkSyncManager::applyTimerItem, "timerItems"));

                entityId = net.getLocalId();
                // Tags follow the same pattern: save, remove local tags the server no longer
                // lists, then flatten each tag's "items" with the parent's tagId.
                List<NetworkConfig.NetworkAddressConfig> tagRecords = parseList(tags,
                        new NetworkConfig.NetworkAddressConfig(entityId), NetworkSyncManager::applyTag, "tags");
                entityIds.clear();
                for (NetworkConfig.NetworkAddressConfig t : tagRecords) {
                    entityIds.add(t.tagID);
                }
                net.saveRecords(tagRecords);

                // 清理废弃的标签信息
                for (UniId id : net.getProfileIds()) {
                    if (!entityIds.contains(id)) net.removeTag(id, false);
                }
                entityId = net.getLocalId();
                net.saveRecords(parseListWithKey(tags, "items",
                        new NetworkConfig.NetworkTripleConfig(entityId), NetworkSyncManager::applyTagItem, "tagItem"));

                // Scenes: save, remove local scenes the server no longer lists, then flatten scene
                // items with the parent's sceneId.
                List<NetworkConfig.NetworkStatusConfig> sceneRecords = parseList(scenes,
                        new NetworkConfig.NetworkStatusConfig(net.getLocalId()), NetworkSyncManager::applyScene, "scenes");
                entityIds.clear();
                for (NetworkConfig.NetworkStatusConfig v : sceneRecords) {
                    entityIds.add(v.sceneID);
                }
                net.saveRecords(sceneRecords);

                // 清理废弃的场景信息
                for (UniId id : net.getRecordIds()) {
                    if (!entityIds.contains(id)) net.removeTag(id, false);
                }

                entityId = net.getLocalId();
                net.saveRecords(parseListWithKey(scenes, "items", new NetworkConfig.NetworkLinkConfig(entityId),
                        NetworkSyncManager::applySceneItem, "sceneItem"));

                // Online timers and triggers keep the mapper's output unchanged; their model is
                // built with the networkId argument rather than net's local id.
                net.saveRecords(parseList(onlineTimers,
                        new NetworkConfig.CreateRunItem(networkId), RunItemMerger.INSTANCE, "onlineTimer"));
                net.saveRecords(parseList(onlineTriggers,
                        new NetworkConfig.CreateItem(networkId), CreateItemApplier.INSTANCE, "onlineTrigger"));
            }

            // Member records come from "groupMembers"; their permissions are collected into
            // permissionList while they are parsed.
            if ((parts & 4) != 0) {
                // 同步网络用户
                JSONArray memberlst = null;
                try {
                    String strRsp = reqsRef[2].getResponseKey() != null ? reqsRef[2].getResponseKey() : "{}";
                    JSONObject body = new JSONObject(strRsp);
                    memberlst = body.optJSONArray("groupMembers");
                } catch (JSONException e) {
                    // 解析失败时按空列表处理
                }
                // Filled as a side effect of applyMember, so it is complete only after the
                // parseList call below returns.
                List<NetworkConfig.DeviceRootConfig.UserPermission> permissionList = new ArrayList<>();
                UniId entityId = net.getLocalId();
                List<NetworkConfig.DeviceRootConfig.UserRole> members = parseList(memberlst,
                        new NetworkConfig.DeviceRootConfig.UserRole(entityId),
                        (item, record, parent) -> applyMember(current, permissionList, item, record, parent), "users");
                entityIds.clear();
                for (NetworkConfig.DeviceRootConfig.UserRole member : members) {
                    entityIds.add(member.userId);
                }
                net.saveRecords(members);

                // 清理废弃的成员信息
                if ((parts & 4) != 0) {
                    // Local roles not on the server are removed; members still listed go through
                    // removeGroupMember before the fresh permissions are saved.
                    for (NetworkConfig.DeviceRootConfig.UserRole member : net.getAllRoles()) {
                        if (!entityIds.contains(member.userId)) {
                            net.removeMember(member.userId);
                        } else {
                            net.removeGroupMember(member.userId);
                        }
                    }
                }

                net.saveRecords(permissionList);
                permissionList.clear();
            }

            if ((parts & 8) != 0) {
                // 同步局域网配置
                JSONArray lanArray = null;
                try {
                    String strRsp = reqsRef[3].getResponseKey() != null ? reqsRef[3].getResponseKey() : "{}";
                    JSONObject body = new JSONObject(strRsp);
                    JSONObject network = body.optJSONObject("networkConfig");
                    // getJSONArray throws when "lans" is missing, which sets lanArray to null, so
                    // no LAN or route is saved.
                    if (network != null) lanArray = network.getJSONArray("lans");
                } catch (JSONException e) {
                    lanArray = null;
                }
                List<NetworkConfig.DeviceEntry> lans = parseList(lanArray,
                        new NetworkConfig.DeviceEntry(net.getLocalId()), NetworkSyncManager::applyLan, "lans");
                entityIds.clear();
                for (NetworkConfig.DeviceEntry l : lans) {
                    entityIds.add(l.lanId);
                }
                net.saveRecords(lans);

                // 清理废弃的局域网配置信息
                if ((parts & 8) != 0) {
                    // A LAN the server no longer lists is removed only when it has no open comm
                    // channel; every other LAN has its state updated with false, false.
                    for (NetworkConfig.DeviceEntry l : net.getAllLanConfigs()) {
                        if (!entityIds.contains(l.lanId) && net.getCommChannel(l.lanId) == null) {
                            net.removeLan(l, false);
                        } else net.updateState(l.lanId, false, false);
                    }
                }

                // 同步路由配置
                UniId entityId = net.getLocalId();
                // Each LAN's "hosts" are flattened into route records that carry the parent lanId.
                List<NetworkConfig.DeviceEventList> routeItems = parseListWithKey(lanArray, "hosts",
                        new NetworkConfig.DeviceEventList(entityId), NetworkSyncManager::applyRoute, "routes");
                UniId gwId = net.getLocalDeviceId();
                // Routes whose host is the local node are dropped; j-- makes up for the shift
                // after a removal, so two such routes in a row are both found.
                for (int j = 0; j < routeItems.size(); j++) {
                    // 移除指向本地节点自身的路由
                    NetworkConfig.DeviceEventList item = routeItems.get(j);
                    if (gwId != null && gwId.equals(item.hostId)) {
                        routeItems.remove(j--);
                    }
                }
                net.saveRecords(routeItems);
            }

            if ((parts & 16) != 0) {
                // 同步网络状态
                JSONArray runStatus = null;
                try {
                    String strRsp = reqsRef[4].getResponseKey() != null ? reqsRef[4].getResponseKey() : "{}";
                    JSONObject body = new JSONObject(strRsp);
                    JSONObject network = body.optJSONObject("networkConfig");
                    if (null != network) runStatus = network.getJSONArray("runStatus");
                } catch (JSONException e) {
                    // 解析失败时按空列表处理
                }
                UniId entityId = net.getLocalId();
                net.saveRecords(parseList(runStatus,
                        new NetworkConfig.NetworkSessionConfig(entityId), NetworkSyncManager::applyRunStatus, "runStatus"));
            }

            // After a snapshot has been applied, pulled records for this network are thrown away
            // so that older events are not replayed over the new data.
            downloadDoneQueue.unlinkByLeft(net.getLocalId());
            downloadQueue.unlinkByLeft(net.getLocalId());

            // Full sync only: the next full sync is 7 to 14 days away (random*7+7 days at
            // 86,400,000 ms a day; 0.5 gives 10.5 days), and the next incremental sync is one day
            // away.
            if (parts == -1) {
                // 更新网络同步时间
                double fullSyncDelay = (Math.random() * 7.0 + 7.0) * 8.64E07;
                net.saveLastFullSync(systemTime);
                net.updateLastIncSync(systemTime);
                net.setNextFullSync((long) (systemTime + fullSyncDelay));
                net.setNextIncSync(86400000L + systemTime);
            }

            // Config or LAN changes call hasLanConnection and then, after 1.3 s, start a device
            // detection 2 s later.
            if ((parts & 2) != 0 || (parts & 8) != 0) {
                net.hasLanConnection();
                TaskPool.getSerialPool().postDelayed(
                        () -> CoreData.getInstance().comms.startDetectDelayed(2000L), 1300L);
            }

            if (callback != null) callback.onStatus(ProcCodes.SUCC, "Done");
        };

        int i = 0;
        for (NetSyncTrans trans : reqs) {
            // Bit i of parts decides whether reqs[i] is used: with parts 5, base info and users
            // are requested, and config, routes and status were counted as done above.
            int mask = 1 << i++;
            if ((parts & mask) != 0) {
                trans.push(new CompletionListener(reqsRef, responded, succeeded, allSucRef, wait, waiter, done, trans));
            }
        }

        if (wait) {
            // Five requests give (5*5+15) = 40 s; done runs afterwards only if every request
            // succeeded within that time.
            waiter.start(((reqs.length * 5) + 15) * 1000);
            if (allSucRef.get()) {
                done.run();
            }
        }
    }

    private void mergeLocalState(NetworkConfig.DeviceRecord config) {
        // 避免被服务器上的初始配置数据覆盖
        NetworkConfig.DeviceRecord oldConfig = CoreData.getInstance().networkManager.getNetworkConfigStore().getCached(config.ownerId, config.networkId);
        // When a stored config with the same owner and network exists, its five local-only fields
        // replace the server's values; otherwise the server's values are kept.
        if (oldConfig != null) {
            config.usingGroup = oldConfig.usingGroup;
            config.lastIncSyncUtc = oldConfig.lastIncSyncUtc;
            config.nextIncSyncUtc = oldConfig.nextIncSyncUtc;
            config.lastFullSyncUtc = oldConfig.lastFullSyncUtc;
            config.nextFullSyncUtc = oldConfig.nextFullSyncUtc;
        }
    }

    // 依次同步网络中的各项配置
    void syncInOrder(GlobalNetwork network, StatusCallback callback) {
        // Every element of getAllConfigs is cast to NetSyncTrans, so the collection must hold only
        // those.
        final Iterator<?> iterator = network.getAllConfigs().iterator();

        // Each request is sent only after the previous one succeeded; the first failure reports
        // its codes and ends the chain, so the remaining configs are never sent.
        Runnable next = new Runnable() {
            @Override
            public void run() {
                if (iterator.hasNext()) {
                    final NetSyncTrans trans = (NetSyncTrans) iterator.next();
                    CoreData.getInstance().httpPool.send(trans.buildRequest(), (request, response, error) -> {
                        if (error == 0 && response.code == CommonCodes.ok) {
                            trans.setResponse(response);
                            // Here this is the anonymous Runnable, posted again to send the next
                            // config.
                            TaskPool.getSerialPool().post(this);
                            return;
                        }

                        if (callback != null)
                            callback.onStatus(ProcCodes.NOT_SUPPORTED,
                                    "{ apiCode: " + error + ", rspCode: " + ((response != null) ? response.code : error) +
                                            ", reason: " + ((response != null) ? response.reason : "") + " }");
                    });
                } else {
                    // Once all configs are sent, the network list is reloaded with force after 300
                    // ms and success is reported.
                    TaskPool.getSerialPool().postDelayed(() -> reloadNetworks(true), 300L);
                    if (callback != null) callback.onStatus(ProcCodes.SUCC, "Done");
                }
            }
        };
        TaskPool.getSerialPool().post(next);
    }

    void syncNetworkPartsNow(final UniId networkId, String name, boolean wait) {
        // syncNetworkParts pushes again before fetching, so with wait set the queue gets two
        // upload runs in a row.
        pushTransactions(networkId, getUserId(), wait);// 立即尝试上传之前未同步网络事件数据
        syncNetworkParts(networkId, name, wait, -1);// 同步网络配置
    }

    private boolean isSyncablePath(String path) {
        // A null path counts as syncable; otherwise only device, group, scene and tag resources
        // can replace older records.
        return path == null || path.startsWith("devices") ||
                path.startsWith("groups") ||
                path.startsWith("scenes") ||
                path.startsWith("tags");
    }

    /**
     * 拉取网络事件.
     */
    private void pullTransactions(GlobalNetwork net, boolean force, boolean wait) {
        final UniId netId = net.getLocalId();
        UniId userId = getUserId();
        // Needs a current user with a non-zero id; without force it also needs that user to be a
        // member of the network.
        if (userId == null || !userId.isNonZero()) return;
        if (!force && !net.hasMember(userId))// 强制或者该网络用户中包含当前用户
            return;

        // The request covers the period from the network's current time up to now.
        final long minTime = net.getCurrentTime();
        final long curTime = System.currentTimeMillis();
        TransactionsRequest trans = new TransactionsRequest(net, minTime, curTime);
        trans.push((error, message, request, response) -> {
            if (error == 0 && response.code == CommonCodes.ok) {
                // If the user changed while the request ran, the reply is thrown away and every
                // network is pulled again.
                if (!userId.equals(getUserId())) {// 不是同一个用户，重新同步
                    TaskPool.getSerialPool().post(() -> syncAllNetworks(wait));
                    return;
                }

                List<NetworkConfig.MethodItem> downTrans = trans.transactions;
                if (downTrans.size() != 0) {
                    // New records are stored before processing, so any that are not processed stay
                    // queued for the next pull.
                    downloadQueue.addAll(downTrans);
                }

                // The incremental mark moves to the time taken before the request, so records
                // written during the request fall into the next window.
                net.updateLastIncSync(curTime);

                // Covers everything queued for this network, including records left over from
                // earlier pulls, oldest first.
                List<NetworkConfig.MethodItem> raw = downloadQueue.findByLeft(netId);
                if (raw.size() == 0) return;
                Collections.sort(raw, (first, second) -> Long.compare(first.occurUtc, second.occurUtc));

                List<NetworkConfig.MethodItem> updateMethods = new ArrayList<>();
                // PUT and DELETE on syncable paths replace all older records for the same URI.
                for (NetworkConfig.MethodItem item : raw) {
                    if (isSyncablePath(item.uri) && ("DELETE".equals(item.method) || "PUT".equals(item.method))) {
                        // 删除或覆盖操作会使更早的同目标事件失效
                        updateMethods.add(item);
                    }
                }
                List<NetworkConfig.MethodItem> duplicated = new ArrayList<>();
                // For example, a MODIFY of devices/A at t=3 is dropped when a PUT of devices/A
                // exists at t=5; any record with a null uri that is older than a replacing record
                // is dropped too. Dropped records are also unlinked from downloadQueue.
                for (NetworkConfig.MethodItem deleteMethod : updateMethods) {
                    for (int j = 0; j < raw.size(); j++) {
                        NetworkConfig.MethodItem m = raw.get(j);
                        if (m.occurUtc < deleteMethod.occurUtc && (m.uri == null
                                || (m.uri.equals(deleteMethod.uri)
                                && (m.networkId == null || m.networkId.equals(deleteMethod.networkId))))) {
                            duplicated.add(m);
                        }
                    }
                }
                raw.removeAll(duplicated);
                for (NetworkConfig.MethodItem m : duplicated) {
                    downloadQueue.unlink(m.networkId, m.methodSignature());
                }

                for (NetworkConfig.MethodItem item : raw) {
                    if (!item.networkId.equals(netId)) continue;

                    // The done lookup uses network and signature, narrowed by uri and ver.
                    EntityMapper.ColumnBuilder columns = new EntityMapper.ColumnBuilder();
                    columns.put("uri", (Object) item.uri);
                    columns.put("ver", Long.valueOf(item.ver));
                    List<NetworkConfig.MethodItem> done = downloadDoneQueue.findByPair(item.networkId,
                            item.methodSignature(), columns);

                    // A record is applied when it was never seen before and is not older than the
                    // network's sync time, or is at least as new as the last applied record, or is
                    // a DELETE. A record at t=10 whose stored done record has t=12 is skipped.
                    if (done.size() == 0 && item.occurUtc >= net.getSyncTime() ||
                            (done.size() > 0 && done.get(0).occurUtc <= item.occurUtc) || item.method.equals("DELETE")) {
                        // 尝试执行
                        net.applyUpdate(buildTransaction(net, item));
                    }

                    // 记录
                    downloadDoneQueue.link(item.networkId, item.methodSignature(), item);
                    // 清理下载队列
                    downloadQueue.unlink(item.networkId, item.methodSignature());
                }
                // A batch of more than 16 records also calls hasLanConnection.
                if (raw.size() > 16) net.hasLanConnection();
            }
        });
    }

    private void pushTransaction(NetworkRequest t) {
        NetworkConfig.NetworkMethodCache queue = uploadQueue;

        // Queues only when there is a non-zero user and the upload cache exists; otherwise the
        // event is silently dropped.
        if (currentUserId != null && currentUserId.isNonZero() && null != queue) {
            NetworkConfig.MethodItem item = toRecord(t);
            if (item != null) {
                // Keyed by network and method signature, the same keys pushTransactions later uses
                // to move the record to the done cache.
                queue.link(item.networkId, item.methodSignature(), item);
                syncBackoff.trigger(); // 立即触发同步
            }

            boolean criticalOp = false; // 是否是重要操作
            if (t instanceof DeviceUpdateRequest || t instanceof DeleteDeviceRequest ||
                    t instanceof ModifyDeviceRequest || t instanceof SetGroupInfoRequest ||
                    t instanceof DeleteGroupRequest || t instanceof ModifyGroupRequest) {
                criticalOp = true;
            }
            if (criticalOp) retryBackoff.trigger(); // 立即触发同步
        }
    }

    /**
     * 处理本地产生的网络事务: 可直接提交时先提交, 失败或无法提交时进入上传队列.
     *
     * @param t 事务
     */
    public void processTransaction(NetworkRequest t) {
        // Events on networks owned by UniId.STAMP_ID never leave the device.
        if (UniId.STAMP_ID.equals(t.network.getOwnerId())) {
            return;
        }

        // Run-status requests are dropped entirely unless SysConfig.flagN is set.
        if (!SysConfig.flagN && (t instanceof NetworkRequest.RunStatusRequests.UpdateRunStatusRequest
                || t instanceof NetworkRequest.RunStatusRequests.DeleteRunStatusRequest
                || t instanceof NetworkRequest.RunStatusRequests.ModifyRunStatusRequest)) {
            return;
        }

        if (isLocalUser("Local user do not process trans.")) {
            return;
        }

        // Nested request classes have canonical names that start with their outer class's name, so
        // containment finds every route and device request; these are always queued, never sent at
        // once.
        String tClass = t.getClass().getCanonicalName();
        if (tClass == null) tClass = "";
        String rClass = NetworkRequest.RouteRequests.class.getCanonicalName();
        String dClass = NetworkRequest.RunStatusRequests.class.getCanonicalName();
        // A null canonical name is replaced by "null" so that contains cannot throw.
        boolean found = tClass.contains(rClass == null ? "null" : rClass) ||
                tClass.contains(dClass == null ? "null" : dClass);
        if (found || !LocaleHelper.isNetworkAvailable()) {
            pushTransaction(t);
        } else {
            // Other events are sent at once when the network is reachable and queued again when
            // the code that submitTransaction reports is not ok.
            submitTransaction(t, (t1, code, reason) -> {
                if (CommonCodes.ok != code) {
                    // 网络出错，稍后再试
                    pushTransaction(t);
                }
            });
        }
    }

    /**
     * 立即向服务器提交单个事务.
     *
     * @param t 事务
     */
    public void submitTransaction(NetworkRequest t, ErrorListener<TransRecord> listener) {
        GlobalNetwork k;
        // Without a network the listener gets networkNotSelected and nothing is sent.
        if ((k = t.network) == null) {
            if (listener != null)
                listener.onError(t, CommunicationCodes.networkNotSelected, "network in tran is null!");

            return;
        }

        TransactionBatchRequest batch = new TransactionBatchRequest(k);
        batch.addRequest(t);
        ApiRequest request = batch.buildRequest();
        // The listener is called on every completion with the transport error as code and "Done.";
        // the response body is not read and no cache is touched.
        CoreData.getInstance().httpPool.send(request, (request1, rsp, err) -> {
            if (listener != null) listener.onError(t, err, "Done.");
        });
    }

    /**
     * 立即向服务器批量提交事务.
     *
     * @param events 事务列表
     */
    public void submitTransactions(List<NetworkRequest> events, StatusCallback listener) {
        // An empty or null list counts as done and is reported with the ok code.
        if (null == events || events.isEmpty()) {
            if (listener != null)
                listener.onStatus(CommonCodes.ok, "network in tran is null!");

            return;
        }

        GlobalNetwork k;
        // All events go into one batch for the first event's network, so callers must group events
        // by network.
        if ((k = events.get(0).network) == null) {
            if (listener != null)
                listener.onStatus(CommunicationCodes.networkNotSelected, "network in tran is null!");

            return;
        }

        TransactionBatchRequest batch = new TransactionBatchRequest(k);
        for (NetworkRequest e : events)
            batch.addRequest(e);

        ApiRequest request = batch.buildRequest();
        CoreData.getInstance().httpPool.send(request, (request1, rsp, err) -> {
            if (listener != null) listener.onStatus(err, "Done.");
        });
    }

    /** 处理服务器推送的同步消息 */
    public void handleSyncMessage(JSONObject message) {
        final String uri;
        final String method;
        // A message without uri or method is ignored.
        try {
            uri = message.getString("uri");
            method = message.getString("method");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The URI has a leading slash: "/sync/networks/<id>/config" splits into an empty string,
        // sync, networks, the id and config, so [2] is the collection and [3] the network id.
        final String[] urlparts = uri.split("/");

        final UniId sourceUId = "networks".equals(urlparts[2]) || "shares".equals(urlparts[2])
                ? new UniId(urlparts[3]) : null;
        final GlobalNetwork localNetwork = sourceUId != null
                ? CoreData.getInstance().networkManager.getNetwork(sourceUId) : null;

        // Share PUT: the network is fully synced, with the call waiting, and then selected. Share
        // DELETE: networks are reloaded and the local copy removed, and the session leaves the
        // network either way.
        if (uri.matches("/share/networks/" + UUID_REGEX + "/?")) {
            switch (method) {
                case "PUT":
                    syncNetworkParts(sourceUId, "share-network", true, -1);
                    GlobalNetwork network = CoreData.getInstance().networkManager.getNetwork(sourceUId);
                    if (network != null) {
                        CoreData.getInstance().networkManager.selectNetwork(network);
                    }
                    break;
                case "DELETE":
                    if (localNetwork != null) {
                        reloadUserNetworks(false, true, (code, reason, networks) ->
                                CoreData.getInstance().networkManager.removeNetworkOf(localNetwork));
                    }
                    if (sourceUId.equals(CoreData.getInstance().account.getCurrentNetworkId())) CoreData.getInstance().account.setCurrentNetworkId(null);
                    break;
                default:
                    break;
            }
            return;
        }

        // Every other message needs a network that is known locally.
        if (localNetwork == null) return;
        // partMatcher uses the same order as the bits of reqs: "/sync/networks/<id>/user" sets bit
        // 2, giving 4, which becomes 5 with base info; "all" gives -1, a full sync.
        if (uri.matches("/sync/networks/" + UUID_REGEX + "/(runStatus|config|baseConf|route|user|all)")) {
            if (!method.equals("POST")) return;

            // Setting the next incremental sync to now makes the network due for the next regular
            // pass as well.
            localNetwork.setNextIncSync(System.currentTimeMillis());

            String[] partMatcher = {"baseConf", "config", "user", "route", "runStatus"};
            int flag = 0;
            if (uri.indexOf("all") > 0) {
                flag = -1;
            } else {
                for (int i = 0; i < partMatcher.length; i++) {
                    if (uri.indexOf(partMatcher[i]) > 0)
                        flag |= 1 << i;
                }
            }
            syncNetworkParts(localNetwork.getLocalId(), localNetwork.getNetworkName(),
                    true, flag);
        } else if (uri.matches("/network/networks/" + UUID_REGEX + "/transations(/(runStatus|config|basicConf|route|user|all))?")) {
            // 通知刷新
            if (method.equals("POST")) {
                // POST: unless the token equals the current network id, local pending events are
                // pushed after 3 s; syncStale then runs after pullDelay, 30 s by default.
                JSONObject body = message.optJSONObject("body");
                if (body == null) return;
                int delay = body.optInt("pullDelay", 30000);
                String opVoucher = body.optString("token");// 避免操作发起者重复同步
                UniId loginNetworkId = CoreData.getInstance().account.getCurrentNetworkId();
                if (opVoucher == null || loginNetworkId == null || !opVoucher.equals(loginNetworkId.toString())) { // 其他客户端操作
                    TaskPool.getSerialPool().postDelayed(() -> pushTransactions(sourceUId, currentUserId, false), 3000L);
                }
                TaskPool.getSerialPool().postDelayed(this::syncStale, delay);
            } else if (method.equals("PUT")) {
                // PUT carries the records in the message itself; they are applied at once and
                // never pass through the download caches.
                List<NetworkConfig.MethodItem> transList = new ArrayList<>();
                JSONObject messageBody = message.optJSONObject("body");
                TransactionsRequest.parseTransactions(messageBody, transList, localNetwork);
                for (NetworkConfig.MethodItem onlineT : transList) {
                    localNetwork.applyUpdate(buildTransaction(localNetwork, onlineT));
                }
            }
        } else if (uri.matches("/network/networks/" + UUID_REGEX + "/information/" + UUID_REGEX + "/?")) {
            if (!method.equals("PUT")) return;
            // The payload is read from "message", not "body"; urlparts[5] is the sender's id.
            JSONObject reqBody = message.optJSONObject("message");
            if (reqBody == null) return;
            try {
                UniId fromId = new UniId(urlparts[5]);
                localNetwork.notifyListeners(
                        new NetworkConfig.NetworkNotification(sourceUId, fromId, reqBody));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (uri.matches("/share/networks/" + UUID_REGEX + "/requests/" + UUID_REGEX + "/?")) {
            if (!method.equals("PUT")) return;
            JSONObject body = message.optJSONObject("body");
            if (body == null) return;
            JSONObject jJoiner = body.optJSONObject("joiner");
            UserProfile joiner = UserProfile.fromJson(jJoiner);
            if (joiner == null) return;

            // The joiner's id comes from the URI, not from the profile JSON.
            joiner.uniId = new UniId(urlparts[5]);
            PermissionTable table = PermissionTable.fromJson(body.optJSONObject("permissions"));
            long createTime = body.optLong("createUtc", 0L);
            long validity = body.optLong("expiresInMs", 0L);
            // A request without both a creation time and a validity period is ignored.
            if (createTime == 0L || validity == 0L) return;

            CoreData.getInstance().networkManager.addJoinRequest(localNetwork, joiner, table, createTime, validity);
        } else if (uri.matches("/network/networks/" + UUID_REGEX + "/transactions?")) {
            JSONObject body = message.optJSONObject("body");
            if (body == null) return;
            String opVoucher = body.optString("token", "");// 避免操作发起者重复同步
            long delay = body.optLong("pullDelay", 30000L);
            // Only a token in UUID form that differs from the current network id reschedules the
            // pull at 3 s; the cancel keeps a single early pull pending.
            if (opVoucher.matches(UUID_REGEX) && !(new UniId(opVoucher)).equals(CoreData.getInstance().account.getCurrentNetworkId())) {
                TaskPool.getSerialPool().cancel(delayedSync);
                TaskPool.getSerialPool().postDelayed(delayedSync, 3000L);
            }
            // The pending-upload timer restarts and a further pull is posted after pullDelay,
            // 30000 ms by default, whatever the token is.
            syncBackoff.restart();
            TaskPool.getSerialPool().postDelayed(delayedSync, delay);
        }
    }

    public void reloadNetworks(boolean force) {
        // Not a forced merge; force only skips the throttle.
        reloadUserNetworks(false, force, null);
    }

    public void reloadNetworksWithCallback(boolean force, ResultCallback<List<NetworkConfig.DeviceRecord>> callback) {
        // force sets both flags: it clears local user networks and skips the throttle.
        reloadUserNetworks(force, force, callback);
    }

    /**
     * 查询远程端的网络信息.
     *
     * @param mergeForce 清除本地用户网络后全部重新同步
     * @param reloadAll  忽略时间间隔限制
     */
    public void reloadUserNetworks(boolean mergeForce,
                                   boolean reloadAll,
                                   ResultCallback<List<NetworkConfig.DeviceRecord>> callback) {
        // The local-only user gets success at once with the stored networks, and no request is
        // made.
        if (isLocalUser("Local user do not reload user network.")) {
            if (callback != null)
                callback.onResult(ProcCodes.SUCC, "Local user ignored.",
                        CoreData.getInstance().networkManager.getNetworkConfigStore().getValue());
            return;
        }
        // Without either flag, a call made before the throttle has elapsed returns NOT_EXIST and
        // makes no request.
        if (!throttle.isElapsed() && !mergeForce && !reloadAll) {
            if (callback != null) callback.onResult(ProcCodes.NOT_EXIST, "Not now!", null);
            return;
        }
        UserNetworksRequest reqLocal = new UserNetworksRequest();
        reqLocal.push((error, message, request, response) -> {
            if (error != 0 || response.code != CommonCodes.ok) {
                if (callback != null)
                    callback.onResult(ProcCodes.NOT_SUPPORTED, "Process api failed...", null);
                throttle.reset();
                return;
            }
            List<NetworkConfig.DeviceRecord> cloudNets = reqLocal.networks;
            GlobalNetworkManager netManager = CoreData.getInstance().networkManager;
            // The ids of this user's stored networks are taken before the reply is applied, so
            // networks the server did not return can be removed afterwards.
            Set<UniId> lookup = netManager.getNetworksForUser(getUserId()).keySet();
            // A forced merge drops every local network of the user and runs a blocking full sync
            // for each returned network.
            if (mergeForce) {
                netManager.clearUserNetworks(getUserId());
                for (int i = 0; i < cloudNets.size(); i++) {
                    NetworkConfig.DeviceRecord network = cloudNets.get(i);
                    mergeLocalState(network);
                    netManager.restoreNetwork(network);
                    syncNetworkPartsNow(network.networkId, network.name, true);
                }
            } else {
                for (int i = 0; i < cloudNets.size(); i++) {
                    NetworkConfig.DeviceRecord network = cloudNets.get(i);
                    mergeLocalState(network);
                    netManager.restoreNetwork(network);
                    UniId netUid = network.networkId;
                    GlobalNetwork netw = netManager.getNetwork(netUid);
                    // Without a forced merge, a network that has not expired gets an incremental
                    // sync, and any other gets a full one.
                    if (netw != null && !netw.isExpired()) {
                        syncNetwork(netw, true);
                    } else {
                        syncNetworkPartsNow(netUid, network.name, true);
                    }
                }
            }
            // What is left in lookup are local networks the server no longer lists, and these are
            // removed.
            for (NetworkConfig.DeviceRecord loadedNet : cloudNets) {
                lookup.remove(loadedNet.networkId);
            }
            for (UniId obsoleteNet : lookup) {
                netManager.removeNetworkOf(netManager.getNetwork(obsoleteNet));
            }
            if (callback != null)
                callback.onResult(ProcCodes.SUCC, "Success!", cloudNets);
        });
    }

    /** 上传并下载网络的同步记录 */
    public boolean syncNetworkIfNeeded(GlobalNetwork network, boolean force, boolean wait) {
        // The local-only user is treated as not ready and nothing is synced.
        if (UniId.STAMP_ID.equals(currentUserId)) {
            // 用户还未准备
            return false;
        }
        if (network == null) {
            return false;
        }
        try {
            UniId userId = getUserId();
            long systemTime = System.currentTimeMillis();
            // The incremental path runs only when the network's time is up or force is set, and
            // then moves the next incremental sync 6 h on (21,600,000 ms).
            if (!network.isExpired() && !isUserChanged(userId)) {
                // 增量更新
                if (network.isTimeUp() || force) {
                    syncNetwork(network, wait);
                    // 6小时更新一次
                    network.delayIncSync(21600000L);
                }
            } else {
                // 全量同步
                syncNetworkPartsNow(network.getLocalId(), network.getNetworkName(), wait); // 立即同步
                // After a full sync the next full sync falls 14 days (1,209,600,000 ms) plus up to
                // 6 random days ahead.
                network.saveLastFullSync(systemTime);
                network.updateLastIncSync(systemTime);
                // 两周左右更新一次
                network.delayFullSync((long) (Math.random() * 6.0 * 8.64E07) + 1209600000L);
            }
            return true;
        } catch (Throwable tr) {
            // Any exception from the sync calls is printed and reported as false.
            tr.printStackTrace();
            return false;
        }
    }

    public boolean isLocalUser(String tag) {
        // True only for UniId.STAMP_ID; the tag argument is not used by the check.
        if (UniId.STAMP_ID.equals(currentUserId)) {
            return true;
        }
        return false;
    }

    /** 同步所有本地用户网络 */
    boolean syncAll(boolean force, boolean clearStamp) {
        if (UniId.STAMP_ID.equals(currentUserId)) {
            // 用户还未准备
            return false;
        }

        // Returns false at once when another pass holds the lock for the whole 3 s wait, or when
        // no non-zero user is set.
        if (!tryLockFor("SyncAll")) return false;
        try {
            UniId userId = getUserId();
            // The first pass that gets the lock also reloads the network list.
            if (firstSync) {
                firstSync = false;
                sync();
            }
            for (GlobalNetwork network : CoreData.getInstance().networkManager.getLocalUserNetworks().values()) {
                // Checked before each network: a user switch during the pass stops it, and the
                // lock is still released in finally.
                if (isUserChanged(userId)) {
                    return false;
                }
                long systemTime = System.currentTimeMillis();
                // force makes every network do a full sync; clearStamp makes networks that have
                // not expired do an incremental sync even when their time is not up.
                if (!force && !network.isExpired()) {
                    // 增量更新
                    if (!network.isTimeUp() && !clearStamp) continue;
                    syncNetwork(network, true);
                    // 6小时更新一次
                    network.delayIncSync(21600000L);
                } else {
                    // 全量同步
                    syncNetworkPartsNow(network.getLocalId(), network.getNetworkName(), true); // 立即同步
                    network.saveLastFullSync(systemTime);
                    network.updateLastIncSync(systemTime);
                    // 两周左右更新一次
                    network.delayFullSync((long) (Math.random() * 6.0 * 8.64E07) + 1209600000L);
                }
            }
            return true;
        } finally {
            unlockSync("SyncAll");
        }
    }

    /**
     * 重新加载用户网络列表.
     */
    public void sync() {
        // Reload without force, so the throttle can turn it away.
        reloadNetworks(false);
    }

    /** 同步网络用户 */
    public void syncNetworkUsers(UniId id, String name, boolean wait) {
        // Parts 4 also sends base info, since bit 1 is always added.
        syncNetworkParts(id, name, wait, 4);
    }

    /** 用户切换时从数据库中获取事务信息 */
    public void switchUser(UniId userId) {
        // Reads as: no current user, so switch when the new id is non-null; otherwise switch when
        // the new id is non-null and different, or the caches do not exist yet. The caches are
        // named per user, and the network list is reloaded after the switch.
        if (getUserId() == null ? userId != null : userId != null && !getUserId().equals(userId) || null == uploadQueue) {
            currentUserId = userId;
            uploadQueue = new NetworkConfig.NetworkMethodCache(new NetworkConfig.MethodItem("network.sync.up", userId));
            uploadDoneQueue = new NetworkConfig.NetworkMethodCache(new NetworkConfig.MethodItem("network.sync.up.done", userId));
            downloadQueue = new NetworkConfig.NetworkMethodCache(new NetworkConfig.MethodItem("network.sync.down", userId));
            downloadDoneQueue = new NetworkConfig.NetworkMethodCache(new NetworkConfig.MethodItem("network.sync.down.done", userId));
            sync();
        }
    }

    /**
     * 同步网络.
     *
     * @param wait 是否等待同步完成
     */
    private void syncNetwork(GlobalNetwork network, boolean wait) {
        // Pushes first so the server has local edits, then pulls with force so membership is not
        // checked, then refreshes users and base info; wait applies to the push and the parts
        // sync.
        pushTransactions(network.getLocalId(), getUserId(), wait); // 上传未同步的网络事件
        pullTransactions(network, true, wait); // 拉取网络事件
        syncNetworkParts(network.getLocalId(), network.getNetworkName(), wait, 4);// 同步网络用户
    }

    /**
     * 判断是否有未上传的操作.
     *
     * @return true还有尚未上传的操作
     */
    public boolean hasPendingWork() {
        // Needs switchUser to have run; besides the upload queue, events held on the current
        // network also count.
        if (uploadQueue.size() > 0) return true;
        GlobalNetwork network = CoreData.getInstance().networkManager.getCurrentNetwork();
        return network != null && network.events.size() > 0;
    }

    /**
     * 上传之前由于无法连接服务器尚未上传的事务.
     */
    public synchronized boolean syncPending(boolean wait) {
        // Both synchronized and guarded by the flag; returns true when nothing is queued, and
        // otherwise reports whether the queue is empty after pushing, which reflects the uploads
        // only when wait is true.
        if (reloading) return false;
        try {
            reloading = true;
            UniId userId = getUserId();
            if (userId == null || !userId.isNonZero()) return false;
            if (uploadQueue.getValue().size() == 0) return true;
            for (GlobalNetwork network : CoreData.getInstance().networkManager.getLocalUserNetworks().values()) {
                pushTransactions(network.getLocalId(), userId, wait);
            }
            uploadQueue.size();
            return uploadQueue.size() <= 0;
        } finally {
            reloading = false;
        }
    }

    /**
     * 同步已到期的网络.
     */
    public boolean syncIfDue() {
        // A due-only pass: networks that are neither expired nor due are skipped.
        return syncAll(false, false);
    }

    /**
     * 同步所有网络的增量数据.
     */
    public boolean syncStale() {
        // Incremental sync for every network that has not expired, due or not.
        return syncAll(false, true);
    }

    public UniId getUserId() {
        return currentUserId;
    }

    /**
     * Marker declares no methods, and this implementation adds none.
     */
    public static class EmptyMarker implements Marker {
    }

    public interface Marker {
    }
}
