/*
 * Models the network tables for LAN records, their per-type extension records and host-to-LAN
 * links, and maps each to database columns through OrmManager mappers. A DeviceEntry row goes to
 * the main LAN table, and its extension object goes to a separate table chosen by lanType: type 1
 * uses the DeviceEventIndex table, and types 2 to 5 use the DeviceEventSet table. LanConfigTable
 * keeps the two in step on add, fetch and lookup, and re-attaches extensions whenever entries are
 * read. It also keeps a short-lived per-lanType list cache, which every write evicts.
 */
package com.ws.up.frame.network;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.TlvMap;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;
import com.ws.utils.OrmManager;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.List;

/** 此类集合了网络拓扑和配置相关的类。 */
public class NetworkConfig {
    public static class ConfigItem extends ConfigBase {
        ConfigItem(UniId networkId) {super(networkId);}
    }

    /** 协议数据的字段包装类，以字节数组形式读写。 */
    public static class ProtocolMessage implements OrmManager.ValueWrapper {
        public TlvMap protocol = new TlvMap();

        /**
         * The incoming value must be a byte array, or the cast throws. It replaces the whole TLV
         * map and returns this wrapper, not the map.
         */
        @Override public Object setValue(Object v) {return parse((byte[]) v);}
        /**
         * Serializes the current TLV map, so a parse followed by getValue gives back the stored
         * bytes in the map's own encoding.
         */
        @Override public byte[] getValue() {return protocol.toBytes();}

        public ProtocolMessage parse(byte[] buf) {
            protocol = TlvMap.fromBytes(buf);
            return this;
        }

        /**
         * Returns def when the tag is absent, as decided by TlvMap.getLongValue.
         */
        public long readLong(int tag, long def) {return protocol.getLongValue(tag, def);}
        /**
         * Looks the tag up directly in the map's entries, so an absent tag yields whatever that
         * map returns for a missing key.
         */
        public BaseProt.TlvHeader getEntry(int tag) {return protocol.entries.get(tag);}

        @Override public String toString() {return protocol != null ? protocol.toString() : "";}
    }

    /** Lan基础配置类，对应数据表 route.lan.baseInfo */
    public static class DeviceEntry extends OrmManager.Model<DeviceEntry> {
        /**
         * Indexed by lanType; the last slot doubles as the fallback name used by lanTypeName.
         */
        static final String[] lanTypeNames = {
                "LAN_BLE", "LAN_MESH", "LAN_INET_UDP", "LAN_INET_TCP",
                "WAN_INET_UDP", "WAN_INET_TCP", "LAN_ERROR"};
        static final String[] linkTypeNames;
        static {
            // Runs once at class load; a wrong table length fails class initialization rather than
            // producing a wrong name later.
            if (lanTypeNames.length != 7)
                throw new IllegalArgumentException("lanTypeStr.length must be same to LanType.MAX_LAN_TYPE!");
            linkTypeNames = new String[] {
                    "LINK_BLE", "LINK_MESH", "LINK_WIFI",
                    "LINK_ENET", "LINK_CELL", "LINK_VIRTUAL",
                    "LINK_NONE", "LINK_ERROR"};
            if (linkTypeNames.length != 8)
                throw new IllegalArgumentException("linkTypeStr.lenght must be same to LinkType.MAX_LAN_LINK_TYPE!");
        }
        static public String lanTypeName(int type) {
            // Only 0 to 5 index directly; any other value, including 6 and negatives, gives
            // lanTypeNames[6]. For example, 4 gives "WAN_INET_UDP" and -1 gives "LAN_ERROR".
            return type >= 0 && type < 6
                    ? lanTypeNames[type] : lanTypeNames[6];
        }

