/*
 * Holds the stored records for one network's configuration: run-status items per device, device
 * entries, and timer configurations. Each record maps its fields to named columns through an
 * EntityMapper or ChildMapper. Relation classes index these records by owner and network, by
 * network and tag or device, and by device and timer id. A DeviceEntry owns a TimerConfigStore for
 * its device. That store keeps TagKey timers and uses a TimerConfigMap to bind each type3 0 timer
 * to its DeviceSyncBase config, attaching the config as the timer's handler whenever a timer is
 * fetched, listed or cached.
 */
package com.ws.up.frame.network;
import com.ws.up.base.protocol.ProtocolRecord;
import com.ws.up.base.protocol.ProtocolTypes;
import com.ws.up.frame.UniId;
import com.ws.utils.CommonUtils;
import com.ws.utils.Copyable;
import com.ws.utils.BoundEntity;
import com.ws.utils.BoundRelation;
import com.ws.utils.ChildMapper;
import com.ws.utils.EntityMapper;
import com.ws.utils.orm.KeyExtractor;
import com.ws.utils.orm.KeyPairRelation;
import com.ws.utils.Model;
import com.ws.utils.OneToManyRelation;
import com.ws.utils.orm.StorableValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** 单个网络的配置：包括基本信息、设备、定时器。*/
public class NetworkConfig {

    /** 按 ownerId + networkId 查找网络。*/
    public static class OwnerNetworkIndex extends KeyPairRelation<UniId, UniId, NetworkInfo> {

        /**
         * Keys are ownerId then networkId. Right after the base constructor has run, the
         * relation's prototype is flagged as owner-bound.
         */
        public OwnerNetworkIndex(NetworkInfo info) {
            super("ownerId", "networkId", info);
            ((NetworkInfo) prototype).ownerBound = true;
        }

        /**
         * Looks up by the key pair. Only a found record gets onLoaded called before it is
         * returned; a miss returns null with no callback.
         */
        public NetworkInfo find(UniId ownerId, UniId networkId) {
            NetworkInfo info = super.get(ownerId, networkId);
            if (info != null) {
                info.onLoaded();
            }
            return info;
        }
    }

    /**
     * Relates one networkID to many tagID keys, using the given address config as prototype and
     * its networkID as the fixed one-side key.
     */
    public static class NetworkIdIndex extends OneToManyRelation<UniId, UniId, NetworkAddressConfig> {

        public NetworkIdIndex(NetworkAddressConfig addr) {
            super("networkID", "tagID", addr, addr.networkID);
        }

        /**
         * Reads the key column of each matching row as a UniId. A row without that column yields
         * UniId(0, 0) rather than null.
         */
        public List<UniId> listTagIds() {
            return super.findKeys((KeyExtractor<UniId>) reader -> {
                return (UniId) reader.getValue(getKeyName(), new UniId(0L, 0L));
            }, (EntityMapper.ColumnBuilder) null);
        }
    }

    /** 以字节形式存储的协议数据。*/
    public static class ProtocolData implements StorableValue {
        /**
         * Starts as an empty record so the getters work before any parse; parse replaces this
         * object rather than filling it in.
         */
        public ProtocolRecord record = new ProtocolRecord();

        public long getLong(int index, long defaultValue) {
            return record.getLong(index, defaultValue);
        }

        /**
         * Indexes the field list directly, so an out-of-range index fails with the list's
         * exception instead of falling back to a default.
         */
        public ProtocolTypes.FieldEntry getField(int index) {
            return record.fields.get(index);
        }

        public ProtocolData parse(byte[] bytes) {
            record = ProtocolRecord.parse(bytes);
            return this;
        }

        /**
         * The stored value must be a byte array or the cast fails. This instance is reparsed and
         * returned, not a new one.
         */
        @Override
        public Object fromStored(Object stored) {
            parse((byte[]) stored);
            return this;
        }

        @Override
        public byte[] toStored() {
            return record.toBytes();
        }

        @Override
        public String toString() {
            // The record field is public and may have been set to null, so null prints as an empty
            // string.
            ProtocolRecord current = record;
            return current != null ? current.toString() : "";
        }
    }

