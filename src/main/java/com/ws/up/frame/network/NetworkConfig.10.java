/*
 * Groups the persistence models and relation indexes for device and network configuration, with
 * each model supplying a mapper that reads itself from a cursor row and writes itself into a
 * ColumnBuilder. DeviceBaseConfig is the central row, stored under the key columns networkId and
 * devId. Its role picks one of three extension shapes (0, 2 or 3) that live in separate tables.
 * DeviceExtManager keeps the base configs and one ExtConfigIndex per extended role in step, and it
 * reattaches the matching extension whenever base configs are loaded, added or removed.
 * ActionRecord wraps a base config so deleted devices keep their key columns and gain a deletion
 * time.
 */
package com.ws.up.frame.network;

import com.ws.up.base.protocol.TlvMap;
import com.ws.up.base.protocol.TlvHeader;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.JsonRecord;
import com.ws.utils.BoundEntity;
import com.ws.utils.BoundRelation;
import com.ws.utils.ChildMapper;
import com.ws.utils.EntityMapper;
import com.ws.utils.EntityMapper.ColumnBuilder;
import com.ws.utils.EntityMapper.CursorReader;
import com.ws.utils.EntityMapper.TableInfo;
import com.ws.utils.ManyToManyRelation;
import com.ws.utils.Model;
import com.ws.utils.OneToManyRelation;
import com.ws.utils.RowMapper;
import com.ws.utils.ValueWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**Manage the network configs*/
public class NetworkConfig {

    /**Configured switches*/
    public static class ConfigItem extends ConfigBase {
        ConfigItem(UniId dbId) {
            // Hands the id straight to ConfigBase and adds no state of its own.
            super(dbId);
        }
    }

    /**The relation manager linking owners and networks*/
    public static class NetworkLoader extends ManyToManyRelation<UniId, UniId, DeviceRecord> {
        public NetworkLoader(DeviceRecord devRec) {
            // Links an ownerId column to a networkId column, using devRec as the relation's
            // template.
            super("ownerId", "networkId", devRec);
            // Marks the shared template as owner-initialized right after the superclass has stored
            // it, so every record built from this loader starts with that flag set.
            template.ownerInitialized = true;
        }

        /**
         * Returns whatever unlink yields for the owner and network pair, or null when it yields
         * nothing.
         */
        public DeviceRecord findByOwner(UniId ownerId, UniId networkId) {
            DeviceRecord session = super.unlink(ownerId, networkId);
            // A non-null result has resetSync called on it before it is returned, so callers
            // always receive it already reset.
            if (session != null) session.resetSync();
            return session;
        }
    }

    /**Network address configs keyed by network and tag*/
    public static class NetworkAddressIndex extends OneToManyRelation<UniId, UniId, NetworkAddressConfig> {
        public NetworkAddressIndex(NetworkAddressConfig config) {
            // The parent key value is fixed at construction from config.networkId, so one index
            // serves the addresses of exactly one network.
            super("networkID", "tagID", config, config.networkID);
        }

        /**
         * Collects the key column of every row as a UniId, with no ColumnBuilder filter passed.
         */
        public List<UniId> listAllIds() {
            return super.findKeys((RowMapper<UniId>) reader -> {
                // A row whose key column cannot be read yields UniId(0, 0), so callers may see
                // that zero id in the list.
                return reader.getValue(getKeyName(), new UniId(0L, 0L));
            }, (ColumnBuilder) null);
        }
    }

    /**
     * Base for entities bound to a DeviceEntry parent, which getConf exposes.
     */
    public static abstract class ConfBase<SUBCLASS extends Model>
            extends BoundEntity<DeviceEntry, SUBCLASS> {
        ConfBase(DeviceEntry conf) {
            super(conf);
        }

        public DeviceEntry getConf() {
            return parent;
        }
    }

    public static class DeviceUnitConfRef extends OneToManyRelation<UniId, UniId, DeviceRoster> {
        public DeviceUnitConfRef(DeviceRoster master) {
            // Fixes the parent key to master.networkId at construction, with devId as the child
            // key.
            super("networkId", "devId", master, master.networkId);
        }
    }

    public static class DeviceGroupConfRef extends OneToManyRelation<UniId, UniId, DeviceGroupConf> {
        public DeviceGroupConfRef(DeviceGroupConf master) {
            // Same key layout as DeviceUnitConfRef, but it indexes DeviceGroupConf rows.
            super("networkId", "devId", master, master.networkId);
        }
    }