        // 基础参数
        public UniId networkId = new UniId(0L, 0L);
        public UniId lanId = new UniId(0L, 0L);
        public String name = "";
        /**
         * Defaults 6 and 7 are the last slots of the two name tables, so a fresh entry prints as
         * LAN_ERROR and LINK_ERROR until set.
         */
        public int lanType = 6;
        public int linkType = 7;
        public int lanState = 1; // 当前的连接状态，默认为1
        /**
         * Set when the object is built; the mapper's read overwrites it with the stored column
         * when present.
         */
        public long lastUpdateUtc = System.currentTimeMillis();
        /** 按lanType挂载的扩展配置，不写入主表。 */
        private ConfBase extendConfig = null;

        DeviceEntry(UniId networkId) {this.networkId = networkId;}

        /** 提供一个具有全网特性的Lan，并挂载因特网连接类型的扩展信息。 */
        static public DeviceEntry createGlobalInternet() {
            // The all-zero networkId is passed in here, and the app's own id becomes the lanId.
            DeviceEntry lan = new DeviceEntry(new UniId(0L, 0L));
            lan.lanId = SysConfig.appId;
            lan.name = "Global Internet Lan";
            lan.lanType = 4;
            lan.linkType = 2;

            // The DeviceEventSet constructor writes lanType 2 and linkType 2 back into this entry,
            // so the returned entry ends with lanType 2, not the 4 set just above.
            DeviceEventSet ext = new DeviceEventSet(lan, "NO SSID", "NO PSW");
            lan.setExtendConfig(ext);
            return lan;
        }
        public void loadExtend(ApiRequestHelper.JsonRecord rec) {
            if (rec == null) return;
            DeviceEntry self = this;
            // A lanType in the record takes precedence; otherwise the entry's current lanType
            // picks the mapper.
            int lanType = rec.getInteger("lanType", self.lanType);

            OrmManager.ChildMapper<? extends ConfBase, DeviceEntry> mapper;
            // Same dispatch as LanConfigTable: type 1 reads a DeviceEventIndex extension, types 2
            // to 5 read a DeviceEventSet. Any other type returns early and leaves extendConfig
            // unchanged.
            switch (lanType) {
                case 1 -> mapper = new DeviceEventIndex(self).toMapper();
                case 2, 3, 4, 5 ->  {
                    // Building the DeviceEventSet template also sets the entry's lanType to 2
                    // through its constructor.
                    mapper = new DeviceEventSet(self).toMapper();
                }
                default -> {
                    return;
                }
            }
            self.setExtendConfig(mapper.read(self, rec)); // 从Json记录读取扩展信息
        }
        public static class LanTypeCheck {
            public static boolean isMesh(int lanType) {
                switch (lanType) {
                    // Only lanType 1 counts as mesh, which matches the "LAN_MESH" slot in
                    // lanTypeNames.
                    case 1 -> {return true;}
                    default -> {return false;}
                }
            }
        }

        public void setExtendConfig(ConfBase e) {extendConfig = e;}

        @Override public DeviceEntry clone() {
            // Only lanId is replaced by its own clone here; the other fields are as super.clone
            // leaves them.
            DeviceEntry copy = super.clone();
            copy.lanId = lanId.clone();
            return copy;
        }
        @Override public boolean equals(Object obj) {
            // Identity is lanId plus lanType; networkId, name and state are ignored, which is what
            // hashCode below relies on.
            return obj == this || (
                    obj != null && obj instanceof DeviceEntry
                            && lanId.equals(((DeviceEntry) obj).lanId)
                            && lanType == ((DeviceEntry) obj).lanType
            );
        }

