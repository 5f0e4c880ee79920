/*
 * Keeps the root configuration record `config` and works with its caches: it builds device,
 * network and address configuration objects, filters the caches by column to list LANs, triggers,
 * timers, scenes and connections, and submits transactions whose callbacks change the caches only
 * when they succeed. After a cache changes, listeners are usually told through NetworkEvents,
 * often from the serial task pool so that they run after the caller returns. Most methods read
 * `config` directly, so the record must be loaded before they are called. Two expiring caches fill
 * themselves on demand: snapshots by name, and scene controllers by scene ID. Only the
 * address-to-ID map is saved and restored through ISaveRestore.
 */
package com.ws.up.frame.network;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.CommLan;
import com.ws.up.base.comm.DeviceLowInfo;
import com.ws.up.base.comm.NetDeviceLowInfo;
import com.ws.up.base.comm.ScanDevice;
import com.ws.up.base.protocol.UniIdTlv;
import com.ws.up.base.protocol.tlv.NodeTlv;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.NetParams;
import com.ws.up.frame.ProcCodes;
import com.ws.up.frame.TransRecord;
import com.ws.up.frame.TransactionQueue;
import com.ws.up.frame.UniId;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.device.LinkStatus;
import com.ws.up.frame.scene.SceneController;
import com.ws.up.frame.session.DeviceGroup;
import com.ws.utils.ErrorCodes;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;
import com.ws.utils.NetworkCheck;
import com.ws.utils.OrmManager;
import com.ws.utils.TaskPool;
import com.ws.utils.UnsignedConversions;
import com.ws.utils.Util;
import com.ws.utils.ValueCallback;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The manager of all network objects and their configurations. It holds
 * configurations of devices, networks, groups, scenes, timers and other
 * objects, and bridges them with the device objects managed by
 * {@link BaseDevice} and the comm package.
 */