    /** 设备运行状态项。*/
    public static class RunStatusItem<TYPE> extends Model<RunStatusItem> {
        public TYPE value;
        /**
         * Zero id until set, or until read back from the devId column.
         */
        public UniId devId = new UniId(0L, 0L);
        /**
         * Creation time. Column reads and writes use it as the fallback.
         */
        public long lastUpdateUtc = System.currentTimeMillis();
        /**
         * StatType(0) names the type "bool" with valueType 0.
         */
        public StatType statType = new StatType(0);
        public UniId networkId;

        RunStatusItem(UniId networkId) {
            this.networkId = networkId;
        }

        /** 按状态类型取默认值，未知类型返回 null。*/
        TYPE defaultValue(String typeName) {
            // Matching is exact and case-sensitive. Boolean-like names give false, rgbcw gives a
            // zeroed Rgbcw, and io, wind and water give Long 0. Any other name, including "value",
            // gives null. The unchecked cast means a mismatch with TYPE only shows where the value
            // is used.
            Object result;
            switch (typeName) {
                case "turn":
                case "enable":
                case "bool":
                case "onoff":
                    result = false;
                    break;
                case "rgbcw":
                    result = new ProtocolTypes.Light.Rgbcw(0);
                    break;
                case "io":
                case "wind":
                case "water":
                    result = 0L;
                    break;
                default:
                    result = null;
                    break;
            }
            return (TYPE) result;
        }

        public void setValue(TYPE newValue) {
            value = newValue;
        }

        @Override
        public RunStatusItem<TYPE> clone() {
            // statType is cloned so that changing the copy's type leaves the original alone; value
            // is shared by reference.
            RunStatusItem item = (RunStatusItem) super.clone();
            item.statType = statType.clone();
            item.value = value;
            return item;
        }

        @Override
        public EntityMapper<RunStatusItem> getEntityMapper() {
            return new EntityMapper<RunStatusItem>() {
                @Override
                public RunStatusItem read(EntityMapper.CursorReader reader) {
                    // The new item starts from a clone of this item's networkId, and each column
                    // read falls back to the item's current field.
                    RunStatusItem item = new RunStatusItem<>(RunStatusItem.this.networkId.clone());
                    item.networkId = reader.getValue("networkId", item.networkId);
                    item.devId = reader.getValue("devId", item.devId);
                    item.lastUpdateUtc = reader.getValue("lastUpdateUtc", Long.valueOf(item.lastUpdateUtc)).longValue();
                    item.statType = reader.getValue("statType", item.statType);
                    // The default for the type name also serves as the read fallback. With "rgbcw"
                    // the value column is read with Rgbcw(0) as fallback. With "value" the default
                    // is null, so the column is skipped and value stays null.
                    item.value = RunStatusItem.this.defaultValue(item.statType.name);
                    Object current = item.value;
                    if (current != null) {
                        item.value = reader.getValue("value", current);
                    }
                    return item;
                }

                @Override
                public void write(EntityMapper.ColumnBuilder builder, boolean isValueNull, boolean newInstance) {
                    // networkId is always written. devId and statType are written when isValueNull
                    // or newInstance is set. lastUpdateUtc and value are written only for a new
                    // instance, so an update with both flags false writes networkId alone.
                    builder.put(RunStatusItem.this.networkId, "networkId");
                    if (isValueNull || newInstance) {
                        builder.put(RunStatusItem.this.devId, "devId");
                        builder.put(RunStatusItem.this.statType, "statType");
                    }
                    if (newInstance) {
                        builder.put(Long.valueOf(RunStatusItem.this.lastUpdateUtc), "lastUpdateUtc");
                        builder.put(RunStatusItem.this.value, "value");
                    }
                }

                @Override
                public EntityMapper.TableInfo buildTableInfo() {
                    // Rows are keyed by networkId, devId and statType together, so one device
                    // holds at most one item per status type.
                    return new EntityMapper.TableInfo("runStatus.items",
                            new String[]{"networkId", "devId", "statType"});
                }
            };
        }

        public TYPE getValue() {
            return value;
        }
    }