    /**Config entity to store device index status*/
    public static class DeviceGroupIndex extends DeviceExtBase<DeviceGroupIndex> {
        /**
         * Holds the extension fields for role 3 base configs; each default is kept when its column
         * is missing on read.
         */
        public String serialNumber = "SN";
        public long mainFwVer = 0L;
        public long latestFwVer = 0L;

        DeviceGroupIndex(DeviceBaseConfig b) {
            super(b);
        }

        @Override
        public ChildMapper<DeviceGroupIndex, DeviceBaseConfig> getMapper() {
            // The mapper builds each record as a child of a DeviceBaseConfig, so these columns
            // live beside the base row's keys rather than carrying their own.
            return new ChildMapper<DeviceGroupIndex, DeviceBaseConfig>(parent) {
                @Override
                public DeviceGroupIndex read(DeviceBaseConfig b, CursorReader reader) {
                    // Each read makes a fresh instance bound to the supplied base b, not to this
                    // instance's parent, and falls back to the field defaults ("SN", 0, 0) for any
                    // absent column.
                    DeviceGroupIndex conf = new DeviceGroupIndex(b);
                    conf.serialNumber = reader.getValue("SN", conf.serialNumber);
                    conf.mainFwVer = reader.getValue("mainFwVer", conf.mainFwVer);
                    conf.latestFwVer = reader.getValue("latestFwVer", conf.latestFwVer);
                    return conf;
                }

                @Override
                public void writeExtra(ColumnBuilder builder) {
                    // Every extension column is tagged with the bound base config's lastUpdateUtc,
                    // so the three values share the base row's update time.
                    putTagged(builder, DeviceGroupIndex.this.serialNumber, "SN", parent.lastUpdateUtc);
                    putTagged(builder, DeviceGroupIndex.this.mainFwVer, "mainFwVer", parent.lastUpdateUtc);
                    putTagged(builder, DeviceGroupIndex.this.latestFwVer, "latestFwVer", parent.lastUpdateUtc);
                }

                @Override
                public String getTableName() {
                    // Role 3 extensions are stored in this table.
                    return "device.ext.slave";
                }
            };
        }
    }

    /**Index of the deleted device configs*/
    public static class DeletedDeviceIndex extends OneToManyRelation<UniId, UniId, ActionRecord> {
        public DeletedDeviceIndex(ActionRecord record) {
            // The parent key comes from record.config.networkId when the index is built, so the
            // template record must already hold the right network.
            super("networkId", "devId", record, record.config.networkId);
        }
    }

    /**Manage the deleted configs to maintain the index cache*/
    public static class ActionRecord extends Model<ActionRecord> {
        /**
         * The default config carries network UniId(0, 0), and deleteTime defaults to the moment
         * the record is created.
         */
        public DeviceBaseConfig config = new DeviceBaseConfig(new UniId(0L, 0L));
        public long deleteTime = System.currentTimeMillis();

        public ActionRecord() {
        }

        public ActionRecord(DeviceBaseConfig b) {
            this.config = b;
        }

        @Override
        public EntityMapper<ActionRecord> getMapper() {
            return new EntityMapper<ActionRecord>() {
                @Override
                public ActionRecord read(CursorReader reader) {
                    ActionRecord record = new ActionRecord();
                    // The wrapped config is read from the same row through the template config's
                    // mapper, so base columns and deleteUtc share one row.
                    record.config = ActionRecord.this.config.getMapper().read(reader);
                    record.deleteTime = reader.getValue("deleteUtc", record.deleteTime);
                    return record;
                }

                @Override
                public void write(ColumnBuilder builder, boolean b, boolean withExtra) {
                    // The config columns are written first, with the same keyOnly and withExtra
                    // flags.
                    ActionRecord.this.config.getMapper().write(builder, b, withExtra);
                    // deleteUtc is written only when withExtra is set; a key-only write carries
                    // just the config's key columns.
                    if (withExtra)
                        builder.put(ActionRecord.this.deleteTime, "deleteUtc");
                }

                @Override
                public TableInfo buildTableInfo() {
                    // Deleted rows are keyed by networkId and devId, the same columns the base
                    // table uses.
                    return new TableInfo("force.deleted.device", new String[]{"networkId", "devId"});
                }
            };
        }
    }

    /**Manage the extend-config table of one device role*/
    public static class ExtConfigIndex extends BoundRelation<UniId, UniId, DeviceExtBase, DeviceBaseConfig> {
        public ExtConfigIndex(DeviceExtBase base) {
            // The parent key is taken from the prototype's base config networkId when the index is
            // built.
            super("networkId", "devId", base, base.getBaseConfig().networkId);
        }
    }