        @Override public OrmManager.EntityMapper<DeviceEntry> toMapper() {
            return new OrmManager.EntityMapper<>(
            ) {
                @Override public DeviceEntry read(CursorReader reader) {
                    // The new entry starts from a clone of this entry's networkId, and every
                    // column read falls back to the value already in the new object when the
                    // column is absent.
                    DeviceEntry peer = new DeviceEntry(networkId.clone());
                    peer.networkId = reader.getValue("networkId", peer.networkId);
                    peer.lanId = reader.getValue("lanId", peer.lanId);
                    peer.name = reader.getValue("name", peer.name);
                    peer.lanType = reader.getValue("lanType", peer.lanType);
                    peer.linkType = reader.getValue("linkType", peer.linkType);
                    peer.lanState = reader.getValue("lanState", peer.lanState);
                    peer.lastUpdateUtc = reader.getValue("lastUpdateUtc", peer.lastUpdateUtc);
                    return peer;
                }
                @Override public void write(ColumnBuilder cb, boolean key, boolean extra) {
                    // networkId is written in every mode. key adds lanId so the row can be
                    // located, and extra adds the remaining columns. extendConfig is never written
                    // here; it is stored separately by LanConfigTable.
                    cb.put(networkId, "networkId");
                    if (key || extra) {
                        cb.put(lanId, "lanId");
                    }
                    if (extra) {
                        cb.put((Object) name, "name");
                        cb.put(lanType, "lanType");
                        cb.put(linkType, "linkType");
                        cb.put(lanState, "lanState");
                        cb.put(lastUpdateUtc, "lastUpdateUtc");
                    }
                }
                @Override public TableInfo buildTableInfo() {
                    // The composite key is networkId plus lanId, which matches the key columns
                    // written when key is set.
                    return new TableInfo("route.lan.baseInfo", new String[] {"networkId", "lanId"});
                }
            };
        }

        @Override public int hashCode() {
            // Sums the same two fields equals compares, so equal entries always hash alike.
            return lanId.hashCode() + lanType;
        }
        public ConfBase getExtendConfig() {return extendConfig;}
        @Override public String toString() {
            return "LanConfig{" +
                    "networkId=" + networkId +
                    ", lanId=" + lanId +
                    ", name='" + name + '\'' +
                    ", lanType=" + lanType +
                    ", linkType=" + linkType +
                    ", lanState=" + lanState +
                    ", lastUpdateUtc=" + lastUpdateUtc +
                    ", extendConfig=" + extendConfig +
                    '}';
        }
    }
    /** Lan配置的扩展信息基类，与主表记录一一对应。 */
    public static abstract class ConfBase<SUBCLASS extends OrmManager.Model>
            extends OrmManager.BoundEntity<DeviceEntry, SUBCLASS> {
        ConfBase(DeviceEntry master) {super(master);}
        /**
         * Returns the master entry this extension is bound to; LanConfigTable reads its lanType to
         * choose the extension table.
         */
        public DeviceEntry getConf() {return mainEntity;}
    }
    /** 因特网类型 的扩展信息对象 */
    public static class DeviceEventSet extends ConfBase<DeviceEventSet> {
        public String bssid = "";
        public String ssid = "";
        public String psw = "";

        DeviceEventSet(DeviceEntry mainEntry) {
            super(mainEntry);
            // Creating this extension forces the master's lanType to 2, even for a master that was
            // built with another type.
            mainEntity.lanType = 2;
        }
        public DeviceEventSet(DeviceEntry mainEntry, String ssid, String psw) {
            super(mainEntry);
            mainEntity.lanType = 2;
            mainEntity.linkType = 2;
            this.ssid = ssid;
            this.psw = psw;
        }

        @Override public OrmManager.ChildMapper<DeviceEventSet, DeviceEntry> toMapper() {
            return new OrmManager.ChildMapper<>(mainEntity) {
                @Override
                public DeviceEventSet read(DeviceEntry masterEntity, OrmManager.EntityMapper.CursorReader reader) {
                    // Each read builds a new extension bound to the given master, so that master's
                    // lanType is set to 2 as a side effect.
                    DeviceEventSet s = new DeviceEventSet(masterEntity);
                    s.bssid = reader.getValue("bssid", s.bssid);
                    s.ssid = reader.getValue("ssid", s.ssid);
                    s.psw = reader.getValue("psw", s.psw);
                    return s;
                }

                // Only the extension's own columns are written; the key columns linking it to the
                // master come from the surrounding ChildMapper.
                @Override public void writeExtra(OrmManager.EntityMapper.ColumnBuilder cb) {
                    cb.put((Object) bssid, "bssid");
                    cb.put((Object) ssid, "ssid");
                    cb.put((Object) psw, "psw");
                }

                @Override public String getTableName() {
                    return "route.lan.ext.inet";
                }
            };
        }
    }