    /** 运行状态的类型：名称及其值类型（0:bool, 1:rgbcw, 2:value）。*/
    public static class StatType extends CommonUtils.CloneableBase<StatType> implements Copyable, StorableValue {
        /**
         * Indexed by valueType 0 to 2; the static block below ties its length to three.
         */
        protected static final String[] VALUE_TYPE_NAMES = {"vBoolean", "vRgbcw", "vValue"};
        public int reserved;
        /**
         * A fresh object starts as type 3 named "Invalid"; the int constructor keeps that state
         * when given 3.
         */
        public int valueType = 3;
        public String name = "Invalid";

        static {
            // Fails class initialisation if the name table no longer has exactly three entries.
            if (VALUE_TYPE_NAMES.length != 3) {
                throw new IllegalArgumentException("RunStatusUnit's VTStr.length MUST same to VT_MAX_TYPE!");
            }
        }

        public StatType(int valueType) {
            // Accepts 0 to 3. 0 gives "bool", 1 gives "rgbcw" and 2 gives "value". 3 returns early
            // and leaves the name "Invalid".
            if (valueType < 0 || valueType > 3) {
                throw new IllegalArgumentException("RunStatusUnit.StatType must init with a non-null valueType: " + valueType);
            }
            this.valueType = valueType;
            String typeName;
            if (valueType != 0) {
                if (valueType != 1) {
                    if (valueType != 2) {
                        return;
                    }
                    typeName = "value";
                } else {
                    typeName = "rgbcw";
                }
            } else {
                typeName = "bool";
            }
            name = typeName;
        }

        /**
         * valueType is derived from the name, and an unknown name throws.
         */
        public StatType(String typeName) {
            setName(typeName);
        }

        public StatType withName(String typeName) {
            setName(typeName);
            return this;
        }

        /**
         * The stored value must be a String. This instance is renamed and returned.
         */
        @Override
        public Object fromStored(Object stored) {
            withName((String) stored);
            return this;
        }

        public void setName(String newName) {
            if (newName == null) {
                throw new IllegalArgumentException("RunStatusUnit.StatType must init with a non-null statType-string.");
            }
            // The name is kept as given but matched in lower case, so "ONOFF" keeps its capitals
            // and gets valueType 0. It is assigned before the switch, so an unknown name throws
            // with the name already changed and valueType unchanged.
            name = newName;
            switch (name.toLowerCase()) {
                case "turn":
                case "onoff":
                case "enable":
                case "bool":
                    valueType = 0;
                    break;
                case "rgbcw":
                    valueType = 1;
                    break;
                case "io":
                case "value":
                case "wind":
                case "water":
                    valueType = 2;
                    break;
                default:
                    throw new IllegalArgumentException("RunStatusUnit.StatType must init with a valid statType-string:"
                            + newName);
            }
        }

        @Override
        public StatType clone() {
            return (StatType) super.clone();
        }

        /**
         * Only the name is stored; on load, setName derives valueType again.
         */
        @Override
        public String toStored() {
            return name;
        }

        @Override
        public String toString() {
            // Prints, for example, "[rgbcw:1]".
            return "[" + name + ":" + valueType + "]";
        }
    }

    /**
     * Relates one networkId to many devId entries, keyed by the prototype's netId.
     */
    public static class NetworkDeviceCache extends OneToManyRelation<UniId, UniId, DeviceEntry> {

        public NetworkDeviceCache(DeviceEntry one) {
            super("networkId", "devId", one, one.netId);
        }

        @Override
        public void getValue() {
            // Before delegating, builds a TimerConfigStore for a TagKey made from the prototype's
            // netId and clears its cached timers and configs.
            new TimerConfigStore(new TagKey(((DeviceEntry) prototype).netId)).clearAll();
            super.getValue();
        }
    }

    public static class DeviceEntry extends Model<DeviceEntry> {
        public UniId devId = new UniId(0L, 0L);
        public int supportedCount = 0;
        /**
         * Stays null with the one-argument constructor, and getTimerList needs it set. Entries
         * built that way get a store only when created by read.
         */
        TimerConfigStore configs = null;
        public long lastUpdateUtc = System.currentTimeMillis();
        public UniId netId;

        DeviceEntry(UniId netid) {
            netId = netid;
        }

        /**
         * The third argument is ignored. The timer store is keyed by a TagKey carrying this
         * network and device.
         */
        DeviceEntry(UniId netid, UniId devid, int unused, int count) {
            netId = netid;
            devId = devid;
            supportedCount = count;
            TagKey tag = new TagKey(netId);
            tag.devId = devId;
            configs = new TimerConfigStore(tag);
        }

