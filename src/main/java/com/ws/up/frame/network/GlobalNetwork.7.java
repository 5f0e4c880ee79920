/*
 * Keeps one network's configuration in memory and in database collections, and serves lookups,
 * counts, cascading deletes and full-sync packet building on top of it. All reads go through the
 * shared `config` record, whose tables cover devices, groups, scenes, tags, LAN configs, routes
 * and link tables, and whose maps translate between short ids and UniIds. Timed caches sit in
 * front of some lookups and are rebuilt from `config` by their loader lambdas; `clearCaches`
 * empties them together with the address and last-seen maps. Deletions remove rows from every
 * related table first, then drop the in-memory caches, then optionally publish a delete request
 * and tell the device listener. Several methods hand work to the serial task pool, so listener
 * callbacks and local-node setup run later and in submission order.
 */
package com.ws.up.frame.network;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.CommLan;
import com.ws.up.base.comm.MeshLan;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.device.LinkStatus;
import com.ws.up.frame.dispatch.MessageProcessor;
import com.ws.up.frame.session.DeviceGroup;
import com.ws.up.frame.scene.SceneController;
import com.ws.up.frame.solution.UserConfigs;
import com.ws.utils.DeviceInfo;
import com.ws.utils.ISaveRestore;
import com.ws.utils.OrmManager;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GlobalNetwork extends NetworkEventDispatcher implements ISaveRestore {

    /**
     * Router built with a reference back to this network; `clearCaches` resets it together with
     * the other in-memory state.
     */
    public final NetworkRouter syncer = new NetworkRouter(this);

    /** 由SQLite3持久化的，持有在内存中 */
    NetworkConfig.DeviceRecord config = null;

    private Util.ElapsedTimer refreshTimer = new Util.ElapsedTimer(600000L);

    boolean initialized = false;

    /**
     * Loader for the "GLK1" snapshot: it reads the stored row, creates a snapshot with value 0
     * when none exists, and always overwrites its networkId with the current one, so a stored row
     * from another id is returned relabelled.
     */
    private Util.CachedValue<NetworkConfig.DeviceSnapshot> glkConfigCache = new Util.CachedValue<>(null, 60000L, old -> {
        NetworkConfig.DeviceSnapshot snap = config.snapshots.findByKey("GLK1");
        if (snap == null) snap = new NetworkConfig.DeviceSnapshot(getNetworkId(), "GLK1", 0);
        snap.networkId = getNetworkId();
        return snap;
    });

    /**
     * Per-key snapshot loader; unlike the GLK1 loader it returns a stored snapshot unchanged and
     * only builds a new zero-valued one, tagged with this network id, when the key has no row.
     */
    private Util.CacheMap<String, NetworkConfig.DeviceSnapshot> configCache = new Util.CacheMap<>(60000L, (key, old, now) -> {
        NetworkConfig.DeviceSnapshot snap = config.snapshots.findByKey(key);
        return snap == null ? new NetworkConfig.DeviceSnapshot(getNetworkId(), key, 0) : snap;
    });

    private final Object lock = new Object();

    /** 场景控制器 */
    private Util.CacheMap<UniId, SceneController> sceneCache = new Util.CacheMap<>(30000L, (id, old, now) -> {
        NetworkConfig.NetworkStatusConfig status = getStatusConfig(id);
        if (status == null) return null;
        return new SceneController(GlobalNetwork.this, status);
    });

    /**
     * Short ids already handed out; emptied by `clearCaches`, so after a reset it starts from
     * nothing until refilled.
     */
    public Set<Integer> usedShortIds = new HashSet<>();

    /**
     * Reverse map from a transport address to the device's UniId; emptied by `clearCaches` along
     * with the other caches.
     */
    protected Map<CommAddr, UniId> addrToId = new HashMap<>();

    /**
     * Last-seen time per device; `removeStatus` removes an entry under the instance lock and then
     * purges stale entries.
     */
    private HashMap<UniId, Long> lastSeen = new HashMap<>();

    /** 设备信号缓存 */
    private Util.CacheMap<UniId, Double> distanceCache = new Util.CacheMap<>(
            120000L, 2048, DoubleValueUpdater.INSTANCE);

    /**
     * Status store returned as-is by `getSchedule`, so callers share this one instance rather than
     * a copy.
     */
    private final NetworkStatus laneStore = new NetworkStatus();

    private Util.PeriodicTask fastTask;

    private Util.ElapsedTimer cooldown;

    public final GlobalNetwork.Notifier notifier;


    /**
     * Pairs a stored LAN config with its live CommLan and caches the LAN's state code, which is
     * also written back into the config's lanState.
     */
    public static class SimpleLan {
        public NetworkConfig.DeviceEntry baseConf;
        public CommLan realLan;
        public int state;

        SimpleLan(NetworkConfig.DeviceEntry c, CommLan lan) {
            // A null config is refused at once, because every predicate below reads
            // baseConf.lanType.
            if (c == null) throw new IllegalArgumentException("SimpleLanConf must be inited with a non-null LanConfig!");
            this.baseConf = c;
            this.realLan = lan;
            this.state = 0;
            if (lan != null) this.state = lan.getState().getCode();
            state = lan.getState().getCode();
            baseConf.lanState = lan.getState().getCode();
        }

        /**
         * Connected only when the cached state code equals 3; any other code, including the
         * initial 0, counts as not connected.
         */
        boolean isConnected() {
            return this.state == 3;
        }

        /**
         * Active covers lanType 2, 3, 4 and 5, a wider set than isEnabled, which accepts only 2
         * and 3; every enabled LAN is therefore also active.
         */
        boolean isActive() {
            int lanType = baseConf.lanType;
            return lanType == 2 || lanType == 3 || lanType == 5 || lanType == 4;
        }

        boolean isEnabled() {
            int lanType = baseConf.lanType;
            return lanType == 2 || lanType == 3;
        }

        @Override
        public String toString() {
            return "{" + "baseConf: " + baseConf + ", realLan: " + realLan + ", state: " + state + '}';
        }
    }


    /**
     * Counts rule rows of type "security" for this network; with disable=true it also requires
     * disable=false, so only non-disabled ones are counted, otherwise disabled rows count too.
     */
    public int countSecurityConfigs(boolean disable) {
        OrmManager.EntityMapper.ColumnBuilder amd = new OrmManager.EntityMapper.ColumnBuilder();
        if (disable) amd.put(false, "disable");
        amd.put("security", "type");
        amd.put(getNetworkId().toString(), "networkId");
        return config.rules.count(amd, (String) null);
    }


    public NetworkConfig.DeviceExt getRoute(UniId srcId, UniId nextId) {
        return getLinkIfValid(srcId, nextId);
    }

    /**
     * The int here is looked up as a short id in idsByShortId, and the resulting UniId is passed
     * to the device manager together with this network's id.
     */
    public BaseDevice getDevice(int networkId) {
        return CoreData.getInstance().deviceManager.getDevice(getNetworkId(), config.idsByShortId.get(networkId));
    }

    /**
     * When createLink is set, the context load is queued on the serial pool and not awaited, so
     * the LinkStatus built here uses whatever context already exists, and that context may still
     * be null.
     */
    public LinkStatus getNodeView(UniId uniId, boolean createLink) {
        if (createLink && uniId != null)
            TaskPool.getSerialPool().execute(
                    () -> CoreData.getInstance().contextManager.loadContext(uniId, !uniId.getType().isLocal()));
        UserConfigs.DeviceContext c = CoreData.getInstance().contextManager.getContext(uniId, false);
        NetworkConfig.DeviceBaseConfig base = getNodeOrNull(uniId);
        return new LinkStatus(c, base);
    }

    public List<NetworkConfig.NetworkLinkConfig> getPeersBoundTo(UniId uniId, long bindTo) {
        OrmManager.EntityMapper.ColumnBuilder amd = new OrmManager.EntityMapper.ColumnBuilder();
        amd.with("bindTo", bindTo);
        return config.sceneItems.query(uniId, null, amd);
    }

    /**
     * Finds children by a text match on the stored prop JSON for "pId" equal to the parent id; a
     * null parent yields an empty list without running any query.
     */
    public List<NetworkConfig.DeviceBaseConfig> getChildConfigs(NetworkConfig.DeviceBaseConfig config){
        ArrayList<NetworkConfig.DeviceBaseConfig> list = new ArrayList<>();
        if (config == null) return list;
        return this.config.devices.query(null, " AND prop LIKE " +
                "'%\"pId\":\"" + config.id + "\"%' ");
    }

    /**
     * Runs one second later on the serial pool and adds the local node only if no config exists
     * yet; the clone gets this network's id and a name made of the device brand and model.
     */
    void initLocalNode() {
        TaskPool.getSerialPool().schedule(() -> {
            if (getNodeOrNull(getLocalId()) == null) {
                NetworkConfig.DeviceBaseConfig config = CoreData.getInstance().getLocalNode().getConfig().clone();
                config.networkId = getNetworkId();
                Map info = DeviceInfo.getDeviceInfo();
                config.name = (String) info.get("brand") + " " + (String) info.get("model");
                addDevice(config);
            }
        }, 1000L);
    }

    /**
     * Converts a relative delay in milliseconds into an absolute epoch time; for example, a delay
     * of 5000 at time T stores T+5000.
     */
    void delayFullSync(long delayFromNow) {
        setNextFullSync(System.currentTimeMillis() + delayFromNow);
    }


    /**
     * Drops only the processor and scene caches for the id; table rows are left untouched and must
     * be removed by the caller.
     */
    void removeCaches(UniId id) {
        processorCache.remove(id);
        sceneCache.remove(id);
    }

    /**
     * Always reports true; the return value does not reflect whether the bind changed anything.
     */
    boolean bindShortId(UniId uniId, int shortId) {
        config.links.bind(uniId, Integer.valueOf(shortId));
        return true;
    }


    public UniId getLocalId() {
        return CoreData.getInstance().getLocalNode().getId();
    }


    protected synchronized void removeStatus(UniId uniId) {
        lastSeen.remove(uniId);
        purgeStaleEntries();
    }

    /**
     * A device whose short id is 0 is counted as a count of all devices with linkType 1.
     * Otherwise, with withInvalid=false, linked ids whose device category is excluded are removed
     * before counting; with withInvalid=true the raw stored count is returned.
     */
    public int countLinks(UniId uniId, boolean withInvalid) {
        if (getShortId(uniId) == 0) return countByLinkType(1);
        if (!withInvalid) {
            List<UniId> list = config.links.idsOf(getShortId(uniId));
            List<UniId> invalid = new ArrayList<>();
            for (UniId id : list) {
                BaseDevice device = getDeviceOf(id);
                if (device != null && NetworkConfig.DeviceBaseConfig.isExcludedCategory(device.getCategory()))  invalid.add(id);
            }
            list.removeAll(invalid);
            return list.size();
        }

        return config.links.countOf(getShortId(uniId));
    }


    public NetworkConfig.DeviceBaseConfig getConfigByShortId(int shortId) {
        return getNodeOrNull(getIdByShortId(shortId));
    }

    /**
     * Creates a group config with revision -1 for the device, stores it in groupConfs under the
     * device id, and then publishes a set request for it.
     */
    public NetworkConfig.DeviceGroupConf createStateEntry(NetworkConfig.DeviceBaseConfig base) {
        NetworkConfig.DeviceGroupConf state = new NetworkConfig.DeviceGroupConf(getNetworkId());
        state.deviceId = base.id;
        state.revision = -1;
        config.groupConfs.put(base.id, state);

        publishEvent(new SetDeviceGroupConfigRequest(this, state, true));
        return state;
    }


    /**
     * An invalid stored route is deleted as a side effect and reported as null, so callers never
     * get back a route whose isValid() is false.
     */
    public NetworkConfig.DeviceExt getLinkIfValid(UniId srcId, UniId targetId) {
        NetworkConfig.DeviceExt route = config.routes.get(targetId, srcId);
        if (route != null && !route.isValid()) {
            unlinkPair(targetId, srcId);
            route = null;
        }

        return route;
    }

    public List<NetworkConfig.DeviceBaseConfig> getConfigsByType(UniId uniId, int type) {
        ArrayList<Integer> types = new ArrayList<>();
        types.add(type);

        return getConnConfigsByTypes(uniId, types);
    }

    public void flushRecords() { refreshTask2.run(); }


    /**
     * The value is saved to the database first and copied into memory only after that succeeds; a
     * failed save throws, so the in-memory value never runs ahead of the stored one.
     */
    void setNextFullSync(long fullSync) {
        if (!saveGlobalValue("nextFullSyncUtc", fullSync))
            throw new RuntimeException("Failed to update network's nextFullSyncUtc to database!");
        config.nextFullSyncUtc = fullSync;
    }

    void detachFromLocal(UniId uniId) {
        unlink(uniId, getLocalId(), false);
    }

    /**
     * Writes only the lastReceiveUtc column of the device row and leaves other columns and
     * in-memory configs as they are.
     */
    public void setLastReceive(UniId uniId, long lastReceive) {
        OrmManager.EntityMapper.ColumnBuilder cms = new OrmManager.EntityMapper.ColumnBuilder();
        cms.put(lastReceive, "lastReceiveUtc");
        config.devices.update(uniId, cms, null);
    }


    /**
     * Returns the cached signal value for the device, or -127.0 when the cache holds nothing for
     * it.
     */
    public double getSignal(UniId uniId) {
        Double d = distanceCache.get(uniId);
        return d != null ? d : -127.0;
    }

    /**
     * Cancels the pending flush and empties every cache and id map, then resets the cooldown timer
     * and the router; table contents in `config` are kept.
     */
    public void clearCaches() {
        glkConfigCache.invalidate();
        uakKeyCache.invalidate();
        configCache.clear();

        pendingFlush.cancel();
        processorCache.clear();
        sceneCache.clear();
        usedShortIds.clear();
        addrToId.clear();
        lastSeen.clear();
        cooldown.reset();
        syncer.reset();
    }

    public List<NetworkConfig.DeviceBaseConfig> getConfigsByLinkType(int linkType) {
        return getConnConfigs(true, true, linkType);
    }

    void clearEntries() {
        config.groupConfs.clear();
    }

    void delayIncSync(long delayFromNow) {
        setNextIncSync(System.currentTimeMillis() + delayFromNow);
    }

    /**
     * Visits the device together with its group members; for each one in linkMode 2 it replaces
     * linkConfig with an empty payload in memory and saves an empty payload as the stored property
     * as well.
     */
    public void notifyLinkedConfigs(UniId uniId) {
        Set<UniId> ids = getGroupMembers(uniId);
        ids.add(uniId);
        for (UniId id : ids) {
            NetworkConfig.DeviceBaseConfig base = getNodeOrNull(id);
            if (base != null && base.linkMode == 2){
                base.linkConfig = new NetworkConfig.ActionPayload();
                saveProperty(base.id, "linkConfig", new NetworkConfig.ActionPayload());
            }
        }
    }

    void unlinkPair(UniId srcId, UniId nextId) {
        unlink(srcId, nextId, true);
    }

    /**
     * Returns false only when no config exists for the id. Otherwise it removes the device row and
     * then every row keyed by it (routes, timers, tag items and rules where it is target or
     * source, extras, group configs, links, bindings, scene items, short-id maps) before dropping
     * caches.
     */
    boolean removeConfig(UniId uniId, boolean notify) {
        // 真正删除 config
        NetworkConfig.DeviceBaseConfig base = getNodeOrNull(uniId);
        if (base == null) return false;

        // If the device row cannot be removed, the method stops here and still returns true,
        // leaving the related rows in place.
        if (!config.devices.remove(base.id)) return true;

        // 删除链路
        config.routes.delete(uniId); // 删除用户路由表
        config.timerConfigs.delete(uniId);
        OrmManager.EntityMapper.ColumnBuilder bits = new OrmManager.EntityMapper.ColumnBuilder();
        bits.put(uniId, "targetId");
        config.tagItems.delete(bits, "");
        config.rules.delete(bits, "");

        OrmManager.EntityMapper.ColumnBuilder bits4 = new OrmManager.EntityMapper.ColumnBuilder();
        bits4.put(uniId, "srcId");
        config.rules.delete(bits4, "");
        config.deviceExtras.delete(uniId);
        config.groupConfs.delete(uniId);
        config.links.delete(uniId);
        config.peerLinks.delete(uniId);
        config.devices.remove(uniId);
        config.cachedDevices.remove(uniId);
        config.bindings.delete(uniId);

        OrmManager.EntityMapper.ColumnBuilder amd = new OrmManager.EntityMapper.ColumnBuilder();
        amd.with("targetId", uniId);
        config.sceneItems.delete(null, null, amd);
        config.shortIdsById.remove(base.id);
        config.idsByShortId.remove(base.shortId);

        removeCaches(uniId);

        // The delete request is published only after all local rows and caches are gone, so a
        // listener reacting to it sees the final state.
        if (notify) publishEvent(new DeleteDeviceRequest(this, uniId));

        // The listener is called later on the serial pool, with the config as it was before the
        // delete.
        TaskPool.getSerialPool().execute(() -> devListener.onDeviceChanged(this, base));
        // Removing a device with linkType 2 also triggers an immediate flush of records.
        if (base.linkType == 2)
            flushRecords();

        return true;
    }

    /**
     * Sets the marked flag directly on the cached object, so the change is visible to every holder
     * of that same instance.
     */
    public NetworkConfig.DeviceBaseConfig getConfigAndMark(UniId uniId) {
        NetworkConfig.DeviceBaseConfig config = this.config.cachedDevices.get(uniId);
        if (config != null) config.marked = true;
        return config;
    }


    public void clearRoutes() { fastTask.run(); }

    public NetworkConfig.ColorRecord getRouteTo(UniId src, UniId next) {
        return getRouteInfo(getShortId(src), next);
    }


    public List<UniId> getIdsByType(int type) {
        return config.devices.idsByType(type);
    }

    /**
     * Members come from the device's own RouterConfig member list when it is non-empty. Otherwise
     * every linkType 2 router whose member list contains the id adds itself and all its members.
     * For example, if router R lists [A, B], asking for A yields {R, B}; the id itself is always
     * removed at the end.
     */
    public Set<UniId> getGroupMembers(UniId id) {
        NetworkConfig.DeviceBaseConfig base = config.devices.get(id);

        NetworkConfig.DeviceExtBase rConfig = null;
        if (base != null) {
            rConfig = base.getExt();
        }

        Set<UniId> set = new HashSet<>();
        if (base == null || rConfig == null) return set;

        List<UniId> subs = null;
        if (rConfig instanceof NetworkConfig.RouterConfig)
            subs = ((NetworkConfig.RouterConfig) rConfig).members;

        if (subs != null && !subs.isEmpty()) {
            set.addAll(subs);
        } else {
            List<NetworkConfig.DeviceBaseConfig> routers = config.devices.listByLinkType(2);
            for (NetworkConfig.DeviceBaseConfig sub_config : routers) {
                rConfig = sub_config.getExt();
                if (!(rConfig instanceof NetworkConfig.RouterConfig)) continue;

                subs = ((NetworkConfig.RouterConfig) rConfig).members;
                if (subs == null) continue;

                boolean contain = false;
                for (UniId cid : subs) {
                    if (cid.equals(id)) {
                        contain = true;
                        break;
                    }
                }

                if (contain) {
                    set.add(sub_config.id);
                    set.addAll(subs);
                }
            }
        }

        set.remove(id);
        return set;
    }


    void clearTables() {
        config.links.deleteAll();
        config.peerLinks.deleteAll();
    }

    void setNextIncSync(long incSync) {
        if (!saveGlobalValue("nextIncSyncUtc", incSync))
            throw new RuntimeException("Failed to update network's nextIncSyncUtc to database!");
        config.nextIncSyncUtc = incSync;
    }


    /**
     * Returns false when no node config exists; otherwise it deletes bindings, scene items and
     * group-type tag items and rules for the id, and always returns true afterwards.
     */
    boolean computeShortIdOk(UniId uniId, boolean notify) {
        NetworkConfig.NetworkTripleConfig sConf = getNodeConfig(uniId);
        if (sConf == null) return false;

        // 删除链路
        config.bindings.delete(uniId);

        OrmManager.EntityMapper.ColumnBuilder cms = new OrmManager.EntityMapper.ColumnBuilder();
        cms.with("targetId", uniId);
        config.sceneItems.delete(null, null, cms);

        cms = new OrmManager.EntityMapper.ColumnBuilder();
        cms.put(uniId, "targetId");
        cms.put("group", "targetType");
        config.tagItems.delete(cms, "");
        config.rules.delete(cms, "");

        NetworkConfig.NetworkTripleConfig removed = config.groups.delete(sConf.id);
        // The short-id maps, member and link purges, caches and listener are handled only when the
        // group row was actually removed.
        if (removed != null) {
            config.shortIdsById.remove(sConf.id);
            config.idsByShortId.remove(sConf.shortId);

            purgeGroupMembers(removed.id);
            purgeGroupLinks(removed.id);

            removeCaches(uniId); // 删除内存缓存

            if (notify)
                publishEvent(new DeleteGroupRequest(this, uniId));

            devListener.onGroupChanged(this, sConf);
        }

        return true;
    }


    public void clearObjects() { pendingFlush.cancel(); }

    public int countByLinkType(int linkType) {
        OrmManager.RelationCollection helper = config.devices;
        OrmManager.EntityMapper.ColumnBuilder cms = new OrmManager.EntityMapper.ColumnBuilder();
        cms.with("linkType", linkType);
        return helper.count(cms, null);
    }

    /**
     * Removes the entry from cachedDevices, so a second call for the same id returns null; the
     * change callback is queued only when something was removed and notify is set.
     */
    public NetworkConfig.DeviceBaseConfig getConfigAndNotify(UniId uniId, boolean notify) {
        NetworkConfig.DeviceBaseConfig base = config.cachedDevices.remove(uniId);
        if (notify && base != null)
            TaskPool.getSerialPool().execute(() -> devListener.onDeviceChanged(this, base));
        return base;
    }


    public BaseDevice getDeviceOf(UniId uniId) {
        return CoreData.getInstance().deviceManager.getDevice(getNetworkId(), uniId);
    }


    void refreshLocal() {
        setRefreshTarget(getLocalId());
    }

    /**
     * Counts this network's devices whose stored prop text contains the key "ipcEz", using a LIKE
     * match on the raw JSON.
     */
    public int countIpcEz() {
        OrmManager.EntityMapper.ColumnBuilder cms = new OrmManager.EntityMapper.ColumnBuilder();
        cms.put(getNetworkId().toString(), "networkId");
        return config.devices.count(cms, " AND prop like '%\"ipcEz\"%' ");
    }

    /**
     * When no row exists and the id is either the local node id or UniId.MAC_ID, the local device
     * config is returned instead, so the local node always resolves.
     */
    public NetworkConfig.DeviceBaseConfig getNodeOrNull(UniId uniId) {
        NetworkConfig.DeviceBaseConfig config = this.config.devices.get(uniId);
        return config == null && (getLocalId().equals(uniId) || UniId.MAC_ID.equals(uniId))
                ? getLocalDevice() : config;
    }

    public List<NetworkConfig.DeviceBaseConfig> getConfigsOfType(int linkType) {
        return config.devices.listByType(linkType);
    }

    /**
     * Releases every timer handle before clearing the table, so no handle is dropped while still
     * held.
     */
    void releaseEntries() {
        List<NetworkConfig.DeviceItem> list = config.timerConfigs.all();
        for (NetworkConfig.DeviceItem v : list)
            if (v.handle != null)
                v.handle.release();
        config.timerConfigs.clear();
    }

    public List<NetworkConfig.DeviceBaseConfig> getIpcEzConfigs() {
        return config.devices.query(null, " AND prop like '%\"ipcEz\"%' ");
    }

    public void removeIfPresent(UniId uniId) {
        if (config.markedIds.contains(uniId)) {
            config.markedIds.delete(uniId);
        }
    }


    public UniId getManagerId() {
        return CoreData.getInstance().account.getManagerId();
    }


    /**
     * Hands out a clone, so changes made by the caller do not touch the stored group config.
     */
    public NetworkConfig.DeviceGroupConf getStateCopy(UniId uniId) {
        NetworkConfig.DeviceGroupConf conf = config.groupConfs.get(uniId);
        return conf != null ? conf.clone() : null;
    }

    public DeviceGroup getDeviceByShortId(int shortId) {
        return CoreData.getInstance().groupManager.getGroup(getIdByShortId(shortId));
    }

    public NetworkConfig.DeviceBaseConfig getConfigAndFetch(UniId uniId) {
        return getConfigAndNotify(uniId, true);
    }

    public NetworkStatus getSchedule() {
        return this.laneStore;
    }

    public NetworkConfig.NetworkTripleConfig getByShortId(int shortId) {
        UniId id = getIdByShortId(shortId);
        return config.groups.get(id);
    }


    /**
     * 构建数据同步包
     */
    public List<NetSyncTrans> buildSyncPackets() {
        List<NetSyncTrans> p = new ArrayList<>();
        NetworkHeaderRequest head = new NetworkHeaderRequest(getNetworkName(),
                null, getNetworkId(), getRoleLinks());
        p.add(head);

        NetworkConfigInfoRequest tail = new NetworkConfigInfoRequest(
                getNetworkId(), getNetworkName());
        p.add(tail);

        // 中间层: 各种各样的请求保存到该数组中
        List<NetworkRequest> mid = new ArrayList<>();

        // ----------------- 1.遍历  组/设备 ----------------
        List<NetworkConfig.DeviceBaseConfig> list2 = config.devices.all();
        for (NetworkConfig.DeviceBaseConfig baseConf : list2) {
            if (baseConf == null) continue;

            mid.add(new DeviceUpdateRequest(this, baseConf));

            NetworkConfig.DeviceGroupConf state = getStateCopy(baseConf.id);
            if (state != null) {
                mid.add(new SetDeviceGroupConfigRequest(this, state, true));
            }

            List<NetworkConfig.ColorRecord> l = getPublishList(baseConf.id);
            if (l != null) for (int i = 0; i < l.size(); i++) {
                NetworkConfig.ColorRecord record = l.get(i);
                if (record == null) continue;
                mid.add(new GroupSlotSaveTrans(this, record, true, record.data));
            }

            NetworkConfig.DeviceItem timerConf = getBinding(baseConf.id);
            if (timerConf != null) {
                SetDeviceTimerConfigRequest req = new SetDeviceTimerConfigRequest(this, timerConf, true);
                mid.add(req);

                List<NetworkConfig.TagKey> timers = timerConf.getTimers();
                // A timer config with no timers moves straight on to the next device; its own set
                // request has already been added above.
                if (timers == null || timers.size() <= 0) continue;
                for (NetworkConfig.TagKey timer : timers) {
                    if (timer == null) continue;
                    SetDeviceTimerRequest trans = new SetDeviceTimerRequest(this, timer, true);
                    mid.add(trans);
                }
            }
        }
        list2.clear();

        // ----------------- 2.遍历  设备组配置 ----------------
        List<NetworkConfig.NetworkTripleConfig> list5 = config.groups.all();
        for (NetworkConfig.NetworkTripleConfig group : list5) {
            if (group == null) continue;
            mid.add(new SetGroupInfoRequest(this, group, group.attrs, null));
        }
        list5.clear();

        // ----------------- 3. 场景及场景内的条目 ----------------
        List<NetworkConfig.NetworkStatusConfig> list6 = config.scenes.all();
        for (NetworkConfig.NetworkStatusConfig scene : list6) {
            if (scene == null) continue;
            mid.add(new SceneRequest(this, scene));

            List<NetworkConfig.NetworkLinkConfig> ssiList = getLinks(scene.id);
            if (ssiList != null && ssiList.size() > 0) {
                for (NetworkConfig.NetworkLinkConfig item : ssiList) {
                    if (item == null) continue;
                    mid.add(new SceneItemRequest(this, item, true));
                }
            }
        }
        list6.clear();

        // ----------------- 4. 标签及其目标 ----------------
        List<NetworkConfig.NetworkAddressConfig> list7 = config.tags.all();
        for (NetworkConfig.NetworkAddressConfig tag : list7) {
            mid.add(new TagUpdateRequest(this, tag));

            List<NetworkConfig.TagTarget> subConfigs = getSubItems(tag.id);
            if (subConfigs != null && subConfigs.size() > 0) {
                for (NetworkConfig.TagTarget target : subConfigs) {
                    if (target == null) continue;
                    mid.add(new TagTargetRequest(this, target, true));
                }
            }
        }
        list7.clear();

        // ----------------- 5. 局域网配置 ----------------
        List<NetworkConfig.DeviceEntry> list9 = config.lanConfigs.all();
        // LAN keys are fixed up before the requests are built, so each LanConfigTrans carries the
        // adjusted config.
        fixKeys(list9);
        for (NetworkConfig.DeviceEntry lanConf : list9) {
            if (lanConf == null) continue;
            mid.add(new LanConfigTrans(this, lanConf, true));
        }
        list9.clear();

        // ----------------- 6. 用户路由表 ----------------
        List<NetworkConfig.DeviceExt> list10 = config.routes.all();
        for (NetworkConfig.DeviceExt route : list10) {
            if (route == null) continue;
            NetworkRequest.RouteRequests.SaveRouteRequest trans = new NetworkRequest.RouteRequests.SaveRouteRequest(this, route, true);
            mid.add(trans);
        }
        list10.clear();

        // 每 80 条打包为一个批量请求
        List<NetSyncTrans> parts = new ArrayList<>();
        // The middle requests are cut into batches of at most 80; for example, 170 requests give
        // batches of 80, 80 and 10, kept in their original order.
        for (int i = 0; i < mid.size(); i += 80) {
            int count = Math.min(80, mid.size() - i);
            TransactionBatchRequest batch = new TransactionBatchRequest(this);
            for (int x = 0; x < count; x++) {
                batch.add(mid.get(i + x));
            }
            parts.add(batch);
        }

        p.addAll(parts);
        p.add(tail);
        return p;
    }

    /**
     * Sorts the stored publish records in place, in ascending `order`, so the sync packets send
     * them in that sequence.
     */
    public List<NetworkConfig.ColorRecord> getPublishList(UniId id) {
        List<NetworkConfig.ColorRecord> colors = config.links.listOf(id);
        Collections.sort(colors, (o1, o2) -> o1.order - o2.order);
        return colors;
    }


    public List<NetworkConfig.NetworkMessage> getAllRoutes() { return getRouteEntries((String) null, (NetworkConfig.NetworkMessage.MessageStatus) null, (UniId) null); }

    /**
     * Keeps only LANs that are both active and connected; after each removal the index is stepped
     * back so the element that shifted into the slot is checked too.
     */
    public List<SimpleLan> getReadyConfigs() {
        List<SimpleLan> list = getSimpleLans();

        for (int i = 0; i < list.size(); i++) // 删除不合适的
            if (!(list.get(i).isActive() && list.get(i).isConnected())) {
                list.remove(i); i--;
            }
        return list;
    }

    /**
     * A positive limit adds a SQL limit clause, so only that many rows are fetched before sorting;
     * zero or a negative value loads all groups. Sorting is by name, with a null name treated as
     * an empty string, so unnamed groups come first.
     */
    public List<NetworkConfig.NetworkTripleConfig> getSortedConfigs(int limit) {
        List<NetworkConfig.NetworkTripleConfig> list;
        if (limit > 0) {
            list = config.groups.query(new OrmManager.EntityMapper.ColumnBuilder(), " limit " + limit);
        } else {
            list = config.groups.all();
        }
        Collections.sort(list, (o1, o2) -> {
            String p1 = o1.name != null ? o1.name : "";
            String p2 = o2.name != null ? o2.name : "";
            return p1.compareTo(p2);
        });
        return list;
    }

    /**
     * A source with short id 0 gets every node id. Otherwise the linked ids are collected and
     * passed through a set, which removes duplicates and leaves the result in no fixed order.
     */
    public List<UniId> getPeerIds(UniId src) {
        if (getShortId(src) == 0) return getAllNodeIds();

        List<UniId> list = config.links.idsOf(getShortId(src));
        list.addAll(config.links.idsOf(getShortId(src)));
        Set<UniId> set = new HashSet<>();
        set.addAll(list);
        return new ArrayList<>(set);
    }

    /**
     * Returns the bridge list of the first active mesh LAN that has bridges; if none has any, a
     * new empty list is returned.
     */
    public List<MeshLan.Bridge> getMeshDevices() {
        List<MeshLan.Bridge> list;
        for (SimpleLan conf : getActiveConfigs()) {
            CommLan lan = conf.realLan;
            if (lan == null || !(lan instanceof MeshLan)) continue;

            list = ((MeshLan) lan).getBridges();
            if (!list.isEmpty()) return list;
        }
        return new ArrayList<>();
    }

    public LinkStatus getNodeViewOf(UniId uniId) {
        return getNodeView(uniId, false);
    }

    public MessageProcessor getDeviceView(int shortId) {
        return getSession(getIdByShortId(shortId));
    }


    /**
     * Same filtering as getReadyConfigs, but against the narrower isEnabled test (lanType 2 or 3)
     * instead of isActive.
     */
    public List<SimpleLan> getEnabledConfigs() {
        List<SimpleLan> list = getSimpleLans();

        for (int i = 0; i < list.size(); i++) // 删除不合适的
            if (!(list.get(i).isEnabled() && list.get(i).isConnected())) {
                list.remove(i); i--;
            }
        return list;
    }


    /**
     * Collects the "name" column from every tag item, using an empty string where a row has no
     * name.
     */
    public List<String> getNames() {
        return config.tagItems.collect(null, "name", row -> row.optString("name", ""));
    }

    public int countLinksOf(UniId uniId) { return countLinks(uniId, true); }

    /**
     * Looks the short id up in the scenes table and returns the first match, or null when there is
     * none.
     */
    public NetworkConfig.NetworkStatusConfig getDeviceByShortIdConfig(int shortId) {
        OrmManager.EntityMapper.ColumnBuilder amd = new OrmManager.EntityMapper.ColumnBuilder();
        amd.put(shortId, "shortId");
        List<NetworkConfig.NetworkStatusConfig> list = config.scenes.query(amd);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * Delegates to getLanConfigs with the arguments 1 and true.
     */
    public List<SimpleLan> getActiveConfigs() { return getLanConfigs(1, true); }
}