    /** 主机与Lan的关联记录，对应数据表 route.hostInLans */
    public static class DeviceEventList extends OrmManager.Model<DeviceEventList> {
        public UniId networkId;
        public UniId lanId = new UniId(0L, 0L);
        public UniId hostId = new UniId(0L, 0L);
        public CommAddr hostAddr = new CommAddr(0, 0);
        public long lastUpdateUtc = System.currentTimeMillis();
        /**
         * With the 2-minute default, a record touched 100 s ago is fresh and one touched 130 s ago
         * is stale; 0 disables expiry.
         */
        public long maxAge = 2 * 60 * 1000L; // 单位毫秒，默认2分钟不活动表示过期。另：0表示永不过期。

        DeviceEventList(UniId networkId) {this.networkId = networkId;}

        /**
         * A negative keepMilli refreshes only the timestamp and keeps the current maxAge; 0 makes
         * the link never expire.
         */
        public void touch(int keepMilli) {
            lastUpdateUtc = System.currentTimeMillis();
            if (keepMilli >= 0) maxAge = keepMilli;
        }
        @Override public DeviceEventList clone() {
            // The three id fields get their own clones; hostAddr is left as super.clone sets it.
            DeviceEventList copy =  super.clone();
            copy.networkId = networkId.clone();
            copy.lanId = lanId.clone();
            copy.hostId = hostId.clone();
            return copy;
        }

        @Override public OrmManager.EntityMapper<DeviceEventList> toMapper() {
            return new OrmManager.EntityMapper<>() {
                @Override public DeviceEventList read(CursorReader c) {
                    // Defaults come from the new object, seeded with a clone of this record's
                    // networkId, so missing columns keep constructor values.
                    DeviceEventList p = new DeviceEventList(networkId.clone());
                    p.networkId = c.getValue("networkId", p.networkId);
                    p.lanId = c.getValue("lanId", p.lanId);
                    p.hostId = c.getValue("hostId", p.hostId);
                    p.lastUpdateUtc = c.getValue("lastUpdateUtc", p.lastUpdateUtc);
                    p.maxAge = c.getValue("maxAge", p.maxAge);
                    p.hostAddr = c.getValue("hostAddr", p.hostAddr);
                    return p;
                }

                @Override public void write(ColumnBuilder b, boolean forKey, boolean forVrn) {
                    b.put(networkId, "networkId");
                    // forKey adds the two key columns after networkId, and forVrn additionally
                    // writes the timing and address columns.
                    if  (forKey || forVrn) {
                        b.put(lanId,"lanId");
                        b.put(hostId, "hostId");
                    }
                    if (forVrn) {
                        b.put(lastUpdateUtc, "lastUpdateUtc");
                        b.put(maxAge, "maxAge");
                        b.put(hostAddr, "hostAddr");
                    }
                }
                @Override public TableInfo buildTableInfo() {
                    // The key is networkId, lanId and hostId together, so one host may appear in
                    // many LANs within a network.
                    return new TableInfo("route.hostInLans", new String[] {"networkId", "lanId", "hostId"});
                }
            };
        }
        public boolean isFresh() {
            // With no address the link is never fresh.
            if (hostAddr == null) return false;
            int t = hostAddr.getChannelType();
            // Channel types 0 and 1 are fresh regardless of age, so maxAge and lastUpdateUtc are
            // ignored for them.
            if (t == 0 || t == 1) return true;
            // Otherwise fresh means maxAge is 0 or the elapsed time since lastUpdateUtc is
            // strictly below maxAge.
            return maxAge == 0 || (System.currentTimeMillis() - lastUpdateUtc < maxAge);
        }
    }
    public static class LanConfigTable extends OrmManager.OneToManyRelation<UniId, UniId, DeviceEntry> {
        private ExtendInfoTable primaryExtTable = null;
        private ExtendInfoTable secondaryExtTable = null;
        LanConfigTable(DeviceEntry lan) {
            // The entry serves as the row template, and its networkId fixes the network this table
            // works within.
            super("networkId", "lanId", lan, lan.networkId);

            // Each extension table is built from a template extension bound to the superclass
            // template entry; creating the DeviceEventSet template sets that entry's lanType to 2.
            primaryExtTable = new ExtendInfoTable(new DeviceEventIndex(template));
            secondaryExtTable = new ExtendInfoTable(new DeviceEventSet(template));
        }