public final class GlobalNetwork
    extends NetworkEventDispatcher
    implements ISaveRestore
{

    /**
     * Pairs a LAN configuration entry with its live channel, and keeps the channel's state code as
     * it was when the pair was built; later changes to the channel do not reach this object.
     */
    public static class SimpleLan
    {
        public NetworkConfig.DeviceEntry baseConf = null;
        public CommLan realLan = null;
        /**
         * Holds the channel's state code from construction time; isConnected treats the value 3 as
         * connected.
         */
        public int state = 0;


        /**
         * The conf argument must not be null. The state code read from the channel is written both
         * here and into conf.lanState, so the configuration entry shows the same state as this
         * wrapper from then on.
         */
        SimpleLan(NetworkConfig.DeviceEntry conf, CommLan lan)
        {
            // Checked first, so no field is set when the configuration is missing.
            if(conf == null)
                throw new IllegalArgumentException("SimpleLanConf must be inited with a non-null LanConfig!");

            this.baseConf = conf;
            this.realLan = lan;
            this.state = 0;

            if(this.realLan != null)
                this.state = this.realLan.getStateObj().getCode();

            this.state = lan.getStateObj().getCode();
            conf.lanState = lan.getStateObj().getCode();
        }


        /**
         * Uses the stored state code rather than asking the channel again, so the result can be
         * out of date if the channel changed after construction.
         */
        boolean isConnected()
        {
            return this.state == 3;
        }


        /**
         * True for lanType 2, 3, 4 and 5. isEnabled accepts only 2 and 3, so every enabled LAN is
         * also active, but type 4 or 5 is active without being enabled.
         */
        boolean isActive()
        {
            int type = baseConf.lanType;
            return type == 2
                || type == 3
                || type == 5
                || type == 4;
        }


        boolean isEnabled()
        {
            int type = baseConf.lanType;
            return type == 2
                || type == 3;
        }


        @Override
        public String toString()
        {
            return "{"
                + "baseConf: " + this.baseConf
                + ", realLan: " + this.realLan
                + ", state: " + this.state
                + "}";
        }

    }


    /** The root record of the configuration. */
    NetworkConfig.DeviceRecord config = null;
    /** The syncer for the global network. */
    public final NetworkRouter syncer = new NetworkRouter(this);
    /** The timer to control the refresh cycle of the network configurations. */
    private Util.ElapsedTimer refreshTimer = new Util.ElapsedTimer(600000L);
    /** The flag indicates the network is loaded with initial configurations */
    boolean initialized = false;
    /** Snapshots by name, loaded from the configuration record or created empty. */
    private Util.ExpiringCache<String, NetworkConfig.DeviceSnapshot> configCache = new Util.ExpiringCache<>(60000L,
        (name, old, time) -> {
            // Runs when a name is missing or has expired after 60000 ms. It takes the snapshot
            // from the record's snapshot cache, and otherwise creates an empty one for the local
            // ID with the given name and 0, so this loader never returns null.
            NetworkConfig.DeviceSnapshot cached = config.snapshotCache.getCached(name);
            return cached == null ? new NetworkConfig.DeviceSnapshot(getLocalId(), name, 0) : cached;
        });
    /** Scene controllers by scene ID, built from the scene configurations. */
    private Util.ExpiringCache<UniId, SceneController> sceneControllers = new Util.ExpiringCache<>(30000L,
        (sceneId, old, time) -> {
            // Returns null when no scene configuration exists for the ID, so a lookup in this
            // cache can yield null. A controller that is found is rebuilt after 30000 ms.
            NetworkConfig.NetworkStatusConfig sceneConf = getSceneConfig(sceneId);
            if(sceneConf == null)
                return null;
            return new SceneController(this, sceneConf);
        });
    /**
     * queryStatus posts a TransDeviceModify here to store a newly learned IR key count.
     */
    public final GlobalNetwork.EventQueue events;


    /**
     * Restores only the address-to-ID map, under the key "cachedAddrIdMap". The returned map
     * replaces the field, and the method returns this object.
     */
    @Override
    public Object restore(Map<String, Object> map)
    {
        this.addrToId = ISRUtil.restoreMap(this.addrToId, "cachedAddrIdMap", map);
        return this;
    }


    /**
     * The cached map of device addresses to their IDs, saved and restored with
     * this object.
     */
    protected Map<CommAddr, UniId> addrToId = new HashMap<>();


    /**
     * Get all the LAN/channel configuration records by their type.
     * 
     * @param type The type of the LAN/channel.
     * @param onlyEnabled If only to return the connected ones.
     * @return The LAN list.
     */
    public List<SimpleLan> getLanConfigs(int type, boolean onlyEnabled)
    {
        // Type 4 is handled apart from the configuration table; every other type is found by a
        // column query on the item cache.
        List<SimpleLan> result = new LinkedList<>();

        // For type 4 the channel registered under SysConfig.appId is used, so the list holds at
        // most one entry, and onlyEnabled is not applied to it.
        if(type == 4)
        {
            CommLan lanObj = getCommChannel(SysConfig.appId);
            if(lanObj != null)
                result.add(new SimpleLan(lanObj.getConfig(), lanObj));
        }

        else
        {
            // Selects the rows whose lanType column equals type and maps each row to its key. A
            // row without a key maps to UniId(0, 0), which then matches no channel and is skipped.
            OrmManager.KeyedTable table = config.itemCache;
            OrmManager.RowMapper mapper = row -> (UniId) row.get(config.itemCache.getKeyName(), new UniId(0L, 0L));
            OrmManager.EntityMapper.ColumnBuilder columns = new OrmManager.EntityMapper.ColumnBuilder();
            columns.put("lanType", Integer.valueOf(type));

            for(UniId devId : (List<UniId>) table.findKeys(mapper, columns))
            {
                CommLan lanObj = getCommChannel(devId);
                NetworkConfig.DeviceEntry lanConf = config.itemCache.getCached(devId);
                // The entry is refreshed before the checks below, even when it is then skipped.
                refreshLanConfig(lanConf);
                // An entry is kept only when both the configuration and the live channel exist,
                // and the channel's own configuration still has the requested lanType. With
                // onlyEnabled, the channel's live state code must also be 3, the same value
                // SimpleLan.isConnected uses.
                if((lanConf != null)
                    && (lanObj != null)
                    && (!onlyEnabled || (lanObj.getStateObj().getCode() == 3))
                    && (lanObj.getConfig() != null)
                    && (lanObj.getConfig().lanType == type)){
                    result.add(new SimpleLan(lanConf, lanObj));
                }
            }
        }

        return result;
    }


    /**
     * Create a new connection configuration object.
     *
     * @param deviceType The type of the device.
     * @param name The name of the device.
     * @param props The fundamental properties of the connection to build on.
     *            (Can be null)
     * @param networkId The ID of the network that this device belongs to.
     *            (Can be null)
     * @param verifyId If to pick an ID not used yet and allocate a short ID.
     * @return The result device configuration object.
     */
    NetworkConfig.DeviceBaseConfig createConnConfig(int deviceType, String name,
        Map<String, Object> props, UniId networkId, boolean verifyId)
    {
        // The new configuration always has role 3 and linkType 5, plus a DeviceGroupIndex
        // extension, which is the same extension buildConnConfig gives role 3.
        NetworkConfig.DeviceBaseConfig result = new NetworkConfig.DeviceBaseConfig(getLocalId());
        result.role = 3;

        if(verifyId)
        {
            // The constructor's ID is redrawn at random until no network index uses it. Without
            // verifyId, one random ID is taken without any check.
            while(config.networkIdToIndex.containsKey(result.devId))
                result.devId = UniId.randomId();
        }
        else
            result.devId = UniId.randomId();
        // A short ID is allocated only for a verified ID. -1 means the configuration has no short
        // ID.
        result.shortId = verifyId ? allocShortId(result.devId, result.role)
            : -1;
        result.linkType = 5;
        result.type4 = deviceType;
        result.deviceName = name;
        // The network ID is stored as the "pId" property. A map the caller passed in is changed in
        // place; a null map is replaced with a new one.
        if(networkId != null)
        {
            if(props == null)
                props = new HashMap<>();
            props.put("pId", networkId);
        }
        result.putProps(props);

        result.setExt(new NetworkConfig.DeviceGroupIndex(result));
        return result;
    }


    /**
     * Create a new connection configuration object.
     *
     * @param deviceType The type of the device.
     * @param name The name of the device.
     * @param props The fundamental properties of the connection to build on.
     *            (Can be null)
     * @param oldNet The configuration whose ID is used as the network ID.
     *            (Can be null)
     * @return The result device configuration object.
     */
    NetworkConfig.DeviceBaseConfig createConnConfigFrom(int deviceType, String name,
        Map<String, Object> props, NetworkConfig.DeviceBaseConfig oldNet)
    {
        // The old configuration's device ID becomes the network ID, and createDevice builds the
        // result; a null oldNet gives a null network ID.
        UniId netId = null;
        if(oldNet != null)
            netId = oldNet.devId;
        return createDevice(deviceType, name, props, netId);
    }


    /**
     * Create a new device connection configuration object from the given
     * information.
     * 
     * @param info The low level device information.
     * @return The result DeviceBaseConfig object.
     */
    NetworkConfig.DeviceBaseConfig buildConnConfig(DeviceLowInfo info)
    {
        // Returns null for null info. Every other input starts from role 3, no short ID (-1), type
        // -1 and no name, and the subtype checks below then fill in the details.
        NetworkConfig.DeviceBaseConfig connConf = null;
        if(info == null)
            return connConf;

        connConf = new NetworkConfig.DeviceBaseConfig(getLocalId());
        connConf.role = 3;
        connConf.shortId = -1;
        connConf.devId = info.devId;
        connConf.linkType = info.lanInfo.linkType;
        connConf.type4 = -1;
        connConf.deviceName = null;
        // For a scanned device, details come from its ID info when there is some. The link type is
        // set to 1 in either case.
        if(info instanceof ScanDevice)
        {
            // Detail information of a scanned device.
            ScanDevice info2 = (ScanDevice)info;
            UniId.IdInfo idInfo = info2.idInfo;
            if(idInfo != null)
            {
                connConf.type4 = idInfo.deviceType;
                connConf.deviceName = idInfo.typeName;
                // Group device types get role 2 and all other types get role 3, which later
                // decides which group extension is attached.
                connConf.role = NetworkConfig.DeviceTypes.TypeIds.isGroupType(connConf.type4) ? 2
                    : 3;
                connConf.linkProtVer = idInfo.devRole;
                connConf.idProtVer = idInfo.protocolVersion;
                connConf.firmwareVer = idInfo.firmwareVersion;
                connConf.manuId = idInfo.manufacturerId;
                connConf.productId = idInfo.extraFlags;
                connConf.tFlag = idInfo.tFlag;
                connConf.supports = idInfo.supports;
            }

            connConf.linkType = 1;
        }
        else if(info instanceof NetDeviceLowInfo)
        {
            // Detail information of a network device.
            NetDeviceLowInfo info2 = (NetDeviceLowInfo)info;
            // Role and type codes are read as unsigned 16-bit values, so a raw code of -1 becomes
            // 65535. Such a role matches no case of the switch below.
            connConf.role = UnsignedConversions.toUnsignedShort(info2.nodeInfo.roleCode);
            connConf.type4 = UnsignedConversions.toUnsignedShort(info2.deviceInfo.typeCode);
            connConf.deviceName = NetworkConfig.DeviceTypes.getTypeName(connConf.type4);
            connConf.linkProtVer = info2.protocolVersion;
            NodeTlv node = info2.nodeInfo;
            connConf.idProtVer = node.protVer;
            connConf.firmwareVer = info2.deviceInfo.firmwareVersion;
            connConf.tFlag = node.tFlag;
            connConf.supports = node.supports;
            int shortId = node.shortId;
            // The device's short ID is taken only when it is nonzero and no other device has it.
            // For example, a short ID of 5 that is already mapped leaves shortId at -1.
            if(shortId != 0 && getIdByShortId(shortId) == null)
                connConf.shortId = info2.nodeInfo.shortId;
            // When the shrunk form of the reported ID is not valid, a newly created ID takes its
            // place, so the configuration still has a usable key.
            if(!connConf.devId.toShrunk().isValid())
                connConf.devId = UniId.create(4).toShrunk().toUniId();
            connConf.linkType = 2;
            connConf.linkConfig = parseLinkConfig(info2.deviceInfo.getLinkConfig());
        }
        // Replaces any name set above with the name from the link wrapper, so this wrapper decides
        // the final name whatever the info type.
        connConf.deviceName = getConnWrapper(connConf).getName();

        NetworkConfig.DeviceGroupConf group = null;
        // The extension follows the role: 3 gets an index, 0 gets a group configuration, and 2
        // gets a member list. Any other role leaves group null, so the extension is set to null.
        switch(connConf.role)
        {
            case 3:
                group = new NetworkConfig.DeviceGroupIndex(connConf);
                break;

            case 0:
                group = new NetworkConfig.DeviceGroupConfig(connConf);
                break;

            case 2:
                NetworkConfig.DeviceGroupList mGroup = new NetworkConfig.DeviceGroupList(connConf);

                // Members can only be filled in from network device info that carries a member
                // TLV; a scanned group starts with an empty list.
                if(info instanceof NetDeviceLowInfo)
                {
                    NetDeviceLowInfo info2 = (NetDeviceLowInfo)info;
                    UniIdTlv tlv = info2.deviceInfo.getMemberTlv();
                    if(tlv != null)
                    {
                        mGroup.members.addAll(tlv.members.ids);
                    }
                }
                group = mGroup;
                break;
        }

        connConf.setExt(group);

        return connConf;
    }


    /**
     * Create a new basic network configuration object.
     *
     * @param name The name of the network.
     * @param deviceType The type of the network.
     * @return The result configuration object.
     */
    NetworkConfig.ContentTrans createDeviceConfig(String name, int deviceType)
    {
        // New network configurations start with short ID 0 and a group ID made by UniId.create(0).
        NetworkConfig.ContentTrans result = new NetworkConfig.ContentTrans(getLocalId());
        result.shortId = 0;
        result.groupId = UniId.create(0);
        result.name = name;
        result.type = deviceType;
        return result;
    }


    /**
     * Get the brightness or related setting configuration object by ID and
     * type.
     *
     * @param objType The type value of the object.
     * @param devId The peer device's ID.
     * @return The result configuration object from the local cache, or null if
     *         not found.
     */
    public NetworkConfig.ColorRecord getConfigByTypeAndId(int objType, UniId devId)
    {
        // Looks up the brightness cache by ID and type. A hit queues notifyFetched on the serial
        // pool, so listeners hear of it after this method returns; a miss tells no one.
        NetworkConfig.ColorRecord result = config.brightnessCache.getCached(devId, objType);
        if(result != null)
        {
            // Notify asynchronously.
            TaskPool.getSerialPool().queueEvent(() -> NetworkEvents.notifyFetched(this, result));
        }
        return result;
    }


    /**
     * Get the setting configuration object by ID and type.
     *
     * @param devId The peer device's ID.
     * @param objType The type value of the object.
     * @return The result configuration object from the local cache, or null if
     *         not found.
     */
    public NetworkConfig.ColorRecord getConfigByIdAndType(UniId devId, int objType)
    {
        // Reads the color cache, which is separate from the brightness cache used by
        // getConfigByTypeAndId, and sends no fetch event.
        return config.colorCache.find(devId, objType);
    }


    /**
     * Get the snapshot configuration by its name.
     * 
     * @param name The name of the configuration.
     * @return The cached configuration, or a new empty one.
     */
    public NetworkConfig.DeviceSnapshot getLanConfigByName(String name)
    {
        // A name missing from the cache runs the cache loader, so this returns an empty snapshot
        // rather than null.
        return configCache.get(name);
    }


    /**
     * Create a new address configuration entity with the address and ID.
     * 
     * @param addr The address object of some device.
     * @param peerId The peer device's ID.
     * @return The configuration object.
     */
    NetworkConfig.DeviceEventList createAddrConfig(CommAddr addr, UniId peerId)
    {
        // The entry lives for a time that depends on the address type: type 0 gets 120000 ms, type
        // 1 gets 0, and types 2 and 3 get 60000 ms. Any other type keeps the default of 120000 ms.
        // For example, a type 2 address is touched with 60000.
        NetworkConfig.DeviceEventList result = new NetworkConfig.DeviceEventList(getLocalId());
        result.hostAddr = addr;
        int maxAge = 120000;
        switch(addr.getType())
        {
            case 0:
                maxAge = 120000;
                break;
    
            case 1:
                maxAge = 0;
                break;
    
            case 2:
            case 3:
                maxAge = 60000;
                break;
        }
        result.touch(maxAge);
        result.lanId = addr.getLanId();
        result.hostId = peerId;
        return result;
    }
    
    
    /**
     * Create a {@link LinkStatus} object with the given connection configuration
     * object.
     * 
     * @param conn The connection configuration. (Can be null)
     * @return The {@link LinkStatus} object with the given configuration.
     */
    public LinkStatus getConnWrapper(NetworkConfig.DeviceBaseConfig conn)
    {
        // Builds the wrapper from the cached link state without queueing a refresh.
        return getConnWrapperWithSync(conn, false);
    }
    
    
    /**
     * Create a {@link LinkStatus} object with the given connection configuration
     * object.
     * 
     * @param conn The connection configuration. (Can be null)
     * @param sync If to refresh the link state asynchronously first.
     * @return The {@link LinkStatus} object with the given configuration.
     */
    public LinkStatus getConnWrapperWithSync(NetworkConfig.DeviceBaseConfig conn,
            boolean sync)
    {
        // The refresh is only queued. The wrapper below is built from the link state cached right
        // now, so it does not show the result of this refresh.
        if(sync && conn != null)
            TaskPool.getSerialPool().queueEvent(() -> CoreData.getInstance().linkStates.refresh(conn.devId, !conn.hasBit2()));
        // A null configuration gives a wrapper with no link state and no configuration.
        return new LinkStatus(conn == null ? null
                                : CoreData.getInstance().linkStates.get(conn.devId, false),
                            conn);
    }
    


    /**
     * Set the labels of the main network. This method will run in asynchronous
     * mode.
     * 
     * @param labels The label string.
     * @param callback The result callback listener. (can be null)
     * @return The current labels string.
     */
    public String setLabels(String labels, ProcCodes.StatusCallback callback)
    {
        // A null value is treated as an empty string. When the value matches the current role
        // string, nothing is sent and the callback gets SUCC with "No needed." at once. The
        // returned string is read right away, before the asynchronous update reports.
        if(labels == null)
            labels = "";
        if(labels != null && !labels.equals(getRoleString()))
            setAttr("labels", labels,
                (code, s) ->
                {
                    if(callback != null)
                        callback.onStatus(code, s);
                });
        else if(callback != null)
            callback.onStatus(ProcCodes.SUCC, "No needed.");
        return getRoleString();
    }
    
    
    /**
     * Set a new name for the current network.
     * 
     * @param name The name to be set for the network.
     * @param svrSync The synchronizing flag passed on with the update.
     * @param onStatus The transaction status object.
     * @return The current name of the network.
     */
    public String setName(String name, boolean svrSync, ProcCodes.StatusCallback onStatus)
    {
        // A null name or an unchanged name sends nothing and reports SUCC. Otherwise the attribute
        // update gets the svrSync flag, and the callback receives its status.
        if(name != null && !name.equals(getNetworkName()))
            setAttrInternal("name", name,
                svrSync, (code, s) ->
                {
                    if(onStatus != null)
                        onStatus.onStatus(code, s);
                });
        else if(onStatus != null)
            onStatus.onStatus(ProcCodes.SUCC, "No needed.");
        return getNetworkName();
    }
    
    
    /**
     * Get all the records for key matched triggers.
     * 
     * @param targetId This is the device ID of the target of the triggers to
     *            search. (Can be null)
     * @param srcId This is the event occur device ID of the triggers to search.
     *            (Can be null)
     * @param pName The target type. (Can be null)
     * @return The result configuration object list from the database.
     */
    public List<NetworkConfig.NetTrigger> getDestConfigs(UniId targetId,
        UniId srcId, String pName)
    {
        // Each argument that is not null adds an equality filter, so passing all nulls returns
        // every trigger in the cache.
        OrmManager.EntityMapper.ColumnBuilder columns = new OrmManager.EntityMapper.ColumnBuilder();
        if(pName != null)
            columns.where(pName, "targetType");
        if(targetId != null)
            columns.where(targetId, "targetId");
        if(srcId != null)
            columns.where(srcId, "srcId");
        return config.createCache.query(columns, "");
    }


    /**
     * Get all the records for key matched timers.
     * 
     * @param targetId This is a target device ID of the timers to search.
     *            (Can be null)
     * @param pName The target type. (Can be null)
     * @return The result configuration object list from the database.
     */
    public List<NetworkConfig.CreateRunItem> getTargetConfigs(UniId targetId, String pName)
    {
        // Same filter rules as getDestConfigs: null arguments are left out, so two nulls list
        // every timer.
        OrmManager.EntityMapper.ColumnBuilder columns = new OrmManager.EntityMapper.ColumnBuilder();
        if(pName != null)
            columns.where(pName, "targetType");
        if(targetId != null)
            columns.where(targetId, "targetId");
        return config.createRunCache.query(columns, "");
    }


    /**
     * Resolves each group member to its configuration and keeps those whose linkType is in the
     * given list. Members that cannot be resolved are skipped, and the result follows the set's
     * iteration order.
     */
    public List<NetworkConfig.DeviceBaseConfig> getConnConfigsByTypes(UniId networkID, List<Integer> linkTypes)
    {
    	Set<UniId> list = getGroupMembers(networkID);
    	List<NetworkConfig.DeviceBaseConfig> arrayList = new ArrayList<>();
        for(UniId devId : list)
        {
        	NetworkConfig.DeviceBaseConfig conf = getConfigOrLocal(devId);
        	if(conf == null || !linkTypes.contains(conf.linkType)) {
        		continue;
        	}
        	arrayList.add(conf);
        }
        return arrayList;
    }

    public List<NetworkConfig.NetworkMessage> getTaskConfigs(String categ,
        NetworkConfig.NetworkMessage.MessageStatus status, UniId targetId)
    {
        // The status is matched by its enum constant name. Any null argument adds no filter.
        OrmManager.EntityMapper.ColumnBuilder columns = new OrmManager.EntityMapper.ColumnBuilder();
        if(categ != null)
            columns.where(categ, "type");
        if(status != null)
            columns.where(status.name(), "status");
        if(targetId != null)
            columns.where(targetId, "targetId");
        return config.occurCache.query(columns, null);
    }


    /**
     * Get all the scene configurations.
     * 
     * @param likeMe Whether to keep the preset configurations.
     * @return The result configuration list.
     */
    public List<NetworkConfig.NetworkStatusConfig> getOneOffConfigs(boolean likeMe)
    {
        // -1 means there is no limit.
        return getOneOffConfigsLimited(likeMe, -1);
    }


    /**
     * Get all the scene configurations.
     * 
     * @param likeMe Whether to keep the preset configurations.
     * @param maxCount The max count of configurations to return.
     * @return The result configuration list.
     */
    public List<NetworkConfig.NetworkStatusConfig> getOneOffConfigsLimited(boolean likeMe,
        int maxCount)
    {
        // A limit clause is added only for a positive count, so 0 also means no limit.
        List<NetworkConfig.NetworkStatusConfig> result = config.sceneCache.query(
                new OrmManager.EntityMapper.ColumnBuilder(),
                maxCount > 0 ? " limit " + maxCount : "");

        // Preset scenes are removed after the limited query has run, so with likeMe false the list
        // can be shorter than maxCount.
        if(!likeMe)
        {
            List<NetworkConfig.NetworkStatusConfig> removedList = new ArrayList<>();
            for(NetworkConfig.NetworkStatusConfig conf : result)
                if(NetworkConfig.NetworkStatusConfig.presetId0.equals(conf.sceneID)
                    || NetworkConfig.NetworkStatusConfig.presetId0.equals(conf.sceneID)
                    || NetworkConfig.NetworkStatusConfig.presetId1.equals(conf.sceneID)
                    || NetworkConfig.NetworkStatusConfig.presetId2.equals(conf.sceneID)
                    || NetworkConfig.NetworkStatusConfig.presetId7.equals(conf.sceneID)
                    || NetworkConfig.NetworkStatusConfig.presetId32.equals(conf.sceneID)
                    || NetworkConfig.NetworkStatusConfig.presetId34.equals(conf.sceneID)
                    || NetworkConfig.NetworkStatusConfig.presetId3.equals(conf.sceneID)
                    || NetworkConfig.NetworkStatusConfig.presetId6.equals(conf.sceneID)
                    || NetworkConfig.NetworkStatusConfig.presetId33.equals(conf.sceneID)
                    || NetworkConfig.NetworkStatusConfig.presetId17.equals(conf.sceneID)
                    || NetworkConfig.NetworkStatusConfig.presetId5.equals(conf.sceneID)
                    || NetworkConfig.NetworkStatusConfig.presetId16.equals(conf.sceneID)
                    || NetworkConfig.NetworkStatusConfig.presetId4.equals(conf.sceneID))
                    removedList.add(conf);
            result.removeAll(removedList);
        }


        return result;
    }


    /**
     * Get all the connection records.
     * 
     * @param priorityOnly If to leave out the local device itself and the
     *            configurations of role 0.
     * @param sameNetwork If to leave out the attached ones and to keep one
     *            entry for the members of each group.
     * @return The result configuration list, sorted by name.
     */
    public List<NetworkConfig.DeviceBaseConfig> getConnConfigs(boolean priorityOnly,
        boolean sameNetwork)
    {
        return getConnConfigsLimited(priorityOnly, sameNetwork, -1);
    }


    /**
     * Get all the connection records.
     * 
     * @param priorityOnly If to leave out the local device itself and the
     *            configurations of role 0.
     * @param sameNetwork If to leave out the attached ones and to keep one
     *            entry for the members of each group.
     * @param maxCount The max count of configurations to return.
     * @return The result configuration list, sorted by name.
     */
    public List<NetworkConfig.DeviceBaseConfig> getConnConfigsLimited(boolean priorityOnly,
        boolean sameNetwork, int maxCount)
    {
        // A null tail means the query has no limit clause.
        String mTail = maxCount > 0 ? " limit " + maxCount : null;
        List<NetworkConfig.DeviceBaseConfig> result =
            config.tagCache.query(new OrmManager.EntityMapper.ColumnBuilder(),
                mTail);

        // Entries that have an "attachIndex" property other than the default -1 are dropped.
        if(sameNetwork)
        {
            List<NetworkConfig.DeviceBaseConfig> removedList = new ArrayList<>();
            for(int i = 0; i < result.size(); i++)
            {
                NetworkConfig.DeviceBaseConfig conf = result.get(i);
                if(conf.prop.getInt("attachIndex", -1) != -1)
                    removedList.add(conf);
            }
            result.removeAll(removedList);
        }

        if(priorityOnly || sameNetwork)
        {
            final HashMap<UniId, NetworkConfig.DeviceBaseConfig> groups = new HashMap<>();
            BaseDevice dev = CoreData.getInstance().getLocalDevice();
            // The index only moves forward when an entry stays, because a removal shifts the next
            // entry into slot i. priorityOnly drops the local device and role 0 entries;
            // sameNetwork moves role 2 entries into groups.
            for(int i = 0; i < result.size(); )
            {
                NetworkConfig.DeviceBaseConfig conf = result.get(i);
                if(priorityOnly
                    && (conf.devId.equals(dev.getUniId())
                        || conf.role == 0))
                    result.remove(i);
                else if(sameNetwork && conf.role == 2)
                    groups.put(conf.devId, result.remove(i));
                else
                {
                    i += 1;
                    continue;
                }

            }

            // Loops over a copy of the keys because the loop body removes entries from groups.
            Set<UniId> devIds = new HashSet<>(groups.keySet());
            for(UniId devId : devIds)
            {
                NetworkConfig.DeviceBaseConfig netConf = groups.get(devId);
                // A group may already have been removed because it was a member of a group handled
                // earlier, so it gets no pass of its own.
                if(netConf != null)
                {
                    // Collects the members plus the group itself, and records one ID per link
                    // type; when several members share a type, the last one seen is recorded.
                    Set<UniId> members = getGroupMembers(devId);
                    members.add(devId);
                    UniId sysId = null, spId = null, netId = null, psId = null, rd52Id = null;
                    NetworkConfig.DeviceBaseConfig conf;
                    for(UniId conId : members)
                    {
                        conf = config.tagCache.getCached(conId);
                        if(conf == null)
                            continue;
                        switch(conf.linkType)
                        {
                            case 0:
                                spId = conId;
                                break;
                            case 1:
                                sysId = conId;
                                break;
                            case 2:
                                netId = conId;
                                break;
                            case 3:
                                psId = conId;
                                break;
                            case 4:
                                rd52Id = conId;
                                break;
                            default:
                                break;
                        }
                    }

                    // Keep one entry per group, preferring the link types in this order.
                    if(sysId == null)
                        sysId = spId;
                    if(sysId != null)
                        netId = sysId;
                    if(netId == null)
                        netId = psId;
                    if(netId == null)
                        netId = rd52Id;
                    if(netId == null)
                        netId = devId;
                    members.remove(netId);
                    for(UniId conId : members)
                        groups.remove(conId);
                }
            }

            // The group entries that survive are added back before the list is sorted.
            result.addAll(groups.values());
        }

        // Sorts by device name with String.compareTo, which is case-sensitive; a null name counts
        // as empty and so comes first.
        Collections.sort(result, (d1, d2) -> {
            String name1 = d1.deviceName==null ? "" : d1.deviceName, name2 = d2.deviceName==null ? "" : d2.deviceName;
            return name1.compareTo(name2);
        });

        return result;
    }


    /**
     * Remove a device by its short ID from the local cache.
     *
     * @param targetId The target device's short ID value.
     */
    void removeById(int targetId)
    {
        // Maps the short ID to the full ID, then removes that ID from the connection cache.
        connCache.remove(getIdByShortId(targetId));
    }


    /**
     * Query the status value of a device by its short ID. -1 is passed on
     * failure.
     *
     * @param devId The device short ID value to query its status.
     * @param callback The result listener. (Can be null)
     */
    public void queryStatusById(int devId, ValueCallback<Integer> callback)
    {
        // Maps the short ID to the full ID and lets queryStatus do the lookup and the callbacks.
        queryStatus(getIdByShortId(devId), callback);
    }


    /**
     * Update the network's last full synchronize UTC time. The in-memory data
     * property and the global data item in database will also be updated.
     * 
     * @param utc The UTC time from device to update.
     */
    void saveLastFullSync(long utc)
    {
        // Writes the database first. When that fails, a RuntimeException is thrown and the
        // in-memory value stays as it was.
        if(!setGlobalValue("lastFullSyncUtc", Long.valueOf(utc)))
            throw new RuntimeException(
                "Failed to update network's lastFullSyncUtc to database!");
        this.config.lastFullSyncUtc = utc;
    }


    /**
     * Remove a specified item of the timer configuration, identified by its ID
     * value. The transaction request will be pushed to the transaction pool.
     * 
     * @param itemId The ID value of the item to delete.
     * @param handler The result callback listener. (Can be null)
     */
    void deleteItem(long itemId, TransactionQueue.ErrorListener<TransRecord> handler)
    {
        // An item that is not cached gets no transaction; the handler gets ERROR_NETWORK with a
        // null record.
        NetworkConfig.CreateRunItem conf = config.createRunCache.getCached(Long.valueOf(itemId));
        if(conf == null)
        {
            if(handler != null)
                handler.onError(null, TransactionQueue.ERROR_NETWORK,
                    "Item is null, Done.");
            return;
        }

        // The cache entry is removed and the removal announced only on an ok result. The handler
        // then always gets the transaction's outcome.
        submitTask(new DeleteOnlineTimerRequest(this, itemId), (tr, er, msg) -> {
            if(er == ErrorCodes.CommonCodes.ok)
            {
                GlobalNetwork.this.config.createRunCache.remove(conf.itemId);
                NetworkEvents.notifyRemoved(GlobalNetwork.this, conf);
            }
            if(handler != null)
                handler.onError(tr, er, msg);
        });
    }


    /**
     * Deliver the LAN channel changed event to the listeners.
     *
     * @param item The changed LAN channel.
     */
    void notifyLanChanged(CommLan item)
    {
        // A null channel is ignored. Listeners receive this network, not the channel that changed.
        if(item != null)
        {
            CoreData.getInstance().lanListeners.forEach(l -> l.onLanChanged(this));
        }
    }


    /**
     * Stops the connector of the device found under the local ID and refreshes the device's group.
     * The configuration caches are left unchanged.
     */
    public void removeDevice(UniId devId)
    {
        BaseDevice device = CoreData.getInstance().deviceManager.find(getLocalId(), devId);
        if(device != null)
            device.stopConnector();
        DeviceGroup group = CoreData.getInstance().groupManager.get(devId);
        if(group != null)
            group.refresh();
    }


    /**
     * Update the route record between two devices, and then post a route
     * event for it.
     *
     * @param devId1 A peer device's ID.
     * @param devId2 The peer device's ID.
     * @param inside Not used.
     */
    void linkDevices(UniId devId1,
            UniId devId2,
            boolean inside)
    {
        // Removes the link between the two devices and posts a route deletion with the IDs in
        // reverse order, devId2 then devId1. The inside flag is not read.
        this.config.lanHostCache.removeLink(devId1, devId2);
        postEvent(new NetworkEvent.Route.DeleteRouteRequest(this, devId2, devId1));
    }


    /**
     * Update the property object of a configuration item with a specified ID
     * value in memory and the database, then publish a network event for the
     * change.
     *
     * @param devId The ID of the configuration item to update.
     * @param propFields The fields to update to the database.
     * @param prop A map of key-value property data to be put into the
     *        configuration object and the database. (Can be null)
     * @param propNames The property names to add to the configuration. (Can be
     *        null)
     * @param onDone The result callback listener. (Can be null)
     */
    void updateProperties(UniId devId,
            NetParams.ParamsBuilder propFields,
            Map<String, Object> prop,
            Set<String> propNames,
            TransactionQueue.ErrorListener<TransRecord> onDone)
    {
        // One timestamp is shared by the fields and the transaction. It is written into the fields
        // only when they carry no update time of their own.
        final long occurTime = System.currentTimeMillis();
        if(!propFields.hasUpdateTime())
            putLongAll(propFields, occurTime);
        NetworkConfig.DeviceBaseConfig conf = null;
        // The configuration is looked up at most once: in the prop step, or, when that step was
        // skipped or found nothing, in the names step.
        if(prop != null && prop.size() > 0)
        {
            conf = getConfigOrLocal(devId);
            if(conf != null)
                conf.putProps(prop);
        }
        if(propNames != null && propNames.size() > 0)
        {
            if(conf == null)
                conf = getConfigOrLocal(devId);
            if(conf != null)
                conf.addPropNames(propNames);
        }
        // The merged properties are copied before submission, so the transaction and the later
        // cache update carry the same map.
        final Map<String, Object> finalProp = conf != null ? conf.prop.toMap() : null;
        ModifyDeviceRequest trans = new ModifyDeviceRequest(this, devId,
            propFields.toDefaultParams(), finalProp);
        trans.occurTime = occurTime;
        // On an ok result the fields, with the merged "prop" added, are written to the tag cache
        // by key. A change event with code 17 is then queued, carrying the configuration as it is
        // read at that time. The callback always gets the outcome.
        submitTask(trans, (tr, er, msg) -> {
            if(er == ErrorCodes.CommonCodes.ok)
            {
                if(finalProp != null)
                    propFields.put("prop", finalProp);
                GlobalNetwork.this.config.tagCache.updateByKey(devId, propFields, null);

                TaskPool.getSerialPool().queueEvent(() -> {
                    NetworkEvents.notifyChanged(GlobalNetwork.this,
                        getConfigOrLocal(devId),
                        17);
                });
            }
            if(onDone != null)
                onDone.onError(tr, er, msg);
        });
    }


    /**
     * Query the status value of a device. The cached value is used if there is
     * one, else the device is asked. -1 is passed on failure.
     *
     * @param devId The device ID to query its status.
     * @param callback The result listener. (Can be null)
     */
    public void queryStatus(UniId devId, ValueCallback<Integer> callback)
    {
        // A no-op callback takes the place of null so the code below never has to check.
        if(callback == null)
            callback = c -> {
            };
        BaseDevice device = getDeviceOf(devId);
        if(device == null)
        {
            callback.onValue(-1);
            return;
        }
        NetworkConfig.DeviceBaseConfig conf = device.currentConfig();
        if(conf == null)
        {
            callback.onValue(-1);
            return;
        }
        // A cached IR key count of zero or more is returned straight away; a negative count means
        // it is not known yet, so the device is asked.
        int result = conf.prop.getIrKeySupport();
        if(result >= 0)
        {
            callback.onValue(result);
            return;
        }

        ValueCallback<Integer> callback2 = callback;
        // The device is asked asynchronously. A null answer reports -1; any other answer reports
        // its count and also posts a modify event so the count is stored.
        device.queryStatus(false, status_2 -> {
            int irKeyCount = -1;
            if(status_2 == null)
                irKeyCount = -1;
            else
            {
                // Starts from an empty JSON property set so the posted modification carries only
                // the IR key count.
                NetworkConfig.CommProperty prop = new NetworkConfig.CommProperty("{}");
                prop.setIrKeySupport(status_2.count);
                Map<String, Object> map = prop.toMap();
                DeviceTransactions.TransDeviceModify trans = new DeviceTransactions.TransDeviceModify(device.getUniId(), map);
                events.post(trans);
                irKeyCount = status_2.count;
            }

            callback2.onValue(irKeyCount);
        });
    }


    /**
     * Modify the property object of the peer devices of a group, in memory and
     * the database, after the modifying requests are done.
     *
     * @param group The ID whose peer devices are to modify.
     * @param prop A map of key-value property data to be put into the
     *        configuration object and the database.
     * @param onDone The result callback listener. (Can be null)
     */
    void updateGroupProperties(UniId group, Map<String, Object> prop,
        ProcCodes.StatusCallback onDone)
    {
        // Every per-device request uses one shared timestamp. A group without peer IDs reports
        // ERROR_NETWORK and submits nothing.
        final long occurTime = System.currentTimeMillis();
        List<UniId> idList = getPeerIds(group);

        if(idList == null || idList.isEmpty())
        {
            if(onDone != null)
                onDone.onStatus(TransactionQueue.ERROR_NETWORK, "No device in group");
            return;
        }

        List<TransRecord> transactions = new ArrayList<>();
        // Peers without a configuration get no request, although the success step below still
        // visits their IDs.
        for(UniId devId : idList)
        {
            NetworkConfig.DeviceBaseConfig conf = getConfigOrLocal(devId);
            if(conf != null)
            {
                TransRecord trans = new ModifyDeviceRequest(this, conf.devId, null, prop);
                trans.occurTime = occurTime;
                transactions.add(trans);
            }
        }

        // The group's requests are submitted together with one callback. Only a SUCC result
        // updates the caches, and onDone always gets the result.
        submitAll(transactions, (er, msg) -> {
            if(er == ProcCodes.SUCC)
            {
                for(UniId devId : idList)
                {
                    OrmManager.EntityMapper.ColumnBuilder fields = new NetParams.ParamsBuilder();
                    NetworkConfig.DeviceBaseConfig conf2 = getConfigOrLocal(devId);
                    // Only peers whose resolved type is a reserved code are changed: their
                    // properties are merged, stored by key in the tag cache and announced with
                    // change code 17. Other peers are skipped.
                    if(conf2 == null || !NetworkCheck.isReservedCode(conf2.getResolvedType()))
                        continue;
                    conf2.putProps(prop);
                    fields.put("prop", conf2.prop);
                    GlobalNetwork.this.config.tagCache.updateByKey(devId, fields, null);

                    TaskPool.getSerialPool().queueEvent(() -> {
                    	NetworkEvents.notifyChanged(GlobalNetwork.this,
                            conf2,
                            17);
                    });
                }
            }

            if(onDone != null)
                onDone.onStatus(er, msg);
        });
    }


    /**
     * Update the route record of a device.
     * 
     * @param devId The ID of the specified device.
     * @param offline If to post a route event for the device.
     * @param cascading If the record is to remove, instead of being set to the
     *            local host.
     */
    void updateState(UniId devId, boolean offline, boolean cascading)
    {
        // Without cascading, the device's host is set to this network's second local ID; with
        // cascading, its host record is removed.
        if(!cascading)
            config.lanHostCache.put(devId, this.getLocalId2());
        else
            config.lanHostCache.remove(devId);
        // A route deletion is posted only for offline, with no first device and the given device
        // as the second.
        if(offline)
        {
            this.postEvent(
                new NetworkEvent.Route.DeleteRouteRequest(this, null, devId));
        }
    }


    void notifyListeners(NetworkConfig.NetworkNotification event)
    {
        // A notification is built for each listener separately, so each one gets its own object.
        CoreData.getInstance().networkListeners.forEach(l -> l.onNetworkEvent(buildNotification(event)));
    }


    /**
     * Update the timer configuration. The timer object in the cache will be
     * updated after the transaction request is done.
     * 
     * @param item The timer configuration to update.
     * @param callback The result callback listener. (Can be null)
     */
    void updateLanItem(NetworkConfig.CreateRunItem item,
        TransactionQueue.ErrorListener<TransRecord> callback)
    {
        // Only an ok result stores the item, keyed by its itemId, and announces the update. The
        // callback always gets the outcome.
        submitTask(new UpdateOnlineTimerRequest(this, item), (tr, er, msg) -> {

            if(er == ErrorCodes.CommonCodes.ok)
            {
                // The item passed in is the object placed in the cache, so changing it later also
                // changes the cached entry.
                GlobalNetwork.this.config.createRunCache.put(Long.valueOf(item.itemId), item);
                NetworkEvents.notifyUpdated(GlobalNetwork.this, item);
            }

            if(callback != null)
                callback.onError(tr, er, msg);
        });
    }
}