    /**Device extend-configs part of DB is a sub part of <code>DeviceBaseConfig</code>*/
    public static abstract class DeviceExtBase<SUBCLASS extends Model>
            extends BoundEntity<DeviceBaseConfig, SUBCLASS> {
        /**
         * Extension entities are children of a DeviceBaseConfig, and getBaseConfig returns that
         * owner.
         */
        DeviceExtBase(DeviceBaseConfig b) {
            super(b);
        }

        /**
         * Role-routing code in DeviceExtManager reads the role from this base config.
         */
        public DeviceBaseConfig getBaseConfig() {
            return parent;
        }
    }

    /**Device base configs stored in a separate table*/
    public static class PreDeviceConfig extends DeviceBaseConfig {
        /**
         * Same fields and columns as DeviceBaseConfig; only the table differs.
         */
        public PreDeviceConfig(UniId networkId) {
            super(networkId);
        }

        @Override
        public EntityMapper<DeviceBaseConfig> getMapper() {
            return new EntityMapper<DeviceBaseConfig>() {
                @Override
                public DeviceBaseConfig read(CursorReader reader) {
                    // Reading goes through the base mapper, so the result is a plain
                    // DeviceBaseConfig, not a PreDeviceConfig.
                    return PreDeviceConfig.super.getMapper().read(reader);
                }

                @Override
                public void write(ColumnBuilder builder, boolean keyOnly, boolean withExtra) {
                    // Writes exactly the base columns, keeping both tables column-compatible.
                    PreDeviceConfig.super.getMapper().write(builder, keyOnly, withExtra);
                }

                @Override
                public TableInfo buildTableInfo() {
                    // Uses the same key columns as device.baseInfo, but in a separate
                    // pre.device.baseInfo table.
                    return new TableInfo("pre.device.baseInfo", new String[]{"networkId", "devId"});
                }
            };
        }
    }

    /**Manage device root configs; role 0, 2 and 3 have their own extend-config tables*/
    public static class DeviceExtManager extends OneToManyRelation<UniId, UniId, DeviceBaseConfig> {
        /**
         * One extension index per extended role: thirdRoleIndex for role 3, secondRoleIndex for
         * role 2, defaultRoleIndex for role 0; every other role has no extension storage.
         */
        private ExtConfigIndex thirdRoleIndex = null;
        private ExtConfigIndex defaultRoleIndex = null;
        private ExtConfigIndex secondRoleIndex;

        public DeviceExtManager(DeviceBaseConfig parent) {
            // The superclass must store template first, because the three prototypes below are
            // bound to it and so take its networkId as their parent key.
            super("networkId", "devId", parent, parent.networkId);
            // Each index's prototype type must match what applyJson builds for that role:
            // DeviceGroupIndex for 3, DeviceGroupConfig for 0, DeviceGroupList for 2.
            thirdRoleIndex = new ExtConfigIndex(new DeviceGroupIndex(template));
            defaultRoleIndex = new ExtConfigIndex(new DeviceGroupConfig(template));
            secondRoleIndex = new ExtConfigIndex(new DeviceGroupList(template));
        }

        @Override
        public DeviceBaseConfig getCached(UniId baseId) {
            // A cached base config has its extension looked up and attached on every call, so
            // callers see it with getExt already filled.
            DeviceBaseConfig conf = super.getCached(baseId);
            if (conf != null) conf.setExt(this.selectExt(conf));
            return conf;
        }

        /**Select the right sub-tree by role type and return its cached data*/
        public DeviceExtBase selectExt(DeviceBaseConfig conf) {
            // A null config is rejected with an exception rather than treated as having no
            // extension.
            if (conf == null) throw new IllegalArgumentException("Cannot get a null device extend config...");
            BoundRelation index;
            // Role routing here must match putExt, addAll and removeDevice, or an extension stored
            // under one index would be looked up in another.
            switch (conf.role) {
                case 3:
                    index = this.thirdRoleIndex;
                    break;
                case 2:
                    index = this.secondRoleIndex;
                    break;
                case 0:
                    index = this.defaultRoleIndex;
                    break;
                default:
                    // Other roles, such as the default role 4, get a null extension, which setExt
                    // then stores on the config.
                    return null;
            }
            // Asks the chosen index to bind the entry for conf.devId to conf and returns the
            // result as the extension.
            return (DeviceExtBase) index.setBoundEntity(conf.devId, conf);
        }