        @Override public DeviceEntry getCached(UniId id) {
            DeviceEntry l = super.getCached(id);
            // Every cache hit gets its extension re-read and attached, so the returned entry
            // always carries the current extension or null.
            if (l != null) l.setExtendConfig(getExtend(l));
            return l;
        }

        public ConfBase putExtend(UniId networkId, ConfBase extend) {
            if (extend == null) throw new IllegalArgumentException("Cannot put extend info with null.");
            // The target table depends on the master's lanType at call time, not on the
            // extension's class.
            int t = extend.getConf().lanType;

            OrmManager.OneToManyRelation table;
            switch (t) {
                case 1 -> table = primaryExtTable;
                case 2, 3, 4, 5 -> table = secondaryExtTable;
                default -> {
                    // Types with no extension table store nothing and return null so the caller
                    // can tell.
                    return null;
                }
            }
            table.add2(networkId, extend);
            // Evicts only that type's list so the next listByLanType reloads it with the new
            // extension attached.
            lanCache.evict(t);
            return extend;
        }
        public ConfBase getExtend(DeviceEntry lan) {
            if (lan == null)
                throw new IllegalArgumentException("Cannot get extend info from a null LanConfig-master.");
            int t = lan.lanType;

            OrmManager.BoundRelation table;
            switch (t) {
                case 1 -> table = primaryExtTable;
                case 2, 3, 4, 5 -> table = secondaryExtTable;
                default -> {
                    return null;
                }
            }
            // setBoundEntity binds the lookup to this lan's lanId and returns the stored
            // extension, cast to ConfBase.
            return (ConfBase) table.setBoundEntity(lan.lanId, lan);
        }

        /** 按lanType缓存的Lan列表，载入时挂载扩展信息。 */
        private Util.TimedCache<Integer, List<DeviceEntry>> lanCache = new Util.TimedCache<>(
                3000L,
                (type, l, time) -> {
                    // Loader run on a cache miss or expiry: selects main-table rows whose lanType
                    // equals the requested type, then attaches each row's extension.
                    OrmManager.EntityMapper.ColumnBuilder where = new OrmManager.EntityMapper.ColumnBuilder();
                    where.add("lanType", type);
                    // super.forEach reads through the base relation, so loaded rows come straight
                    // from the main table.
                    List<DeviceEntry> v = super.forEach(where);
                    attachExtends(v);
                    return v;
                }
        );
        /**
         * Returns the cached list for up to the TimedCache lifetime of 3000L, so callers may see a
         * list built before a recent change made outside this table.
         */
        public List<DeviceEntry> listByLanType(int lanType) {return lanCache.get(lanType);}