        @Override
        public DeviceEntry clone() {
            DeviceEntry temp = super.clone();
            // The copy shares the same timer store as the original; it is not cloned.
            temp.configs = configs;
            return temp;
        }

        @Override
        public EntityMapper<DeviceEntry> getEntityMapper() {
            return new EntityMapper<DeviceEntry>() {

                @Override
                public DeviceEntry read(EntityMapper.CursorReader reader) {
                    // The fallback networkId is a clone of this entry's, so the reader cannot
                    // change the mapper's own key.
                    DeviceEntry one = new DeviceEntry(DeviceEntry.this.netId.clone());
                    one.netId = reader.getValue("networkId", one.netId);
                    one.devId = reader.getValue("devId", one.devId);
                    one.supportedCount = reader.getValue("supportedCount", Integer.valueOf(one.supportedCount)).intValue();
                    one.lastUpdateUtc = reader.getValue("lastUpdateUtc", Long.valueOf(one.lastUpdateUtc)).longValue();
                    // The tag uses this mapper owner's netId, not the networkId just read,
                    // together with the devId read from the row.
                    NetworkConfig.TagKey tag = new NetworkConfig.TagKey(DeviceEntry.this.netId);
                    tag.devId = one.devId;
                    one.configs = new TimerConfigStore(tag);
                    return one;
                }

                @Override
                public void write(EntityMapper.ColumnBuilder builder, boolean isValueNull, boolean newInstance) {
                    // networkId is always written; devId is written on null value or insert;
                    // supportedCount and lastUpdateUtc are written only on insert.
                    builder.put(DeviceEntry.this.netId, "networkId");
                    if (isValueNull || newInstance) {
                        builder.put(DeviceEntry.this.devId, "devId");
                    }
                    if (newInstance) {
                        builder.put(Integer.valueOf(DeviceEntry.this.supportedCount), "supportedCount");
                        builder.put(Long.valueOf(DeviceEntry.this.lastUpdateUtc), "lastUpdateUtc");
                    }
                }

                @Override
                public EntityMapper.TableInfo buildTableInfo() {
                    // Rows are keyed by networkId and devId.
                    return new EntityMapper.TableInfo("timer.baseInfo", new String[]{"networkId", "devId"});
                }
            };
        }

        public List<TagKey> getTimerList() {
            // findAll attaches each timer's config as its handler before returning the list.
            return configs.findAll();
        }
    }

    abstract static class TimerBase<SUBCLASS extends Model> extends BoundEntity<TagKey, SUBCLASS> {

        TimerBase(TagKey tag) {
            super(tag);
        }

        public TagKey getBaseTimer() {
            // The bound parent is the TagKey timer this config belongs to.
            return (TagKey) parent;
        }
    }

    public static class TimerConfigStore extends OneToManyRelation<UniId, Integer, TagKey> {

        /**
         * Field initialisers run after the super constructor returns, so this map is built from a
         * DeviceSyncBase bound to the prototype the base constructor left in place.
         */
        private TimerConfigMap timerMap = new TimerConfigMap(new DeviceSyncBase(prototype));

        TimerConfigStore(TagKey pTimer) {
            // One devId maps to many timers keyed by timerId.
            super("devId", "timerId", pTimer, pTimer.devId);
        }

        @Override
        public TagKey getCached(Integer key) {
            // Only a found item gets its config attached; a miss returns null.
            TagKey timerItem = super.getCached(key);
            if (timerItem != null)                          // 为取出的项填入配置
                timerItem.setHandler(loadConfig(timerItem));
            return timerItem;
        }

        public TimerBase loadConfig(TagKey timer) {
            if (timer == null) throw new IllegalArgumentException("Cannot get a base timer config from null." );
            // Only type3 0 is supported. The timer is bound into the config map under its timerId,
            // and any other type throws.
            switch (timer.type3) {
                case 0:
                    return (TimerBase) timerMap.setBoundEntity(Integer.valueOf(timer.timerId), timer);
                default:throw new IllegalArgumentException("Not support now for timer: " + timer);
            }
        }