        /**List all device configs of the specified role*/
        public List<DeviceBaseConfig> listByRole(int role) {
            ColumnBuilder builder = new ColumnBuilder();
            // Filters on the role column, and query then attaches each row's extension.
            builder.put("role", Integer.valueOf(role));
            return this.query(builder);
        }

        @Override
        public List<DeviceBaseConfig> query(ColumnBuilder builder) {
            // Rows from the base query carry no extension, so each one is routed through selectExt
            // before the list is returned.
            List<DeviceBaseConfig> confList = super.query(builder);
            for (DeviceBaseConfig conf : confList) {
                conf.setExt(this.selectExt(conf));
            }
            return confList;
        }

        public void add(UniId key, DeviceBaseConfig value) {
            // The base row goes in first; its extension follows only when one is attached, filed
            // under the same key.
            super.add(key, value);
            if (value.getExt() != null)
                this.putExt(key, value.getExt());
        }

        /**Add the sub-node data to the cache of the corresponding role*/
        public void putExt(UniId key, DeviceExtBase value) {
            // A null extension is ignored, so a base config can be added without one.
            if (value == null) return;
            OneToManyRelation index;
            // The role is read from the extension's own base config, not looked up by key; an
            // extension whose base has an unhandled role is silently dropped.
            switch (value.getBaseConfig().role) {
                case 3:
                    index = this.thirdRoleIndex;
                    break;
                case 2:
                    index = this.secondRoleIndex;
                    break;
                case 0:
                    index = this.defaultRoleIndex;
                    break;
                default:
                    return;
            }
            index.add(key, value);
        }

        @Override
        public void addAll(List<DeviceBaseConfig> valList) {
            // All base configs are added in one batch first, then the extensions are split into
            // per-role batches.
            super.addAll(valList);
            List<DeviceExtBase> thirdList = new ArrayList<>();
            List<DeviceExtBase> secondList = new ArrayList<>();
            List<DeviceExtBase> defaultList = new ArrayList<>();
            for (DeviceBaseConfig conf : valList) {
                DeviceExtBase ext = conf.getExt();
                // Configs without an extension, and extensions whose role is not 3, 2 or 0, are
                // skipped, since the switch has no default branch.
                if (ext == null) continue;
                switch (ext.getBaseConfig().role) {
                    case 3:
                        thirdList.add(ext);
                        break;
                    case 2:
                        secondList.add(ext);
                        break;
                    case 0:
                        defaultList.add(ext);
                        break;
                }
            }
            // An index is only called when its batch is non-empty; for example, a list with roles
            // 3, 3 and 4 sends two extensions to thirdRoleIndex and nothing to the others.
            if (thirdList.size() > 0)
                this.thirdRoleIndex.addAll(thirdList);
            if (secondList.size() > 0)
                this.secondRoleIndex.addAll(secondList);
            if (defaultList.size() > 0)
                this.defaultRoleIndex.addAll(defaultList);
        }

        /**Remove a device together with its sub-node data*/
        public DeviceBaseConfig removeDevice(UniId devId) {
            // An unknown devId gives null, and nothing else is touched.
            DeviceBaseConfig conf = super.removeByKey(devId);
            if (conf != null) {
                OneToManyRelation index;
                // The removed config's role picks the index; an unhandled role returns the config
                // with its current ext left as it was.
                switch (conf.role) {
                    case 3:
                        index = this.thirdRoleIndex;
                        break;
                    case 2:
                        index = this.secondRoleIndex;
                        break;
                    case 0:
                        index = this.defaultRoleIndex;
                        break;
                    default:
                        return conf;
                }
                // The extension removed from the role index is put back on the returned config, so
                // the caller gets the device whole.
                conf.setExt((DeviceExtBase) index.removeByKey(conf.devId));
            }
            return conf;
        }

        /**List devices by device type*/
        public List<DeviceBaseConfig> listByType(int type) {
            ColumnBuilder builder = new ColumnBuilder();
            // Filters on the stored type column, not the resolved type.
            builder.put("type", Integer.valueOf(type));
            return this.query(builder);
        }

        @Override
        public List<DeviceBaseConfig> findWhere(ColumnBuilder builder, String search) {
            // Like query, each matched row gets its role's extension attached before returning.
            List<DeviceBaseConfig> list = super.findWhere(builder, search);
            for (DeviceBaseConfig conf : list) {
                conf.setExt(this.selectExt(conf));
            }
            return list;
        }

        /**List the ids of all devices of the specified role*/
        public List<UniId> listIdsByRole(int role) {
            // Reads each matching row's key column, falling back to UniId(0, 0) when it cannot be
            // read.
            RowMapper mapper = r -> r.getValue(getKeyName(), new UniId(0L, 0L));
            ColumnBuilder builder = new ColumnBuilder();
            builder.put("role", Integer.valueOf(role));
            return super.findKeys(mapper, builder);
        }

