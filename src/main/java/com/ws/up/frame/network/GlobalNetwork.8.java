/*
 * Holds one network's configuration behind a config database and answers queries from its tables
 * and caches: nodes, short ids, group members, lans, links, link keys, settings and user
 * permissions. Most methods read the config field directly, so it must be assigned before any
 * query runs. EventSink runs queued network transactions one at a time. It sets a processing flag
 * when a transaction is taken, arms a timeout, and releases the flag in finishTrans before posting
 * the next processNext. SimpleLan pairs a stored lan entry with its live lan and copies the live
 * state into the entry.
 */
package com.ws.up.frame.network;

import com.ws.up.base.comm.BaseLowInfo;
import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.CommLan;
import com.ws.up.base.comm.MeshLan;
import com.ws.up.base.comm.NetListener;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.TransactionQueue;
import com.ws.up.frame.UniId;
import com.ws.up.frame.device.SimpleDevice;
import com.ws.up.frame.runtime.node.NodeState;
import com.ws.up.frame.scene.SceneController;
import com.ws.utils.ISaveRestore;
import com.ws.utils.OrmManager;
import com.ws.utils.Pair2;
import com.ws.utils.Schedulers;
import com.ws.utils.Util;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GlobalNetwork extends NetworkEventDispatcher implements ISaveRestore{
    /**
     * Starts as null; every query below dereferences it, so it must be set before any of them is
     * called.
     */
    NetworkConfig.NetworkDatabase config      = null;     //network config store
    public final Syncer     syncer      = new Syncer(this);
    /**
     * Expiry is in milliseconds, as the trailing note shows; isRefreshDue only reports expiry and
     * does not reset the timer.
     */
    private Util.ElapsedTimer refreshTimer= new Util.ElapsedTimer(600000L); //refresh every 10 minutes...
    boolean                 initialized = false;
    /**
     * Recomputed at most every 60000 ms. It takes the stored "GLK1" snapshot, or builds a new one
     * when none is stored, and always overwrites networkId with the current local id, so the
     * result never carries a stale network id.
     */
    private Util.ExpiringValue<NetworkConfig.DeviceSnapshot> glkConfigCache = new Util.ExpiringValue<>(null, 60000L, key -> {
        NetworkConfig.DeviceSnapshot result = config.keyCache.get("GLK1");
        if (result == null)
            result = new NetworkConfig.DeviceSnapshot(getLocalId2(), "GLK1", 0);
        result.networkId = getLocalId2();
        return result;
    });
    
    private final Object       lock = new Object();
    Map<String, Pair2<Boolean, NetworkConfig.RunStatusItem>> callbacksByKey = new HashMap<>();

    /**
     * Entries live 30000 ms; the producer yields null when no run-state record exists for the id,
     * so ids without run states never get a SceneController.
     */
    private Util.ExpiringCache<UniId, SceneController> sceneCache = new Util.ExpiringCache<>(
            30000L, 
            (k, old, callbackData) -> {
                NetworkConfig.NetworkStatusConfig rec = getRunStates(k);
                if (rec == null) return null;
                return new SceneController(this, rec);
            }
    );
    /**
     * Short ids reserved outside indexToNetworkId; generateShortId skips ids in both sets.
     */
    public Set<Integer>                   usedShortIds = new HashSet<>();
    protected Map<CommAddr, UniId>        addrToId     = new HashMap<>();
    /**
     * Last touch time in milliseconds per node; clearStaleTimestamps drops entries older than 60
     * s.
     */
    private HashMap<UniId, Long>          touchTimes   = new HashMap<>();
    /**
     * Entries expire after 120000 ms and missing values come from DefaultValueProducer.
     */
    private Util.ExpiringCache<UniId, Double> doubleCache = new Util.ExpiringCache<>(120000L, 2048, DefaultValueProducer.INSTANCE);
    public final NetListener              netListener  = new CommListener(this);
    private final StateRegistry           stateRegistry = new StateRegistry();

    /**
     * Send a node command through the first mesh lan, and send it again
     * after 500 ms and 1000 ms if the first send succeeded.
     */
    public boolean notifyMeshNode(NetworkConfig.DeviceBaseConfig item) {
        List<SimpleLan> lans = getMeshLans();
        boolean sent = false;
        if (lans != null && !lans.isEmpty()) {
            SimpleLan lan = lans.get(0);
            CommLan realLan = lan.realLan;
            // Only the first mesh lan is tried; if its live lan is not a MeshLan, or the first
            // notify fails, nothing is resent and false is returned.
            if (realLan instanceof MeshLan && ((MeshLan) realLan).notifyNode(item.devId, item.shortId, true)) {
                sent = true;
            }
            if (sent) {
                // The two resends run later on the serial pool and their results are ignored; the
                // returned value reflects only the first send.
                Schedulers.getSerialPool().postDelayed(() -> ((MeshLan) lan.realLan).notifyNode(item.devId, item.shortId, true), 500L);
                Schedulers.getSerialPool().postDelayed(() -> ((MeshLan) lan.realLan).notifyNode(item.devId, item.shortId, true), 1000L);
            }
        }
        return sent;
    }

    public List<NetworkConfig.Setting> getSecuritySettings() {
        OrmManager.EntityMapper.ColumnBuilder columns = new OrmManager.EntityMapper.ColumnBuilder();
        columns.put((Object) "security", "type");
        return config.settingTable.findWhere(columns, "");
    }

    public List<SimpleLan> getConnectedLans() {
        return getLanConfigs(4, true);
    }

    public List<NetworkConfig.NetworkStatusConfig> getRunStatesOfType(int type) {
        return collectRunStates(false, type);
    }

    /**
     * Members of the node's group, sorted by order and then by member id,
     * without adjacent duplicates; a node without shortId gets all nodes.
     */
    public List<NetworkConfig.GroupMember> getMemberRecords(UniId id) {
        int shortId = getShortId(id);
        int index = 0;
        // Short id 0 means the node has no group short id, so every node is returned as a
        // placeholder member with status -1, order 0 and updateUtc 0.
        if (shortId == 0) {
            List<UniId> ids = getAllNodeIds();
            List<NetworkConfig.GroupMember> result = new ArrayList<>();
            for (UniId memberId : ids) {
                NetworkConfig.GroupMember member = new NetworkConfig.GroupMember(getLocalId2());
                member.memberId = memberId;
                member.status = -1;
                member.order = 0;
                member.updateUtc = 0L;
                result.add(member);
            }
            return result;
        }
        List<NetworkConfig.GroupMember> list = config.memberTable.findByGroup(shortId);
        // Sorting by order and then memberId places duplicates next to each other, so one pass
        // with neighbour comparison removes them all.
        Collections.sort(list, (first, second) -> {
            int diff = first.order - second.order;
            if (diff != 0) {
                return diff;
            }
            return first.memberId.compareTo(second.memberId);
        });
        int last = list.size() - 1;
        // After a removal, both last and index are decremented so the same slot is compared again.
        // For example, [(0,A),(0,A),(0,A),(1,B)] shrinks to [(0,A),(1,B)] with index staying at 0
        // until A differs from B. The list from findByGroup is changed in place.
        for (; index < last; index++) {
            NetworkConfig.GroupMember current = list.get(index);
            NetworkConfig.GroupMember next = list.get(index + 1);
            if (current.order == next.order && current.memberId.equals(next.memberId)) {
                list.remove(index);
                last--;
                index--;
            }
        }
        return list;
    }
    
    public void enqueueConfig(NetworkConfig.DeviceBaseConfig item) {
        // Stored under the device id, so one action record is kept per device.
        config.statCache.put(item.devId, new NetworkConfig.ActionRecord(item));
    }
    
    public boolean hasUnreadMessages() {
        // Counts rows whose status text differs from the Read status; any such row makes the
        // result true.
        return config.occurCache.countWhere(new OrmManager.EntityMapper.ColumnBuilder(), "status <> '" + NetworkConfig.Message.Status.Read + "'") > 0;
    }

    //some common tool APIs...
    public long getStartTime() { return config.createUtc;}

    /**
     * Get records, at most limit of them if limit > 0, otherwise all;
     * @param limit
     * @return
     */
    public List<NetworkConfig.NetworkAddressConfig> getRecentRecords(int limit) {
        // The limit is appended to the query text; a limit of 0 or below falls back to findAll
        // with no cap.
        if (limit > 0) {
            return config.tagItemCache.findWhere(new OrmManager.EntityMapper.ColumnBuilder(), " limit " + limit);
        } else {
            return config.tagItemCache.findAll();
        }
    }
    
    /**
     * Get the links between the node and all nodes of "role" 2;
     * @param devId Can be null
     * @return "role" type links used for node, null if devId is null;
     */
    List<NetworkConfig.DeviceEventList> getRoleLinks(UniId devId) {
        if (devId == null) return null;
        OrmManager.Table nodeTable = config.tagCache;
        OrmManager.EntityMapper.ColumnBuilder columns = new OrmManager.EntityMapper.ColumnBuilder();
        columns.put("role", Integer.valueOf(2));
        // A null key with the role filter lists every node whose role column is 2.
        List roles = nodeTable.findByKey((Object) null, columns);
        List<NetworkConfig.DeviceEventList> result = new ArrayList<>();
        for (NetworkConfig.DeviceBaseConfig role : (List<NetworkConfig.DeviceBaseConfig>) roles) {
            // Role nodes with no link to devId are skipped, so the result can be empty but is not
            // null.
            NetworkConfig.DeviceEventList l = config.lanHostCache.findLink(devId, role.devId);
            if (l != null) 
                result.add(l);
        }
        return result;
    }
    
    /**
     * Do we have a GateWay owner of this network?
     * @return
     */
    public boolean hasActiveOwner() {
        // Ids of type 2 are the candidate owners; an empty list returns false.
        List<UniId> owners = this.getIdsByType(2);
        
        for (UniId owner : owners) {
            NetworkConfig.DeviceBaseConfig dev = this.getConfigOrLocal(owner);
            // An owner counts when its config is an ACTIVE gateway with at least one group member.
            // Otherwise, any cached remote link info for it also counts; the first match returns
            // true.
            if (dev != null && dev.type4 == NetworkConfig.Gateway.Type.ACTIVE && this.getGroupMembers(owner).size() > 0) {
                return true;
            }
            if (this.getCachedRemoteLinkInfo(owner) != null)
                return true;
        }
        return false;
    }
    
    /**
     * Generate a new shortId for Node. 
     * 
     * @param idType 0=deviceId(1~32767), 1=GroupId(32768~34815), 2=SceneId(36864~65534)
     * @return A new shortId in current network
     */
    public int generateShortId(int idType) {
        TreeSet<Integer> allIds = new TreeSet<>();
        // Locking config keeps the union of indexToNetworkId and usedShortIds consistent with
        // other code holding the same lock. The chosen id is not recorded here, so two calls made
        // before it is stored return the same id.
        synchronized(config) {
            allIds.addAll(config.indexToNetworkId.keySet());
            allIds.addAll(usedShortIds);

            // An unknown idType leaves minId above maxId, so the scan does nothing and the
            // exception below is thrown.
            int minId = -1, maxId = -2;
            switch (idType) {
            case 0: minId = 1; maxId = 32767; break;
            case 1: minId = 32768; maxId = 34815; break;
            case 2: minId = 36864; maxId = 65534; break;
            default:
                break;
            }
            // Linear scan upward from the range start; with ids {1, 2, 4} taken and idType 0,
            // minId stops at 3.
            for (; minId <= maxId && allIds.contains(minId); ++minId);
            // A full range ends the scan with minId at maxId + 1, which fails this check and leads
            // to the exception.
            if (minId >= 0 && minId <= maxId) {
                return minId;
            }
        }
        throw new RuntimeException("Generate new shortId failed for idType:" + idType + "...");
    }

    public SimpleDevice getDevice(UniId devId) {
        return CoreData.getInstance().deviceManager.getDevice(devId);
    }
    
    public List<NetworkConfig.DeviceBaseConfig> getAllConfigs() {
        return getConnConfigs(true, true);
    }
    
    /**
     * Find an UniId by specified shortId, return null if no result;
     * @param shortId
     * @return
     */
    public UniId getIdByShortId(int shortId) {
        UniId copy = config.indexToNetworkId.get(shortId);
        // A clone is returned, so changes by the caller do not touch the id held in the index map.
        return copy != null ? (UniId)copy.clone() : null;
    }
    
    public NetworkConfig.ContentTrans getNodeConfig(UniId devId) {
        return config.groupCache.get(devId);
    }
    
    /**
     * All node ids in current network;
     * @return
     */
    public List<UniId> getAllNodeIds() {
        return config.tagCache.keys();
    }
    
    /**
     * @return Node count of current network.
     */
    public int getNodeCount() {
        return config.tagCache.count();
    }
    
    /**
     * Get link count of the node, 0 if devId is null;
     * @return
     */
    public int getLinkCount(UniId devId) {
        return devId == null ? 0 : config.lanHostCache.countLinks(devId);
    }
    
    public NetworkConfig.LocalEventCache getSettings2() {
        return config.eventCache;
    }
    
    List<NetworkConfig.DeviceEventList> getLinks2(UniId devId) {
        return devId == null ? null : config.lanHostCache.findLinks(devId);
    }
    
    public NetworkConfig.DeviceEntry getLanConfig(UniId id) {
        NetworkConfig.DeviceEntry item = config.itemCache.get(id);
        // fixKey runs on the cached entry before it is cloned, so the clone carries the fixed key;
        // fixKey is also called when the entry is null.
        fixKey(item);
        return item == null ? null : item.clone();
    }
    
    public List<NetworkConfig.ContentTrans> getAllNodes() {
        return getSortedConfigs(-1);
    }

    @Override
    public String toString() {
        return config.toString();
    }

    public List<UniId> getAllContentIds() {
        return config.groupCache.keys();
    }

    public List<NetworkConfig.DeviceEventList> getPeerLinks(UniId devId) {
        return devId == null ? null : config.lanHostCache.findPeerLinks(devId);
    }
    
    public CommLan getCommChannel(UniId devId) {
        return CoreData.getInstance().lanManager.getLan(devId);
    }

    /**
     * Get global link key config of current network, created if absent;
     * 
     * @return
     */
    public NetworkConfig.DeviceSnapshot getGlobalLinkConf() {
        return glkConfigCache.get();
    }

    /**
     * Get all shortIds in use; a concurrent change ends the list early.
     */
    public ArrayList<Integer> getAllShortIds() {
        // The key set is iterated live; if it changes during the loop, the exception is swallowed
        // and the ids gathered so far are returned.
        Set<Integer> ids = config.indexToNetworkId.keySet();
        ArrayList<Integer> list = new ArrayList<>();
        Iterator<Integer> iterator = ids.iterator();
        try {
            while (iterator.hasNext()) {
                list.add(iterator.next());
            }
        } catch (Exception e) {}
        return list;
    }

    /**
     * Remote link info of the node, from its own config or from its hub extra;
     */
    public NetworkConfig.RemoteLinkInfo getRemoteLinkInfo(UniId devId) {
        NetworkConfig.DeviceBaseConfig item = getConfigOrLocal(devId);
        if (item == null) {
            return null;
        }
        NetworkConfig.LinkInfo linkInfo = item.linkInfo;
        // The node's own link info wins over the hub extra's; link info of any other kind falls
        // through to the hub check.
        if (linkInfo instanceof NetworkConfig.RemoteLinkInfo) {
            return (NetworkConfig.RemoteLinkInfo) linkInfo;
        }
        NetworkConfig.Extra extra = item.getExtra();
        NetworkConfig.HubExtra hubExtra;
        // Only a HubExtra can supply link info here; any other extra yields null.
        if (extra instanceof NetworkConfig.HubExtra) {
            hubExtra = (NetworkConfig.HubExtra) extra;
        } else {
            hubExtra = null;
        }
        if (hubExtra != null) {
            NetworkConfig.LinkInfo hubLink = hubExtra.linkInfo;
            if (hubLink instanceof NetworkConfig.RemoteLinkInfo) {
                return (NetworkConfig.RemoteLinkInfo) hubLink;
            }
        }
        return null;
    }

    /**
     * Get DeviceSnapshot for LinkKey for local host;
     * 
     * @return
     */
    public NetworkConfig.DeviceSnapshot getLocalLinkConf() {
        // Unlike getGlobalLinkConf, nothing is created here, so the result is null when "LLK1" is
        // not stored.
        return config.keyCache.get("LLK1");
    }

    public boolean isRefreshDue() {
        return refreshTimer.isExpired();
    }

    public NodeState getNodeState(UniId devId) {
        return nodeStateCache.get(devId);
    }
    
    /**
     * Get all device keys on record, no copy used;
     * @return
     */
    public List<NetworkConfig.DeviceSnapshot> getAllLinkKeys() { return config.keyCache.findAll(); }

    /**
     * Drop timestamps older than 60 s;
     */
    protected synchronized void clearStaleTimestamps() {
        long now = System.currentTimeMillis();
        // Iterating over a copy of the keys lets entries be removed inside the loop.
        for (UniId id : new ArrayList<>(touchTimes.keySet())) {
            if (now - touchTimes.get(id).longValue() > 60000L) {
                touchTimes.remove(id);
            }
        }
    }
    
    /**
     * Get all lan configs;
     * @return
     */
    public List<NetworkConfig.DeviceEntry> getAllLanConfigs() {
        List<NetworkConfig.DeviceEntry> configs = config.itemCache.findAll();
        // Keys are fixed on the entries returned by findAll; unlike getLanConfig, no clones are
        // made.
        fixKeys(configs);
        return configs;
    }

    /**
     * The owner has all permissions; a known user without own entries
     * has all permissions too; an unknown user has none.
     */
    public List<NetworkConfig.UserAccess.Permission> getUserPermissions(UniId userId) {
        List<NetworkConfig.UserAccess.Permission> list = new ArrayList<>();
        NetworkConfig.UserAccess.Permission all = new NetworkConfig.UserAccess.Permission(getLocalId2());
        all.permission = "network.user.permission.all";
        // A grant with target id (0, 0) and the ".all" permission stands for every permission.
        all.targetId = new UniId(0L, 0L);
        all.userId = userId;
        if (getOwnerId().equals(userId)) {
            list.add(all);
            return list;
        }
        // A user in userTable with no permission rows gets the all grant; a user missing from
        // userTable gets an empty list.
        if (config.userAccess.userTable.get(userId) != null) {
            list.addAll(config.userAccess.permissionTable.findByUser(userId));
            if (list.size() == 0) {
                list.add(all);
            }
        }
        return list;
    }

    public long getSyncTime() {
        // When this host is the manager, the current time is returned; otherwise the time of the
        // last full sync is returned.
        return isSelfManager() ? System.currentTimeMillis() : config.lastFullSyncUtc;
    }

    /**
     * Get settings of the node, created and uploaded if absent;
     */
    public NetworkConfig.NodeSettings getNodeSettings(UniId devId) {
        NetworkConfig.NodeSettings settings = config.nodeSettingsTable.get(devId);
        if (settings == null) {
            settings = new NetworkConfig.NodeSettings(getLocalId2());
            settings.devId = devId;
            config.nodeSettingsTable.put(devId, settings);
            // The new settings are stored locally before the upload task is submitted, so later
            // reads return this same object even if the upload has not run.
            submitTask(new NetworkTask.Upload.Settings(this, settings, System.currentTimeMillis()));
        }
        return settings;
    }

    ////////////////////////////////////////////////////////////////
    /**
     * Transaction processor for managing diff types of NetTrans;
     */
    public static class EventSink extends TransactionQueue<NetTrans> {
        /**
         * One pending "add" per device id; canEnqueue uses it to reject a second join for the same
         * device.
         */
        private final Map<UniId, NetTrans.TransDeviceAdd> transMap   = new HashMap<>();
        /**
         * True while a trans is in flight, which holds the queue to one trans at a time.
         */
        private final AtomicBoolean processing  = new AtomicBoolean(false);
        /**
         * The trans awaiting its result; the timeout task and finishTrans compare against it to
         * tell whether that trans is still running.
         */
        private NetTrans            current     = null;
        private Runnable            timeoutTask = null;
        private GlobalNetwork       network;
        
        EventSink(GlobalNetwork an) {
            if (an == null) 
                throw new IllegalArgumentException("TransProcessor must init with a none-null GlobalNetwork!");
            network = an;
        }

        /**
         * Register a trans record to the processor;
         * @param add
         * @return False if there is already an unexpired "add" trans for same device;
         */
        private boolean registerTrans(NetTrans.TransDeviceAdd add) {
            synchronized (this.transMap) {
                NetTrans.TransDeviceAdd original = this.transMap.get(add.target.devId);
                if (original != null) {
                    // An add older than its timeoutMillis is stale and is replaced. An add still
                    // queued with timeoutMillis 0, before processNext applies the default,
                    // therefore always counts as expired.
                    if (System.currentTimeMillis() - original.occurTime < original.timeoutMillis) {
                        //Still running, return FALSE below;
                    } else {
                        this.transMap.remove(original.target.devId);
                        original = null;
                    }
                }
                if (original != null) {
                    // The rejected duplicate leaves the existing add in place; that add gets a
                    // no-op listener if it had none.
                    if (original.getCallback() == null) {
                        //Add a no-op callback;
                        original.setListener((trans, rcode, rtext) -> {
                        });
                    }
                    return false;
                } else {
                    //Now process this trans
                    this.transMap.put(add.target.devId, add);
                    return true;
                }
            }
        }
        
        /**
         * Remove a TransAdd record so the processor can do next other tasks;
         */
        private synchronized void removeTrans(NetTrans.TransDeviceAdd rec) {
            synchronized (this.transMap) {
                this.transMap.remove(rec.target.devId);
            }
        }
        
        private synchronized void processNext() {
            this.queue.size();
            // Only the first caller proceeds; callers arriving while a trans is in flight return
            // at once.
            if (!processing.compareAndSet(false, true)) {
                return;
            }
            // The flag is released in finally only when no trans was taken, as with an empty
            // queue. A taken trans keeps the flag set until finishTrans releases it.
            boolean sent = false;
            try {
                final NetTrans trans = this.queue.poll();
                current = trans;
                if (trans != null) {
                    sent = true;
                    trans.setNetworkListener(this);
                    // Setting this sink as the trans's listener first lets a denial reported by
                    // the trans come back to this sink.
                    if (!network.isAdmin()) {
                        trans.notifyResult(ERROR_SERVER, "PERM_DENY: Only Admin/Owner can do NetTrans.");
                        return;
                    }
                    // A timeout of 0 means none was set; 15000 ms is used instead.
                    if (trans.timeoutMillis == 0) {
                        trans.timeoutMillis = 15000L;
                    }
                    //Start to do the trans
                    trans.execute();

                    // The target device's touch time is recorded after the trans starts, for both
                    // adds and deletes.
                    if (trans instanceof NetTrans.TransDeviceAdd) {
                        network.touchTimestamp(((NetTrans.TransDeviceAdd) trans).target.devId);
                    } else if (trans instanceof NetTrans.TransDeviceDel) {
                        network.touchTimestamp(((NetTrans.TransDeviceDel) trans).target);
                    }
                    
                    // The task acts only if the trans is still current; once finishTrans has
                    // cleared current, a late firing does nothing. For an add it also drops the
                    // join record so a retry can register.
                    timeoutTask = () -> {
                        if (trans == current) {
                            trans.notifyResult(ERROR_TIMEOUT, "TIMEOUT: Trans process timeouted... Consider retry.");
                            if (trans instanceof NetTrans.TransDeviceAdd) {
                                removeTrans((NetTrans.TransDeviceAdd) trans);
                            }
                        }
                    };
                    // Runs on the parallel pool after timeoutMillis, which is never 0 here.
                    Schedulers.getParallelPool().postDelayed(timeoutTask, trans.timeoutMillis);
                }
            } catch (Throwable e) {
                //Ensure the trans will be done with a result
                if (current != null) {
                    // Any throw while starting the trans ends it with a cancelled result, so a
                    // taken trans always gets a result; current is cleared afterwards.
                    current.setNetworkListener(this);
                    current.notifyResult(ERROR_CANCELLED, "Trans process failed with exception: " + e);
                    current = null;
                }
                CoreData.reportError(e);
            } finally {
                if (!sent) {
                    processing.compareAndSet(true, false);
                }
            }
        }

        public GlobalNetwork getNetwork() {
            return network;
        }
        
        /**
         * Pass a reply to the current "add" trans and remove its record;
         */
        public void handleReply(BaseLowInfo msg, boolean removeNode) {
            // Only a current add trans receives replies; its record is removed afterwards so the
            // same device can be joined again.
            NetTrans trans = current;
            if (trans == null) return;
            if (!(trans instanceof NetTrans.TransDeviceAdd)) return;
            
            ((NetTrans.TransDeviceAdd)trans).onReply(msg, removeNode);
            
            this.removeTrans((NetTrans.TransDeviceAdd)trans);
        }
        
        /**
         * Finish trans of type of TransXXX, called from NetTrans;
         * @param trans
         */
        public synchronized void finishTrans(NetTrans trans, int retCode, String retText) {
            if (trans == null) return;
            if (trans instanceof NetTrans.TransDeviceDel) {
                // The status of a deleted target is removed whether or not the trans is the
                // current one.
                network.removeStatus(((NetTrans.TransDeviceDel) trans).target);
            }
            if (trans == current) {
                current = null;
                
                if (timeoutTask != null) {
                    // A timeout result needs no cancel. If cancel fails, the timeout task has
                    // already started, and this call returns without notifying listeners or
                    // releasing the flag.
                    if (retCode == ERROR_TIMEOUT || Schedulers.getParallelPool().cancel(timeoutTask)) {
                        timeoutTask = null;
                    } else {
                        //The task is already running
                        timeoutTask = null;
                        return;
                    }
                }
            }
            
            // Listeners are called on the serial pool, not on the caller's thread.
            Schedulers.getSerialPool().post(() -> {
                listeners.each((listener) -> {
                    listener.onTransFinished(trans, retCode, retText);
                });
            });
            // The flag is released before processNext is posted, so that call can take the next
            // trans; it is queued on the serial pool after the listener callback.
            processing.compareAndSet(true, false);
            
            //Now process next trans...
            Schedulers.getSerialPool().post(() -> {
                processNext();
            });
        }
        
        /**
         * Check joining state of a device; an expired record is removed;
         * 
         * @param devId
         * @return
         */
        public boolean isJoining(UniId devId) {
            synchronized (transMap) {
                NetTrans.TransDeviceAdd rec = this.transMap.get(devId);
                // An expired or absent record is removed as a side effect, so this check also
                // cleans transMap.
                if (rec != null 
                        && System.currentTimeMillis() - rec.occurTime < rec.timeoutMillis) {
                    return true;
                } else {
                    transMap.remove(devId);
                    return false;
                }
            }
        }
        
        /**
         * Drop a duplicated "add" trans for a device already being joined;
         * @param trans
         * @return
         */
        @Override
        protected synchronized boolean canEnqueue(NetTrans trans) {
            boolean go = true;
            
            // Only add trans are checked for duplicates; every other kind is always accepted.
            if (trans instanceof NetTrans.TransDeviceAdd) {
                if (!registerTrans((NetTrans.TransDeviceAdd) trans)) {
                    go = false;
                    // The rejection is reported later on the serial pool, so the caller sees false
                    // before the trans gets its ERROR_UNKNOWN result.
                    Schedulers.getSerialPool().post(() -> {
                        trans.notifyResult(ERROR_UNKNOWN, "Joining trans for device already exist!");
                    });
                }
            }
            
            return go;
        }

        /**
         * Get count of pending trans queues;
         * @return
         */
        public int getActiveCount() {
            // The trans being run has already been polled off the queue, so only waiting trans are
            // counted.
            return this.queue.size();
        }
        
        @Override
        public void process(NetTrans trans) {
            // The argument is not used; processNext takes the head of the queue itself.
            processNext();
        }
    }
    
    /**
     * Snapshots the live lan's state at construction and writes it into baseConf.lanState, so the
     * stored entry matches the state seen here.
     */
    public static class SimpleLan {
        public NetworkConfig.DeviceEntry  baseConf;
        public CommLan      realLan;
        public int          state;
        SimpleLan(NetworkConfig.DeviceEntry conf, CommLan lan) {
            if (conf == null) {
                throw new IllegalArgumentException("SimpleLanConf must be inited with a non-null LanConfig!");
            }
            baseConf = conf;
            realLan = lan;
            state = 0;
            // Without a live lan the state stays 0.
            if (realLan != null) {
                state = realLan.getStateObj().getValue();
            }
            
            baseConf.lanState = state;
        }
        
        boolean isConnected() {
            // State 3 is the only value counted as connected.
            return state == 3;
        }
        boolean isActive() {
            // Lan types 2, 3, 4 and 5 count as active; isEnabled accepts only 2 and 3, a subset of
            // these.
            return baseConf.lanType == 2 
                    || baseConf.lanType == 3
                    || baseConf.lanType == 5
                    || baseConf.lanType == 4
                    ;
        }
        boolean isEnabled() {
            return baseConf.lanType == 2 
                    || baseConf.lanType == 3
                    ;
        }
        @Override
        public String toString() {
            return "{baseConf: " + baseConf + ", realLan: " 
                    + realLan + ", state: " + state + "}";
        }
    }
}