        public void putConfig(UniId devId, int timerId, TimerBase config) {
            if (config == null) throw new IllegalArgumentException("Cannot get a base timer config from null." );
            // The map key comes from the config's own base timer, not from the arguments.
            switch (config.getBaseTimer().type3) {
                case 0:
                    timerMap.put(Integer.valueOf(config.getBaseTimer().timerId), config);
                    break;
                default:throw new IllegalArgumentException("Not support now for timer: " + config + ", base: " + config.getBaseTimer());
            }
        }

        public void add2(Integer key, TagKey value) {
            super.add2(key, value);
            // The config is stored only when the timer already carries one.
            if (value.getHandler() != null)             // 已有配置时同时存入配置Map
                putConfig(value.devId, value.timerId, value.getHandler());
        }

        @Override
        public void addAll(List<TagKey> timers) {
            // Null timers and non-zero type3 configs are skipped here instead of throwing. For
            // example, with a null timer, a type3 1 timer with a handler and a type3 0 timer with
            // a handler, only one config reaches the map.
            super.addAll(timers);
            List<TimerBase> configList = new ArrayList<>();
            for (TagKey timer : timers) {
                TimerBase config = timer == null ? null : (TimerBase) timer.getHandler();
                if (config != null && config.getBaseTimer().type3 == 0)
                    configList.add(config);
            }
            timerMap.putAll(configList);
        }

        public TagKey fetchTimer(Integer timerId) {
            // Removal happens first, so an unsupported type3 throws after the timer has already
            // left the relation. An unknown id returns null.
            TagKey timer = super.removeByKey(timerId);
            if (timer != null) {
                switch (timer.type3) {
                    case 0:
                        TimerBase config = (TimerBase) timerMap.setBoundEntity(Integer.valueOf(timer.timerId), timer);
                        timer.setHandler(config);
                        break;
                    default:throw new IllegalArgumentException("Not support now for timer: " + timer);
                }
            }
            return timer;
        }

        @Override
        public void getValue() {
            // Timers are loaded before their configs.
            super.getValue();
            timerMap.getValue();
        }

        @Override
        public List<TagKey> findAll() {
            List<TagKey> timers = super.findAll();              // 读取出所有项
            // Every timer gets a handler, so a single timer with an unsupported type3 makes the
            // whole call throw.
            for (TagKey timer : timers)
                timer.setHandler(loadConfig(timer));
            return timers;
        }

        public void clearAll() {
            // Clears both the timer cache and the config map so they cannot disagree.
            super.clearCache();
            timerMap.clear();
        }
    }

    /** 设备定时器配置项集合，按 devId + timerId 关联到定时器。*/
    public static class TimerConfigMap extends BoundRelation<UniId, Integer, TimerBase, TagKey> {

        public TimerConfigMap(TimerBase pConfig) {
            // The one-side key is the devId of the config's base timer.
            super("devId", "timerId", pConfig, pConfig.getBaseTimer().devId);
        }

        public void clear() {
            super.clearCache();
        }
    }

    public static class DeviceSyncConfig extends TimerBase<DeviceSyncConfig> {
        public UniId destUserId = new UniId(0L, 0L);
        public String message = "Empty";

        DeviceSyncConfig(TagKey pTimerDeviceConfig) {
            super(pTimerDeviceConfig);
        }

        @Override
        public DeviceSyncConfig clone() {
            DeviceSyncConfig temp = super.clone();
            // destUserId is cloned so that copies do not share the id; message is an immutable
            // String.
            temp.destUserId = destUserId.clone();
            return temp;
        }

        @Override
        public ChildMapper<DeviceSyncConfig, TagKey> getEntityMapper() {
            // Rows are bound to the parent TagKey and carry two extra columns, destUserId and
            // message.
            return new ChildMapper<DeviceSyncConfig, NetworkConfig.TagKey>(parent) {

                @Override
                public DeviceSyncConfig read(NetworkConfig.TagKey conf, EntityMapper.CursorReader reader) {
                    DeviceSyncConfig one = new DeviceSyncConfig(conf);
                    one.destUserId = reader.getValue("destUserId", one.destUserId);
                    one.message = reader.getValue("message", one.message);
                    return one;
                }

                @Override
                public void writeExtra(EntityMapper.ColumnBuilder builder) {
                    builder.put(DeviceSyncConfig.this.destUserId, "destUserId");
                    builder.put((Object) DeviceSyncConfig.this.message, "message");
                }

                @Override
                public String getTableName() {
                    return "timer.item.ext.user";
                }
            };
        }
    }