        @Override
        public void reset() {
            // Clears the base relation and all three role indexes together, so no extension
            // outlives its base.
            super.reset();
            this.thirdRoleIndex.reset();
            this.defaultRoleIndex.reset();
            this.secondRoleIndex.reset();
        }

        @Override
        public List<DeviceBaseConfig> findAll() {
            // Every row is routed through selectExt, which may leave ext null for roles without
            // extension storage.
            List<DeviceBaseConfig> list = super.findAll();
            for (DeviceBaseConfig conf : list) {
                conf.setExt(this.selectExt(conf));
            }
            return list;
        }

        public List<UniId> listAllIds() {
            // Returns every key with no filter builder; unreadable keys become UniId(0, 0).
            return super.findKeys((RowMapper<UniId>) r -> {
                return r.getValue(getKeyName(), new UniId(0L, 0L));
            }, (ColumnBuilder) null);
        }
    }

    public static class DeviceBaseConfig extends Model<DeviceBaseConfig> {
        /**
         * Rows are identified only by networkId and devId, which equals, hashCode and the table
         * keys all use; role defaults to 4, which has no extension table.
         */
        public int shortId;
        public UniId devId = new UniId(0L, 0L);
        public long custIcon = -1L;
        public long lastReceiveUtc = 0L;
        public long tlvsLastUpdateUtc = 0L;
        /**
         * Holds the raw TLV protocol map, persisted as bytes through ProtocolMessage.
         */
        private ProtocolMessage tlvs = new ProtocolMessage();
        boolean loaded = false;
        public String deviceName = "name";
        public int role = 4;
        public int linkType = -1;
        public int linkProtVer = 1;
        public int idProtVer = 1;
        public int firmwareVer = 1;
        public int manuId = 0;
        public int productId = 0;
        public int supports = 0;
        public int tFlag = 0;
        public CommProperty prop = new CommProperty("", true);
        /**
         * The stored type, set through setType; getResolvedType may report a network-chosen value
         * instead.
         */
        int type = -1;
        public ActionPayload linkConfig = new ActionPayload();
        /**
         * -1 means no type has been resolved yet; getResolvedType fills it lazily.
         */
        private int cachedType = -1;
        public long lastUpdateUtc = System.currentTimeMillis();
        public long createUtc = System.currentTimeMillis();
        /**
         * The role-specific extension, attached by DeviceExtManager or applyJson; it is not
         * written by this mapper.
         */
        private DeviceExtBase ext = null;
        public UniId networkId;

        public DeviceBaseConfig(UniId networkId) {
            this.networkId = networkId;
        }

        public static boolean isKnownType(int type) {
            // Covers every core type plus the listed sensor, lock, remote, panel, appliance,
            // gateway and camera types.
            return isCoreType(type) || DeviceTypes.Lights.contains(type)
                    || DeviceTypes.Switches.contains(type) || DeviceTypes.Sensors.MOTION == type
                    || DeviceTypes.Locks.DOOR_LOCK == type || DeviceTypes.Sensors.HUMIDITY == type
                    || DeviceTypes.Sensors.GAS == type || DeviceTypes.Sensors.AIR_QUALITY == type
                    || DeviceTypes.Sensors.ILLUMINANCE == type || DeviceTypes.Sensors.SMOKE == type
                    || DeviceTypes.Sensors.TEMPERATURE == type || DeviceTypes.Sensors.DOOR == type
                    || DeviceTypes.Sensors.WATER_LEAK == type
                    || DeviceTypes.Sensors.VIBRATION == type
                    || DeviceTypes.Remotes.REMOTE == type || DeviceTypes.Panels.DISPLAY == type
                    || DeviceTypes.Appliances.PLUG == type || DeviceTypes.Appliances.CURTAIN == type
                    || DeviceTypes.Appliances.HEATER == type || DeviceTypes.Appliances.AIR_CONDITIONER == type
                    || DeviceTypes.Appliances.FAN == type
                    || DeviceTypes.Gateways.BRIDGE == type || DeviceTypes.Gateways.REPEATER == type
                    || DeviceTypes.Sensors.contains(type) || DeviceTypes.Cameras.contains(type)
                    || DeviceTypes.Gateways.HUB == type;
        }

