/*
 * Central facade over one network's persisted configuration. It reads and writes the `config`
 * tables (LAN settings, device records, tags, timers, sessions, users) and wraps each LAN with its
 * live channel. It also hands out 16-bit short ids to new devices and registers those devices
 * under both their UniId and short id. Every change goes through `publishEvent`, which posts the
 * event to the core event bus and then records it in `methodCache`. Some kinds of event also
 * notify listeners. Device setup steps that follow a registration are queued on the serial
 * scheduler pool.
 */
package com.ws.up.frame.network;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.MeshLan;
import com.ws.up.base.comm.NetworkBase;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.ProcCodes;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.OnOffContext;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.device.control.DeviceControl;
import com.ws.up.frame.scene.SceneController;
import com.ws.utils.ErrorCodes;
import com.ws.utils.ISaveRestore;
import com.ws.utils.OrmManager;
import com.ws.utils.Pair2;
import com.ws.utils.Schedulers;
import com.ws.utils.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class GlobalNetwork extends NetworkEventDispatcher implements ISaveRestore {
    /**
     * Backing store for nearly every query in this class; it is null until assigned, so any
     * accessor called before then fails.
     */
    NetworkConfig.DeviceRecord config = null;
    public final NetworkRouter syncer = new NetworkRouter(this);

    /**
     * Timer window of 10 * 60 * 1000 = 600000 ms, that is ten minutes.
     */
    private Util.ElapsedTimer refreshTimer = new Util.ElapsedTimer(10 * 60 * 1000);

    boolean initialized = false;

    /**
     * Snapshot that pairs one LAN's stored settings with its live channel and caches the channel's
     * state code at construction time.
     */
    public static class SimpleLan {

        public NetworkConfig.NetworkSettings baseConf;
        public NetworkBase realLan;
        public int state = 0;

        /**
         * Copies the live channel's state code into `baseConf.lanState` as well, so the stored
         * settings reflect the state read here.
         */
        SimpleLan(NetworkConfig.NetworkSettings lanConf, NetworkBase realLan) {
            if (lanConf == null) {
                throw new IllegalArgumentException("SimpleLanConf must be inited with a non-null LanConfig!");
            }
            this.baseConf = lanConf;
            this.realLan = realLan;
            if (realLan != null) {
                state = realLan.getStateObj().getCode();
            }
            state = realLan.getStateObj().getCode();
            baseConf.lanState = realLan.getStateObj().getCode();
        }

        /**
         * Compares the state code cached at construction, not the channel's current state.
         */
        boolean isConnected() {
            return state == 3;
        }

        /**
         * `lanType` values 2 through 5 count as active; any other type, including 1, returns
         * false.
         */
        boolean isActive() {
            switch (baseConf.lanType) {
                case 2:
                case 3:
                case 5:
                case 4:
                    return true;
            }
            return false;
        }

        /**
         * A narrower set than `isActive`: only `lanType` 2 and 3 are enabled.
         */
        boolean isEnabled() {
            switch (baseConf.lanType) {
                case 2:
                case 3:
                    return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "{" +
                    "baseConf: " + baseConf +
                    ", realLan: " + realLan +
                    ", state: " + state +
                    '}';
        }
    }

    public NetworkConfig.NetworkStatusConfig getDeviceRecord(UniId id) {
        return config.sceneCache.get(id);
    }

    public SceneController getSceneOf(UniId sceneId){
        return sceneCache.get(sceneId);
    }

    /**
     * Builds a `SceneController` on demand from the stored record for the key and returns null
     * when no record exists, so `getSceneOf` yields null for unknown ids.
     */
    private Util.TimedCache<UniId, SceneController> sceneCache = new Util.TimedCache<>(30000, (key, old, time) -> {
        NetworkConfig.NetworkStatusConfig record = getDeviceRecord(key);
        if (record == null) return null;
        return new SceneController(this, record);
    });

    /**
     * Short ids reserved outside `indexToNetworkId`; `generateShortId` treats both sets as taken.
     */
    public Set<Integer> usedShortIds = new HashSet<>();
    protected Map<CommAddr, UniId> addrToId = new HashMap<>();
    private HashMap<UniId, Long> updateTimes = new HashMap<>();
    private Util.TimedCache<UniId, Double> weightCache = new Util.TimedCache<>(120000L, 2048, NodeWeightLoader.INSTANCE);

    protected Map<UniId, NetworkBase.LanInfo> getLanMap() {
        return CoreData.getInstance().lanManager.getLanInfoMap();
    }

    public int getRank(UniId netId) {
        return config.sceneItemCache.countByNode(netId);
    }

    public List<SimpleLan> getSimpleLans() {
        List<SimpleLan> result = new LinkedList<>();
        // Collects every key of `itemCache`; a row lacking the key column maps to `new UniId(0L,
        // 0L)`, which then finds no channel and is skipped.
        List<UniId> indexs = config.itemCache.mapRows(
                (OrmManager.RowMapper<UniId>) row -> (UniId) row.get(config.itemCache.getKeyColumn(), new UniId(0L, 0L)),
                (OrmManager.EntityMapper.ColumnBuilder) null);
        for (UniId lanId : indexs) {
            NetworkBase lan = getCommChannel(lanId);
            if (lan == null) continue;
            NetworkConfig.NetworkSettings lanConf = config.itemCache.get(lanId);
            // `fixKey` accepts null and returns it unchanged, so calling it before the null check
            // is harmless; it may replace a mesh password in place.
            fixKey(lanConf);
            if (lanConf == null) continue;
            result.add(new SimpleLan(lanConf, lan));
        }
        return result;
    }

    /**
     * A device of id type 2 counts as orphaned when neither it nor any member of its group has
     * address info via `getCollectiveInfo`.
     */
    public List<NetworkConfig.DeviceBaseConfig> getOrphanDevices() {
        List<UniId> ids = getIdsByType(2);
        List<NetworkConfig.DeviceBaseConfig> result = new ArrayList<>();
        for (UniId id : ids) {
            if (getCollectiveInfo(id) == null)
                result.add(getConfigOrLocal(id));
        }
        return result;
    }

    public List<NetworkConfig.NetworkLinkConfig> getLinks(UniId nodeId) {
        return config.sceneItemCache.listByNode(nodeId);
    }

    /**
     * Selects the rows of `tagCache` whose `role` column equals 2.
     */
    public List<NetworkConfig.DeviceBaseConfig> getSubDevices() {
        NetworkConfig.DeviceTable table = config.tagCache;
        OrmManager.EntityMapper.ColumnBuilder columns = new OrmManager.EntityMapper.ColumnBuilder();
        columns.put("role", Integer.valueOf(2));
        return table.select(columns);
    }

    public List<NetworkConfig.NetworkLinkConfig> getLinksOf(UniId lanId) {
        OrmManager.EntityMapper.ColumnBuilder columns = new OrmManager.EntityMapper.ColumnBuilder();
        columns.put("targetId", lanId);
        return config.sceneItemCache.select(columns, null);
    }

    /**
     * Returns null when neither stored nor local config exists for the node; otherwise it returns
     * that config's TLV holder.
     */
    public NetworkConfig.ProtocolHolder getDeviceInfo(UniId nodeId) {
        NetworkConfig.DeviceBaseConfig conf = getConfigOrLocal(nodeId);
        if (conf == null) return null;
        return conf.getTlvs();
    }

    public List<UniId> getRecordIds() {
        return config.sceneCache.getKeys();
    }

    public NetworkConfig.TagItem getProfile(UniId itemId) {
        return config.tagItemCache.get(itemId);
    }


    public List<NetworkConfig.NetworkStatusConfig> getAllRecords() {
        return getOneOffConfigs(false);
    }

    public int getCount(UniId profileId) {
        return config.targetTagCache.countByProfile(profileId);
    }

    public List<UniId> getProfileIds() {
        return config.tagItemCache.getKeys();
    }

    public int getProfileCount() {
        return config.tagItemCache.count();
    }

    public List<NetworkConfig.TargetTag> getSubItems(UniId profileId) {
        return config.targetTagCache.listByProfile(profileId);
    }

    public List<NetworkConfig.TagItem> getAllProfiles() {
        return getProfiles(-1);
    }

    public List<NetworkConfig.TargetTag> getSubItemsOf(UniId nodeId) {
        return config.targetTagCache.listByNode(nodeId);
    }

    public int getSubItemCount(UniId typeId) {
        return config.targetTagCache.countByNode(typeId);
    }

    public NetworkConfig.DeviceRootConfig getSettings() {
        return settingsHolder.get();
    }

    public NetworkConfig.TimerConfig getTimerConfig(UniId id) {
        return config.timerCache.get(id);
    }

    public String getSelfName() {
        return getRoleName(getManagerId());
    }

    /**
     * The owner never comes from `userIndex`: a fresh owner role is built with the network id,
     * while every other user is looked up.
     */
    public NetworkConfig.UserConfig.UserRole getRoleInfo(UniId user) {
        if (config.ownerId.equals(user)) {
            return new NetworkConfig.UserConfig.UserRole(user, getLocalId(), "network.user.role.owner");
        }
        return config.cacheHolder.userIndex.get(user);
    }

    public List<NetworkConfig.UserConfig.UserRole> getAllRoles() {
        return config.cacheHolder.userIndex.getAll();
    }

    public UniId getLocalId() {
        return config.networkId.clone();
    }

    /**
     * A user with no role record reports the quit role string instead of null, so callers compare
     * strings without null checks.
     */
    public String getRoleName(UniId target) {
        NetworkConfig.UserConfig.UserRole record = getRoleInfo(target);
        return record != null ? record.role : "network.user.role.quit";
    }

    private boolean hasRoleOf(UniId target, String[] roles) {
        String role = getRoleName(target);
        for (String r : roles) if (r.equals(role)) return true;
        return false;
    }

    public List<NetworkConfig.DeviceBaseConfig> getChildren(UniId id) {
        return getChildrenOf(getConfigOrLocal(id));
    }

    public boolean isSelfManager() {
        return isManager(getManagerId());
    }

    /**
     * Checks the node and its group members and skips any without config; when several have
     * address info, the one met last in the set's iteration order is returned.
     */
    public NetworkConfig.WifiLink getCollectiveInfo(UniId nodeId) {
        Set<UniId> nodes = getGroupMembers(nodeId);
        nodes.add(nodeId);
        NetworkConfig.WifiLink result = null;
        for (UniId node : nodes) {
            if (getConfigOrLocal(node) == null) continue;
            NetworkConfig.WifiLink info = findAddrConf(node);
            if (info != null) result = info;
        }
        return result;
    }

    public boolean isNetworkReady() {
        return getSchedule().isReady();
    }

    public boolean isRootUser() {
        return UniId.STAMP_ID.equals(getManagerId());
    }

    public boolean isManager(UniId userId) {
        return hasRoleOf(userId, new String[]{
                "network.user.role.owner", "network.user.role.admin"
        });
    }

    public boolean isConnectedAny() {
        return getActiveLans().size() > 0;
    }

    public boolean isSystemId(UniId id) {
        return SysConfig.systemUserId.equals(id);
    }

    /**
     * True when any LAN is active or, failing that, when the schedule reports ready.
     */
    public boolean isOnline() {
        return isConnectedAny() || Boolean.valueOf(isNetworkReady());
    }

    public boolean isInMeshLan(UniId group) {
        for (SimpleLan slan : getActiveLans()) {
            NetworkBase l = slan.realLan;
            if (l == null || !(l instanceof MeshLan)) continue;
            if (((MeshLan) l).hasGroup(group)) return true;
        }
        return false;
    }

    public boolean isOwner() {
        return getOwnerId() != null && getOwnerId().equals(getManagerId());
    }

    public boolean hasMember(UniId uId) {
        return config.hasAccess(uId);
    }

    boolean isGroupAllowed(UniId groupId) {
        return isGroupAllowedInternal(groupId, true);
    }

    /**
     * `String.split` drops trailing empty strings, so "a,b," yields two roles; null labels give an
     * empty array.
     */
    public String[] getCustomRoles() {
        String roleStr = config.labels;
        if (roleStr != null) {
            return roleStr.split(",");
        }
        return new String[0];
    }

    public String getRoleString() {
        return config.labels;
    }

    boolean isGroupDenied(UniId groupId) {
        return isGroupDeniedInternal(groupId, true);
    }

    public String getNetworkName() {
        return config.name;
    }

    /**
     * Removes the host entry and then publishes a route deletion, which also records the event
     * through `publishEvent`.
     */
    void dropMember(UniId userId) {
        config.lanHostCache.remove(userId);
        publishEvent(new NetworkEvent.RouteRequests.DeleteRouteRequest(this, userId, null));
    }

    public UniId getOwnerId() {
        return config.ownerId;
    }

    /**
     * Clears both the role and permission entries of the user; a null id is ignored.
     */
    void removeMember(UniId userId) {
        if (userId == null) return;
        config.cacheHolder.userIndex.delete(userId);
        config.cacheHolder.permissionIndex.delete(userId);
    }

    void removeGroupMember(UniId groupId) {
        if (groupId == null) return;
        config.cacheHolder.permissionIndex.delete(groupId);
    }

    public boolean hasLanConnection() {
        return hasAnyConnection(false);
    }

    /**
     * Returns -1 for an id that has no short id in `networkIdToIndex`.
     */
    public int getShortId(UniId id) {
        Integer id_ = config.networkIdToIndex.get(id);
        return id_ == null ? -1 : id_;
    }

    /**
     * Compares wall-clock millis with `nextFullSyncUtc`; a value of 0 makes the network count as
     * expired at once.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() >= config.nextFullSyncUtc;
    }

    public UniId getHomeId() {
        return config.usingGroup;
    }

    int applyRecord(NetworkConfig.NetworkStatusConfig cr, Map<String, Object> ps) {
        // Existence must be checked before the `put` below, because afterwards the record is
        // always present; the flag picks change code 2 for a replaced record and 0 for a new one.
        boolean issue = config.sceneCache.contains(cr.sceneID);
        // Properties are merged into the record before it is stored and submitted, so the cache,
        // the submitted event and the listener all see the updated values.
        cr.readProps(ps);
        config.sceneCache.put(cr.sceneID, cr);
        RunStatusSubmitRequest event = new RunStatusSubmitRequest(this, cr);
        // republish locally when the submit did not succeed
        submitTask(event, (req, code, data) -> {
            if (code != ErrorCodes.CommonCodes.ok)
                publishEvent(event);
        });
        DeviceListener.onRecordChanged(this, cr, issue ? 2 : 0);
        // Always reports success; a failed submit shows up only through the local republish in the
        // callback.
        return ErrorCodes.CommonCodes.ok;
    }

    /**
     * When allocation is requested and `allocShortId` fails, its error code is returned and the
     * record is neither stored nor submitted.
     */
    int applyRecordChecked(boolean needAlloc, NetworkConfig.NetworkStatusConfig cr, Map<String, Object> ps) {
        if (needAlloc) {
            int code = allocShortId(cr);
            if (code != ErrorCodes.CommonCodes.ok) return code;
        }
        return applyRecord(cr, ps);
    }

    public UniId getHomeGroupId() {
        return config.usingGroup;
    }

    NetworkConfig.DeviceBaseConfig createDevice(int type, String name, Map<String, Object> props, UniId parentId) {
        return createDeviceWithFlag(type, name, props, parentId, false);
    }

    // keeps the upper bits of the local id and replaces the low 16 bits
    private UniId buildUniId(int id) {
        // Example: shrunk local value 0xABCD1234 with id 0x12345 gives 0xABCD0000 | 0x2345 =
        // 0xABCD2345, because the id is masked to 16 bits as well.
        long l = getLocalId().toShrunk().getValue();
        return new UniId.ShrunkUniId(((l & (~0xFFFFL)) | (id & 0xFFFF))).toUniId();
    }

    private boolean isAllZero(byte[] array) {
        if (array == null) return true;
        for (byte b : array) if (b != 0) return false;
        return true;
    }

    // mesh key derived by XOR-ing the global key with the local key
    private byte[] xorKeyBytes() {
        // Clones the stored bytes so the XOR below does not alter the saved configuration; the
        // result always has the length of the first key.
        byte[] glk = (byte[]) getLanConfigByName("GLK1").data.clone();
        byte[] uak = getLanConfigByName("UAK1").data;
        // The second key repeats cyclically: with a 4-byte first key and a 2-byte second key,
        // bytes 0 and 2 use byte 0 of the second key, and bytes 1 and 3 use byte 1.
        for (int i = 0; i < glk.length; i++) {
            glk[i] = (byte) (glk[i] ^ uak[i % uak.length]);
        }
        return glk;
    }

    /**
     * Runs only for LANs with stored settings; a channel without settings is ignored.
     */
    private void updateLanState(NetworkBase lan) {
        NetworkConfig.NetworkSettings s = getLanConfig(lan.getUniId());
        if(s == null) return;
        // State 7 is sticky: once stored, it is never overwritten from the live channel, and no
        // timestamp, persistence or publish happens.
        if (s.lanState != 7) {
            s.lanState = lan.getStateObj().getCode();
            s.lastUpdateUtc = System.currentTimeMillis();
            config.itemCache.put(s.lanId, s);
            if (SysConfig.publishLanState) publishEvent(new SingleLanConfigEvent(this, s, true));
        }
        // Acts on the stored state after the update. In state 3 with `linkType` 1 it opens a comm
        // for each linked host address. In state 7 it adds the LAN as a device unless its
        // `lanType` is 1.
        switch (s.lanState) {
            case 3:
                if (s.linkType == 1) {
                    for (NetworkConfig.DeviceEventList node : getLanLinks(s.lanId)) {
                        lan.createComm(node.hostAddr);
                    }
                }
                break;
            case 7:
                if (s.lanType != 1) {
                    addDevice(s);
                }
                break;
        }
    }

    /**
     * Derives one combined device type for a group from its members' resolved types. Records with
     * no type or a zero short id are skipped.
     */
    private void updateDType(NetworkConfig.ContentTrans rec) {
        if (rec == null || rec.type <= 0 || rec.shortId == 0) return;
        int type = -1;
        List<NetworkConfig.ColorRecord> subs = getRouteEntries(rec.groupId);
        for (NetworkConfig.ColorRecord sub : subs) {
            if (sub == null) continue;
            NetworkConfig.DeviceBaseConfig conf = getConfigOrLocal(sub.devId);
            if (conf == null) continue;
            int type_ = conf.getResolvedType();
            // Members whose type equals the running value change nothing; the first member seen
            // while the value is still non-positive is adopted as is, without merging.
            if (type == type_) continue;
            if (type <= 0) {
                type = type_;
                continue;
            }
            type = mergeType(type, type_);
            // A merge result of -2 ends the scan early, since no later member is looked at.
            if (type == -2) break;
        }
        final int ntype = type;
        // Writes only on change; a group with no usable members keeps -1, which is then stored if
        // `dType` differs.
        if (rec.dType != ntype) {
            updateRecord(rec, new HashMap<String, Object>() {{
                put("dType", ntype);
            }});
        }
    }

    /**
     * Every event is stored in `methodCache` under its network id and method signature; only the
     * kinds listed below also produce a listener notification.
     */
    private void recordEvent(NetworkEvent event) {
        if (event == null) return;
        NetworkConfig.MethodItem re = NetworkSyncManager.toRecord(event);
        config.methodCache.put(re.networkId, re.methodSignature(), re);
        if (event instanceof DeleteDeviceRequest ||
                event instanceof DeviceJoinEvent ||
                event instanceof DeviceRenameEvent ||
                event instanceof GroupAddEvent ||
                event instanceof GroupDeleteEvent ||
                event instanceof GroupRenameEvent ||
                event instanceof GroupMemberAddEvent ||
                event instanceof GroupMemberDeleteEvent ||
                event instanceof NetworkEvent.RunStatusRequests.DeleteRunStatusRequest ||
                event instanceof NetworkEvent.RunStatusRequests.UpdateRunStatusRequest ||
                event instanceof NetworkEvent.RunStatusRequests.DeviceRunStatusEvent ||
                event instanceof NetworkEvent.RunStatusRequests.RemoveDeviceStatRequest ||
                event instanceof SetDeviceTimerConfigRequest ||
                event instanceof DeleteDeviceTimerConfigRequest ||
                event instanceof DeviceTimerAddEvent ||
                event instanceof DeviceTimerDeleteEvent ||
                event instanceof TagAddEvent ||
                event instanceof TagRenameEvent ||
                event instanceof TagDeleteEvent ||
                event instanceof TagMemberAddEvent ||
                event instanceof TagMemberDeleteEvent ||
                event instanceof UserJoinEvent ||
                event instanceof UserLeaveEvent) {
            notifyListeners(new NetworkConfig.NetworkNotification(getLocalId(), re));
        }
    }

    /**
     * Copies a reported status into the device's session, and keeps the "onOff" flag in step with
     * it. Nothing happens when the device has no session.
     */
    private void applyDeviceAttr(BaseDevice device, NetworkConfig.RunStatusItem stat, boolean callListener) {
        if (device == null || stat == null) return;
        NetworkConfig.NetworkSessionConfig session = getSessionConfig(device.getUniId());
        if (session == null) return;
        if (stat instanceof NetworkConfig.NetworkSessionConfig.OnOffStat) {
            session.on = ((NetworkConfig.NetworkSessionConfig.OnOffStat) stat).isOn();
            setDeviceFlag(device.getUniId(), "onOff", Boolean.valueOf(session.on));
        } else if (stat instanceof NetworkConfig.NetworkSessionConfig.RgbcwStat) {
            boolean on = !((NetworkConfig.NetworkSessionConfig.RgbcwStat) stat).getColor().isOff();
            // For colour status, on means the colour is not off; the flag is written only when
            // this differs from the session's stored value.
            if (session.on != on)
                setDeviceFlag(device.getUniId(), "onOff", Boolean.valueOf(on));
        }
        // Any failure while adding the stat is swallowed, so the listener below is still
        // scheduled.
        try {
            session.addStat(stat);
        } catch (Throwable ignore) {
        }
        // The change listener runs later on the serial pool and re-reads the device config at that
        // time.
        if (callListener)
            Schedulers.getSerialPool().execute(() -> DeviceListener.onDeviceChanged(this, getConfigOrLocal(device.getUniId()), 18));
    }

    // appends the lowest free trailing number to the prefix
    private String generateName(String prefix) {
        // Numbers are taken from the last space-separated word of every tag name, whatever its
        // prefix; names whose last word is not an integer are skipped.
        List<String> names = config.tagCache.mapColumn(null, "name", (row) -> row.get("name", ""));
        TreeSet<Integer> sets = new TreeSet<>();
        for (String name : names) {
            String[] parts = name.split(" ");
            if (parts.length > 0) {
                try {
                    sets.add(Integer.parseInt(parts[parts.length - 1]));
                } catch (Throwable ignore) {
                }
            }
        }
        names.clear();
        int c = getNodeCount();
        // Searches downward from the node count first: with count 3 and names ending in 1 and 3, 3
        // is taken and 2 is returned as "prefix 2".
        for (int i = c; i > 0; i--) {
            if (!sets.contains(i)) return prefix + " " + i;
        }
        // When every number from 1 to the count is taken, the search continues upward from count +
        // 1 to 0x7FFE; if those are all taken too, the bare prefix is returned.
        for (int i = ++c; i < 0x7FFF; i++) {
            if (!sets.contains(i)) return prefix + " " + i;
        }
        return prefix;
    }

    private final Object lock = new Object();
    Map<String, Pair2<Boolean, NetworkConfig.RunStatusItem>> callbacksByKey
            = new HashMap<>();

    private List<NetworkConfig.NetworkSettings> fixKeys(List<NetworkConfig.NetworkSettings> list) {
        if (list == null) ;
        else for (NetworkConfig.NetworkSettings item : list)
            fixKey(item);
        return list;
    }

    private void publishEvent(NetworkEvent evt) {
        if (evt != null) {
            CoreData.getInstance().eventBus.post(evt);
            recordEvent(evt);
        }
    }

    private NetworkConfig.NetworkSettings fixKey(NetworkConfig.NetworkSettings lan) {
        NetworkConfig.SubjectBase item = lan != null ? lan.getExtendConfig() : null;
        if (item instanceof NetworkConfig.MeshLanConfig) {
            NetworkConfig.MeshLanConfig config = (NetworkConfig.MeshLanConfig) item;
            if (isAllZero(config.password)) {
                byte[] b = config.password;
                config.password = xorKeyBytes();
            }
        }
        return lan;
    }

    /**
     * Type 0 uses id type 1, and types 1, 2 and 3 use id type 2. Any other type uses -1, for which
     * `computeShortId` returns -1, so the fallback allocator is consulted.
     */
    private int generateShortId(UniId netId, int type) {
        int idType = 1;
        if (type != 0) {
            if (type != 1 && type != 2 && type != 3) {
                idType = -1;
            } else {
                idType = 2;
            }
        }
        TreeSet<Integer> set = new TreeSet<>();
        // Holding the `config` lock keeps the taken set and the chosen id consistent with
        // concurrent registrations that also lock `config`.
        synchronized (config) {
            set.addAll(config.indexToNetworkId.keySet());
            set.addAll(usedShortIds);
            int shortId = computeShortId(netId, idType);
            // The hashed id is kept unless it is negative or already used by a device or in
            // `usedShortIds`; otherwise `nextFreeShortId` picks one.
            if (shortId < 0 || set.contains(shortId)) shortId = nextFreeShortId(idType);
            // A result outside 0..0xFFFF ends in the RuntimeException below instead of being
            // returned.
            if (shortId >= 0 && shortId <= 0xFFFF) return shortId;
        }
        throw new RuntimeException("Generate new shortId failed for idType:" + idType + "...");
    }

    // type 1 maps into 0x8001..0x87FE, type 2 into 0x9000..0xF7FF
    private int computeShortId(UniId netId, int type) {
        // Hash of the shrunk network id into a fixed window; collisions are resolved by the
        // caller, not here.
        if (netId == null) return -1;
        long id;
        int base;
        long reg;
        switch (type) {
            case 1:
                base = 0x8001;
                id = netId.toShrunk().getValue();
                reg = 0x7FE;
                break;
            case 2:
                base = 0x9000;
                id = netId.toShrunk().getValue();
                // Clearing bits above bit 30 keeps the modulo non-negative. Example: 0x12345 %
                // 0x6800 = 0x5345, plus 0x9000 gives 0xE345.
                id &= 0x7FFFFFFFL;
                reg = 0x6800;
                break;
            default:
                return -1;
        }
        // For type 1, the same value gives 0x12345 % 0x7FE = 0x38D, plus 0x8001 gives 0x838E.
        return (int) (id % reg) + base;
    }

    /**
     * Acts only when both stored settings and live LAN info exist for the id, and always returns
     * true whether or not anything was loaded.
     */
    private boolean loadDevice(UniId nodeId) {
        NetworkConfig.NetworkSettings lan = config.itemCache.get(nodeId);
        fixKey(lan);
        if (lan != null) {
            NetworkBase.LanInfo callback = CoreData.getInstance().lanManager.getLanInfo(lan.lanId);
            if (callback != null) {
                DeviceListener.onLanLoaded(this, lan, callback);
                // For `lanType` 1, each sub-device with `linkType` 1 gets a short-id address bound
                // to this LAN and is passed to `handleAddr`.
                if (lan.lanType == 1) for (NetworkConfig.DeviceBaseConfig sub : getSubDevices()) {
                    if (sub.linkType == 1) {
                        CommAddr addr = new CommAddr(new CommAddr.ShortIdAddr(sub.shortId), sub.linkType);
                        addr.setShortIdAndIds(sub.shortId, sub.devId, lan.lanId);
                        handleAddr(sub, addr, 4, 4);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Deletes only rows whose `targetId` is this id and whose `targetType` is "group"; rows of
     * other target types with the same id stay.
     */
    private void removeGroupRefs(UniId id) {
        if (id == null) return;
        OrmManager.EntityMapper.ColumnBuilder columns = new OrmManager.EntityMapper.ColumnBuilder();
        columns.add(id, "targetId");
        columns.add((Object) "group", "targetType");
        config.targetRefs.removeWhere(columns, "");
    }

    /**
     * Same filter as `removeGroupRefs`, but it applies to `targetLinks`.
     */
    private void removeGroupLinks(UniId id) {
        if (id == null) return;
        OrmManager.EntityMapper.ColumnBuilder columns = new OrmManager.EntityMapper.ColumnBuilder();
        columns.add(id, "targetId");
        columns.add((Object) "group", "targetType");
        config.targetLinks.removeWhere(columns, "");
    }

    private void insertDevice(NetworkConfig.DeviceBaseConfig dev) {
        // Both the UniId and the short id must be unused; a clash in either map throws before any
        // state changes.
        if (config.networkIdToIndex.get(dev.devId) != null || config.indexToNetworkId.get(dev.shortId) != null) {
            throw new IllegalArgumentException("Cannot add device with existed uniId(" + dev.devId + ") or shortId(" + dev.shortId
                    + ").");
        }
        boolean restored = dev.isRestored();
        // Fills both index maps before the tag table, so lookups by either key work when the join
        // event and the added callback fire.
        Runnable register = () -> {
            config.networkIdToIndex.put(dev.devId, dev.shortId);
            config.indexToNetworkId.put(dev.shortId, dev.devId);
            config.tagCache.put(dev.devId, dev);
            publishEvent(new DeviceJoinEvent(this, dev));
            DeviceListener.onDeviceAdded(this, dev);
            // Virtual devices stop after registration: no switch-on or refresh is queued for them.
            if (dev.isVirtual()) {
                return;
            }
            // Both steps look up the device or control again when they run, so a device removed in
            // the meantime is skipped. The delays order them switch-on, refresh, switch-on,
            // refresh at 382, 618, 1024 and 1382 ms.
            Runnable refreshState = () -> {
                BaseDevice device = getDeviceOf(dev.devId);
                if (device != null) {
                    device.refresh((ProcCodes.StatusCallback) null);
                }
            };
            Runnable switchOn = () -> {
                DeviceControl control = getControl(dev.devId);
                if (control != null) {
                    control.execute(new OnOffContext(true), null);
                }
            };
            // each step runs twice at staggered delays
            Schedulers.getSerialPool().postDelayed(switchOn, 382L);
            Schedulers.getSerialPool().postDelayed(refreshState, 618L);
            Schedulers.getSerialPool().postDelayed(switchOn, 1024L);
            Schedulers.getSerialPool().postDelayed(refreshState, 1382L);
        };
        int deviceClass = dev.deviceClass;
        // Device classes other than 0, 1 and 2 get a timer config and a session, unless the device
        // was restored. All other devices are only registered.
        if (deviceClass != 0 && deviceClass != 2 && deviceClass != 1 && !restored) {
            applyState(dev.devId, (com.ws.up.base.protocol.packets.StatePacket) null);
            long currentTimeMillis = System.currentTimeMillis();
            // Registration, timer setup and session creation run under one `config` lock, so other
            // code that locks `config` sees either none of them or all of them.
            synchronized (config) {
                register.run();
                // A single timer item at index 0, named "t 0" with state 0, is created and
                // published after its parent timer config.
                NetworkConfig.TimerConfig timers = new NetworkConfig.TimerConfig(getLocalId(), dev.devId, dev.shortId, 1);
                config.timerCache.put(dev.devId, timers);
                publishEvent(new SetDeviceTimerConfigRequest(this, timers, true));
                for (int i = 0; i < 1; i++) {
                    try {
                        NetworkConfig.TimerItem item = new NetworkConfig.TimerItem(getLocalId());
                        item.devId = dev.devId;
                        item.index = i;
                        item.setName("t " + i, " ");
                        item.state = 0;
                        item.setSchedule(new NetworkConfig.TimerSchedule(item));
                        timers.items.put(Integer.valueOf(i), item);
                        publishEvent(new DeviceTimerAddEvent(this, item, true));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                NetworkConfig.NetworkSessionConfig session = new NetworkConfig.NetworkSessionConfig(getLocalId());
                session.devId = dev.devId;
                config.sessionCache.put(dev.devId, session);
                // The run-status update carries the time read before the lock was taken.
                publishEvent(new NetworkEvent.RunStatusRequests.UpdateRunStatusRequest(this, session, currentTimeMillis));
                return;
            }
        }
        register.run();
    }

    private final NetworkStatus laneStore =
            new NetworkStatus();

    private Util.PeriodicTask fastTask, refreshTask;
    private Util.ElapsedTimer cooldown;
    public final GlobalNetwork.EventSink events;

    /**
     * Recomputes gateway and connectivity flags, stores them in `laneStore` and dispatches them.
     * Sub-devices are examined only when an active owner exists.
     */
    private void updateNetworkState() {
        boolean gwa = hasActiveOwner();
        boolean hasLan = getActiveLanConfs().size() > 0;
        boolean hasGrp = getLanList().size() > 0;
        boolean lgw = false, wgw = false;
        // `lgw` needs a deliverable session and a non-empty LAN list, while `wgw` needs a relayed
        // session and an active LAN config. The loop stops once both are found.
        if (gwa) {
            for (NetworkConfig.DeviceBaseConfig node : getSubDevices()) {
                BaseDevice d = getDeviceOf(node.devId);
                NetworkRouter.RouteResult groupProt = d != null ? d.getSession() : null;
                if (groupProt == null) continue;
                if (!lgw) lgw = groupProt.isDeliverable() && hasGrp;
                if (!wgw) wgw = groupProt.isRelayed() && hasLan;
                if (lgw && wgw) break;
            }
            // With an active LAN config, the refresh task is scheduled again; it is cancelled
            // first only when `laneStore` had no gateway and one has just been found.
            if (hasLan) {
                if (!laneStore.hasGateway() && (lgw || wgw))
                    refreshTask.cancel();
                refreshTask.schedule();
            }
        }
        // The active-LAN-config flag is stored as `hasWan` and the LAN-list flag as `hasLan`,
        // before listeners are told through `gatewayDispatcher`.
        laneStore.readyGateway = gwa;
        laneStore.hasLan = hasGrp;
        laneStore.hasWan = hasLan;
        laneStore.lanGateway = lgw;
        laneStore.wanGateway = wgw;
        gatewayDispatcher.dispatch(this);
    }

    public long getCurrentTime() {
        // Root users get the wall clock; everyone else gets the last incremental sync time, which
        // stays fixed until the next sync.
        return isRootUser() ? System.currentTimeMillis() : config.lastIncSyncUtc;
    }
}