        public void add2(UniId networkId, DeviceEntry value) {
            if (value == null) return;
            // The eviction comes before the insert, and putExtend evicts the same type again after
            // the extension is stored.
            lanCache.evict(value.lanType);
            super.add2(networkId, value);
            if (value.getExtendConfig() != null)
                putExtend(networkId, value.getExtendConfig());
        }
        /**
         * The main rows are stored first, then extensions are grouped by their master's lanType
         * and sent to each table in one batch. Entries without an extension, or with an
         * unsupported type, are skipped.
         */
        @Override public void addAll(List<DeviceEntry> p) {
            super.addAll(p);
            List<ConfBase> e1 = new ArrayList<>(), e2 = new ArrayList<>();
            for (DeviceEntry l : p) {
                ConfBase e = l.getExtendConfig();
                UniId lanId = l.lanId;
                if (e == null) continue;

                switch (e.getConf().lanType) {
                    case 1 -> e1.add(e);
                    case 2, 3, 4, 5 -> e2.add(e);
                    default -> {}
                }
            }
            if (e1.size() > 0) primaryExtTable.addAll(e1);
            if (e2.size() > 0) secondaryExtTable.addAll(e2);

            // The whole cache is cleared because a batch can span several lanTypes.
            lanCache.clear();
        }
        public DeviceEntry fetchLan(UniId lanId) {
            // Removes the main row first; if nothing was stored under lanId, null is returned and
            // no extension table is touched.
            DeviceEntry l = super.removeByKey(lanId);
            ConfBase extend = null;
            if (l != null) {
                int t = l.lanType;
                OrmManager.OneToManyRelation table;

                switch (t) {
                    case 1 -> table = primaryExtTable;
                    case 2, 3, 4, 5 -> table = secondaryExtTable;
                    default -> {
                        table = null;
                    }
                }
                if (table != null) {
                    // The extension is removed from its table as well and attached to the returned
                    // entry, so the caller gets the complete record back.
                    extend = (ConfBase) table.removeByKey(l.lanId);
                    l.setExtendConfig(extend);
                }
                lanCache.evict(t);
            }
            return l;
        }

        /**
         * 为列表中的每个Lan挂载其扩展信息。
         * @param peers 队列数据
         * @return 返回数据队列
         */
        protected List<DeviceEntry> attachExtends(List<DeviceEntry> peers) {
            // Works in place on the given list, and an entry whose type has no extension table
            // gets a null extension.
            for (DeviceEntry p : peers)
                p.setExtendConfig(getExtend(p));
            return peers;

        }
        /**
         * Clears the main table cache, both extension caches and the per-type lists, so nothing
         * stale survives.
         */
        @Override public void clearCache() {
            super.clearCache();
            primaryExtTable.clearCache();
            secondaryExtTable.clearCache();
            lanCache.clear();
        }
        @Override public List<DeviceEntry> findAll() {
            // Attaches extensions to the full list, just as the per-type loader does.
            return attachExtends(super.findAll());
        }
    }

    /** Lan与主机的多对多关联表 */
    public static class HostInLanTable extends OrmManager.ManyToManyRelation<UniId, UniId, DeviceEventList> {
        /**
         * The relation pairs lanId with hostId, with the given record as its template.
         */
        public HostInLanTable(DeviceEventList l) {super("lanId", "hostId", l);}
        /** 列出该Lan中除指定主机以外的主机 */
        public List<DeviceEventList> listOtherHosts(UniId lanId, UniId hostIdExcept) {
            // The exclusion is passed as a raw condition that compares hostId with the hex form of
            // hostIdExcept in double quotes. A null hostIdExcept throws before the query runs.
            return super.queryPairs(lanId,null, null, "hostId != \"" + hostIdExcept.toHexString() + "\"");
        }
    }
    /** Lan扩展信息表，以networkId与lanId关联到Lan主表 */
    public static class ExtendInfoTable
            extends OrmManager.BoundRelation<UniId, UniId, ConfBase, DeviceEntry> {
        public ExtendInfoTable(ConfBase extend) {
            // Rows are keyed by networkId and lanId, and the networkId comes from the template
            // extension's master entry.
            super("networkId","lanId", extend, extend.getConf().networkId);
        }
    }
}