        public static boolean isGenericType(int type) {
            // True only for types outside the known set that are also not sensors, phones, generic
            // appliances or virtual gateways.
            return !isKnownType(type) && !DeviceTypes.Sensors.contains(type)
                    && type != DeviceTypes.Phones.PHONE && type != DeviceTypes.Appliances.GENERIC
                    && type != DeviceTypes.Gateways.VIRTUAL;
        }

        public static boolean isCoreType(int type) {
            // Core types are lights, switches, bridge, repeater and hub gateways, the listed panel
            // kinds and remotes; hasMultiFirmwareOnType checks against this set.
            return DeviceTypes.Lights.contains(type)
                    || DeviceTypes.Switches.contains(type)
                    || DeviceTypes.Gateways.BRIDGE == type
                    || DeviceTypes.Gateways.REPEATER == type
                    || DeviceTypes.Gateways.HUB == type
                    || DeviceTypes.Panels.DIMMER == type
                    || DeviceTypes.Panels.TOUCH == type
                    || DeviceTypes.Panels.KNOB == type
                    || DeviceTypes.Panels.KEYPAD == type
                    || DeviceTypes.Panels.SCENE == type
                    || DeviceTypes.Remotes.REMOTE == type;
        }

        public boolean hasAttachIndex() {
            // The attachIndex property defaults to -1, so only a stored value of 0 or more counts
            // as present.
            return this.prop.getOrDefault("attachIndex", -1) >= 0;
        }

        public boolean hasValidLinkType() {
            // Only link types 0 through 4 are valid; 5, which isSubDevice treats as a sub device,
            // falls outside this range.
            int linkType = this.linkType;
            return linkType >= 0 && linkType <= 4;
        }

        public boolean isLoaded() {
            return loaded;
        }

        public boolean hasUnitIndex() {
            return prop.getOrDefault("unitIndex", -1) >= 0;
        }

        /**Link type 5 or a parent id marks a sub device*/
        public boolean isSubDevice() {
            // A device is a sub device either by link type 5 or by carrying any non-empty pId
            // property.
            return linkType == 5 || !"".equals(getProp("pId", ""));
        }

        /**Device id hash in the high 32 bits, short id in the low 32 bits*/
        public long getCompositeKey() {
            // The cast happens before the shift, and the mask stops a negative shortId from
            // sign-extending into the high half; for example, hash 5 and shortId -1 give
            // 0x00000005FFFFFFFF.
            return (long) devId.hashCode() << 32 | shortId & 0xffffffffL;
        }

        public boolean hasMultiFirmware() {
            // The default version 1 means no multiple firmware.
            return firmwareVer > 1;
        }

        public boolean hasMultiFirmwareOnType() {
            // May trigger a network lookup through getResolvedType, because the type check uses
            // the resolved type.
            return firmwareVer > 1 && isCoreType(this.getResolvedType());
        }

        /**Get a TLV value by tag ID*/
        public long getLongTlv(int tag, long def) {
            ProtocolMessage tlvs = this.tlvs;
            // Falls back to def when tlvs is null, for example after a read stored null in it.
            return tlvs != null ? tlvs.readLong(tag, def) : def;
        }

        public TlvMap updateProtocol(TlvMap proto) {
            // New entries are merged into the existing map, and the update time is stamped; the
            // returned map is the live one, not a copy.
            this.tlvs.protocol.merge(proto);
            this.tlvsLastUpdateUtc = System.currentTimeMillis();
            return this.tlvs.protocol;
        }

        /**
         * Get a property by name with default value
         *
         * @param key property name
         * @param def default value
         * @return property value if the property exists, otherwise the default value will be returned
         */
        public <TYPE> TYPE getProp(String key, TYPE def) {
            // The default's type fixes the result type; for example, getProp("pId", "") yields a
            // String.
            return this.prop.getOrDefault(key, def);
        }

        public void setType(int type) {
            // cachedType is left unchanged, so once a non-negative resolved type is cached,
            // getResolvedType ignores this value.
            this.type = type;
        }

        public void applyJson(JsonRecord record) {
            if (record == null) return;
            // The role is taken from the JSON record (default 4), not from this config's role
            // field, and this config's role is not updated.
            int role = record.getValue("role", Integer.valueOf(4)).intValue();
            ChildMapper mapper;
            switch (role) {
                case 0:
                    mapper = new DeviceGroupConfig(this).getMapper();
                    break;
                case 2:
                    mapper = new DeviceGroupList(this).getMapper();
                    break;
                case 3:
                    mapper = new DeviceGroupIndex(this).getMapper();
                    break;
                default:
                    // Roles other than 0, 2 and 3 leave the current extension untouched.
                    return;
            }
            // The extension is read from the record as a child of this config and replaces any
            // earlier one.
            this.setExt((DeviceExtBase) mapper.read(this, record));
        }