    public static class DeviceSyncBase extends TimerBase<DeviceSyncBase> {
        public int shortId;
        /**
         * Each new instance draws a random value. On read this is replaced by the stored
         * positionId when the column is present.
         */
        public int positionId = randomShortId();
        public int trigType = 0;
        /**
         * An empty array rather than null, so writes and clones always have an array to handle.
         */
        public byte[] trigCmd = new byte[0];
        public boolean reqEnable = false;       // true启用 Request
        /**
         * TypeIdConfig(0) serves as the default action here, on read and on write.
         */
        public ActionConfig actDesc = new ActionConfig.TypeIdConfig(0);

        DeviceSyncBase(TagKey timer) {
            super(timer);
            reqEnable = false;
        }

        /** 取 (0xFF, 0xEFFF] 范围内的随机值。*/
        protected static int randomShortId() {
            // Rejection sampling over the full int range keeps only 0x100 to 0xEFFF. 0xFF and
            // 0xF000 are rejected; 0x100 and 0xEFFF are accepted.
            Random ran = new Random();
            int id;
            do {
                id = ran.nextInt();
            } while ((id <=0xFF) || (id > 0xEFFF));
            return id;
        }

        @Override
        public DeviceSyncBase clone() {
            DeviceSyncBase temp = super.clone();
            // trigCmd is copied so that the clone's command bytes are not shared with the
            // original.
            temp.trigCmd = CommonUtils.copyOf(trigCmd);
            return temp;
        }

        @Override
        public ChildMapper<DeviceSyncBase, TagKey> getEntityMapper() {
            return new ChildMapper<DeviceSyncBase, NetworkConfig.TagKey>(parent) {

                @Override
                public DeviceSyncBase read(NetworkConfig.TagKey conf, EntityMapper.CursorReader reader) {
                    // A missing timerId column falls back to -1, so the row is refused unless it
                    // carries a non-negative timer id.
                    int _timerId = reader.getValue("timerId", Integer.valueOf(-1)).intValue();
                    if (_timerId < 0) throw new IllegalArgumentException("Cannot init instance with id: ");
                    DeviceSyncBase one = new DeviceSyncBase(conf);
                    one.shortId = reader.getValue("shortId", Integer.valueOf(one.shortId)).intValue();
                    one.positionId = reader.getValue("positionId", Integer.valueOf(one.positionId)).intValue();
                    one.trigType = reader.getValue("trigType", Integer.valueOf(one.trigType)).intValue();
                    one.trigCmd = reader.getValue("trigCmd", one.trigCmd);
                    one.reqEnable = reader.getValue("reqEnable", Boolean.valueOf(one.reqEnable)).booleanValue();
                    // actDesc is stored as a string, with "{}" when absent, and
                    // ActionConfig.hasColumn turns it back into an action object.
                    String s = (String) reader.getValue("actDesc", "{}");
                    one.actDesc = ActionConfig.hasColumn(s);
                    return one;
                }

                @Override
                public void writeExtra(EntityMapper.ColumnBuilder builder) {
                    builder.put(Integer.valueOf(DeviceSyncBase.this.shortId), "shortId");
                    builder.put(Integer.valueOf(DeviceSyncBase.this.positionId), "positionId");
                    builder.put(Integer.valueOf(DeviceSyncBase.this.trigType), "trigType");
                    builder.put(DeviceSyncBase.this.trigCmd, "trigCmd");
                    builder.put(Boolean.valueOf(DeviceSyncBase.this.reqEnable), "reqEnable");
                    ActionConfig actDesc = DeviceSyncBase.this.actDesc;
                    // A null action is written as TypeIdConfig(0), so every written row carries an
                    // actDesc value.
                    builder.put(actDesc != null ? actDesc : new ActionConfig.TypeIdConfig(0), "actDesc");
                }

                @Override
                public String getTableName() {
                    // Invoke configs live in this table.
                    return "timer.items.ext.devInvoke";
                }
            };
        }
    }
}