        public void setExt(DeviceExtBase ext) {
            this.ext = ext;
        }

        void removeProps(Set<String> propNames) {
            // Deletes the named keys from prop.
            this.prop.removeKeys(propNames);
        }

        void putProps(Map<String, Object> deviceProp) {
            // Passes the given map to prop's setJsonMap.
            this.prop.setJsonMap(deviceProp);
        }

        @Override
        public DeviceBaseConfig clone() {
            // After super.clone, devId, networkId and prop are replaced with their own clones so
            // the copy can change them independently; tlvs, linkConfig and ext are not re-cloned
            // here.
            DeviceBaseConfig baseConfig = super.clone();
            baseConfig.devId = devId.clone();
            baseConfig.networkId = networkId.clone();
            baseConfig.prop = prop.clone();
            return baseConfig;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The exact-class check means a PreDeviceConfig never equals a DeviceBaseConfig with
            // the same ids.
            if (o == null || getClass() != o.getClass()) return false;

            DeviceBaseConfig that = (DeviceBaseConfig) o;

            if (networkId != null ? !networkId.equals(that.networkId) : that.networkId != null)
                return false;
            return devId != null ? devId.equals(that.devId) : that.devId == null;
        }

        @Override
        public EntityMapper<DeviceBaseConfig> getMapper() {
            return new EntityMapper<DeviceBaseConfig>() {
                @Override
                public DeviceBaseConfig read(CursorReader reader) {
                    // The new row starts from a clone of this template's networkId and field
                    // defaults, and every column below keeps that default when it is missing.
                    DeviceBaseConfig conf = new DeviceBaseConfig(networkId.clone());
                    conf.networkId = reader.getValue("networkId", conf.networkId);
                    conf.devId = reader.getValue("devId", conf.devId);
                    conf.shortId = reader.getValue("shortId", conf.shortId);
                    conf.custIcon = reader.getValue("custIcon", conf.custIcon);
                    conf.lastReceiveUtc = reader.getValue("lastReceiveUtc", conf.lastReceiveUtc);
                    conf.tlvsLastUpdateUtc = reader.getValue("tlvsLastUpdateUtc", conf.tlvsLastUpdateUtc);
                    conf.tlvs = reader.getValue("tlvs", conf.tlvs);
                    conf.manuId = reader.getValue("manuId", conf.manuId);
                    conf.productId = reader.getValue("productId", conf.productId);
                    conf.deviceName = reader.getValue("name", conf.deviceName);
                    conf.role = reader.getValue("role", conf.role);
                    conf.type = reader.getValue("type", conf.type);
                    conf.tFlag = reader.getValue("tFlag", conf.tFlag);
                    conf.supports = reader.getValue("supports", conf.supports);
                    conf.linkType = reader.getValue("linkType", conf.linkType);
                    conf.linkProtVer = reader.getValue("linkProtVer", conf.linkProtVer);
                    conf.idProtVer = reader.getValue("idProtVer", conf.idProtVer);
                    conf.firmwareVer = reader.getValue("firmwareVer", conf.firmwareVer);
                    conf.lastUpdateUtc = reader.getValue("lastUpdateUtc", conf.lastUpdateUtc);
                    conf.createUtc = reader.getValue("createUtc", conf.createUtc);
                    //resolve the object from json string
                    conf.linkConfig = conf.linkConfig.parseFrom(
                            reader.getValue("linkConfig",
                                    conf.linkConfig != null ? conf.linkConfig.toJson() : "{}"));
                    // ext, loaded and cachedType are not read, so a freshly read config has no
                    // extension until a manager attaches one.
                    conf.prop = reader.getValue("prop", conf.prop);
                    return conf;
                }

                @Override
                public void write(ColumnBuilder builder, boolean keyOnly, boolean withExtra) {
                    //write main keys
                    builder.put(networkId, "networkId");
                    // networkId is always written; devId is added for key-only or full writes, so
                    // keyOnly=false with withExtra=false writes networkId alone.
                    if (keyOnly || withExtra)
                        builder.put(devId, "devId");
                    //write other properties
                    if (withExtra) {
                        // Machine-set fields are written plainly, while editable fields are passed
                        // to putTagged with lastUpdateUtc.
                        builder.put(shortId, "shortId");
                        builder.put(tlvs, "tlvs");
                        builder.put(manuId, "manuId");
                        builder.put(productId, "productId");
                        builder.put(lastReceiveUtc, "lastReceiveUtc");
                        builder.put(tlvsLastUpdateUtc, "tlvsLastUpdateUtc");
                        putTagged(builder, custIcon, "custIcon", lastUpdateUtc);
                        putTagged(builder, deviceName, "name", lastUpdateUtc);
                        putTagged(builder, role, "role", lastUpdateUtc);
                        // The raw stored type is written, never the resolved one.
                        putTagged(builder, type, "type", lastUpdateUtc);
                        putTagged(builder, supports, "supports", lastUpdateUtc);
                        putTagged(builder, tFlag, "tFlag", lastUpdateUtc);
                        putTagged(builder, linkType, "linkType", lastUpdateUtc);
                        putTagged(builder, linkProtVer, "linkProtVer", lastUpdateUtc);
                        putTagged(builder, idProtVer, "idProtVer", lastUpdateUtc);
                        putTagged(builder, firmwareVer, "firmwareVer", lastUpdateUtc);
                        builder.put(lastUpdateUtc, "lastUpdateUtc");
                        builder.put(createUtc, "createUtc");
                        putTagged(builder, linkConfig, "linkConfig", lastUpdateUtc);
                        builder.put(prop, "prop");
                    }
                }

                @Override
                public TableInfo buildTableInfo() {
                    // Base rows are keyed by networkId and devId, matching equals and hashCode.
                    return new TableInfo("device.baseInfo",
                            new String[]{"networkId", "devId"});
                }
            };
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal configs hash alike; for example, a null
            // networkId contributes 0.
            int result = networkId != null ? networkId.hashCode() : 0;
            result = 31 * result + (devId != null ? devId.hashCode() : 0);
            return result;
        }

        public DeviceExtBase getExt() {
            return ext;
        }

        public final String getKeyString() {
            // Joins the two key ids with a colon; both must be non-null.
            return this.networkId.toString() + ":" + this.devId.toString();
        }

        public boolean hasBit2() {
            // Tests bit value 2 of tFlag; for example, tFlag 6 gives true and tFlag 5 gives false.
            return (this.tFlag & 2) == 2;
        }

        public int getType() {
            return this.type;
        }

        /**Type resolved by the network, falling back to the stored type*/
        public int getResolvedType() {
            // The lookup runs only while nothing is cached; if the network is not found, it is
            // retried on the next call.
            if (this.cachedType == -1) {
                GlobalNetwork gn = CoreData.getInstance().networkManager.findNetwork(this.networkId);
                if (gn != null) this.cachedType = gn.getPriority(this);
            }
            // A negative priority from the network leaves the stored type in charge; for example,
            // cachedType -1 with type 7 returns 7.
            return this.cachedType >= 0 ? this.cachedType : this.type;
        }

        /**Such as sub devices of a gateway*/
        public UniId getParentId() {
            // Reads pId as a UniId, null when absent.
            return this.prop.getOrDefault("pId", (UniId) null);
        }

        public ProtocolMessage getTlvs() {
            return this.tlvs;
        }

        public int getUnitIndex() {
            // -1 means the unitIndex property is absent, matching hasUnitIndex.
            return this.prop.getOrDefault("unitIndex", -1);
        }

        public boolean hasManuAndFw() {
            // Requires firmware version 3 or higher and a non-zero positive manufacturer id.
            return firmwareVer > 2 && manuId > 0;
        }
    }

    /**Device TLV message table*/
    public static class ProtocolMessage implements ValueWrapper {
        /**
         * Wraps a TlvMap so it can be stored in a column as bytes through ValueWrapper.
         */
        public TlvMap protocol = new TlvMap();

        public long readLong(int id, long def) {
            // Missing tags yield def.
            return protocol.getLong(id, def);
        }

        public TlvHeader getEntry(int id) {
            // Reads the map's tlvs table directly by tag id.
            return protocol.tlvs.get(id);
        }

        public ProtocolMessage fromBytes(byte[] value) {
            // Replaces the whole map rather than merging into it, and returns this for chaining.
            protocol = TlvMap.fromBytes(value);
            return this;
        }

        @Override
        public Object setValue(Object o) {
            // The stored value must be a byte array; any other type fails the cast.
            fromBytes((byte[]) o);
            return this;
        }

        @Override
        public byte[] getValue() {
            // Serialises the current map, the counterpart of setValue.
            return protocol.toBytes();
        }

        @Override
        public String toString() {
            TlvMap protocol = this.protocol;
            // A null map prints as an empty string instead of failing.
            return protocol != null ? protocol.toString() : "";
        }
    }
}
