/*
 * Defines the persistent records of a network as nested Model types: device configuration
 * variants, TLV protocol messages, local events, notifications and messages. Each type's
 * EntityMapper names a table and its key columns, and says how fields are written to and read back
 * from columns. Write emits key columns when either isWriteKey or isWriteValue is set, and payload
 * columns only for values. Read builds a fresh instance and overlays each column, passing the
 * current field as the fallback. Relation classes bind these records through two or three key
 * columns, and initializing the outer class saves a zero-id instance of every entity type.
 */
package com.ws.up.frame.network;

import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.TlvMap;
import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;
import com.ws.utils.JsonUtil;
import com.ws.utils.BoundEntity;
import com.ws.utils.EntityMapper;
import com.ws.utils.ManyToManyRelation;
import com.ws.utils.Model;
import com.ws.utils.OneToManyRelation;
import com.ws.utils.TernaryRelation;
import com.ws.utils.ValueWrapper;

import java.util.ArrayList;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as a namespace for nested types and two column-name helpers. Touching only a nested class
 * does not initialize this outer class, so the static block below runs only when NetworkConfig
 * itself is first used, for example through toTagKey.
 */
public class NetworkConfig {

    /**
     * 基础类.
     * @param <SUBCLASS>
     */
    public static abstract class DeviceExtBase<SUBCLASS extends Model> extends BoundEntity<DeviceBaseConfig, SUBCLASS> {
        /**
         * Hands the base configuration to BoundEntity, where getValue3 reads it back as
         * mainEntity. The constructor is package-private, so only this package can create
         * extensions.
         */
        DeviceExtBase(DeviceBaseConfig value) {
            super(value);
        }

        /** 获取基础配置. */
        public DeviceBaseConfig getValue3() {
            // Returns the mainEntity held by BoundEntity, which is the configuration this
            // extension was constructed with.
            return mainEntity;
        }
    }

    /**
     * 设备基础信息，沿用基础配置的读写，表名不同.
     */
    public static class AltTagRecord extends DeviceBaseConfig {
        public AltTagRecord(UniId id) {
            super(id);
        }

        @Override
        public EntityMapper<DeviceBaseConfig> getKeyName() {
            // Builds a new mapper on every call. Only the table name and key columns belong to
            // this mapper; column writing and reading are forwarded to DeviceBaseConfig's mapper.
            return new EntityMapper<DeviceBaseConfig>() {
                @Override
                public TableInfo buildTableInfo() {
                    // Keyed by networkId and devId, which gives one row per device within a
                    // network.
                    return new TableInfo("pre.device.baseInfo", new String[]{"networkId", "devId"});
                }

                @Override
                public void write(ColumnBuilder col, boolean isWriteKey, boolean isWriteValue) {
                    // AltTagRecord.super reaches DeviceBaseConfig's getKeyName rather than this
                    // override, so the call goes to the parent's mapper instead of recursing into
                    // this one.
                    AltTagRecord.super.getKeyName().write(col, isWriteKey, isWriteValue);
                }

                @Override
                public DeviceBaseConfig read(CursorReader orm) {
                    // Whatever DeviceBaseConfig's mapper builds is returned unchanged, so rows
                    // from this table come back typed as DeviceBaseConfig.
                    return AltTagRecord.super.getKeyName().read(orm);
                }
            };
        }
    }

    /**
     * 信息包装类，方便转字节流.
     */
    public static class ProtocolMessage implements ValueWrapper {
        /**
         * Holds the decoded TLV entries. parse replaces the whole map, so entries from an earlier
         * buffer are discarded, not merged.
         */
        public TlvMap protocol = new TlvMap();

        /** 读取数值，缺省为defVal. */
        public long readLong(int tag, long defVal) {
            // Lookup by tag is delegated to TlvMap, with defVal as the fallback. For example,
            // readLong(5, -1) on a buffer without tag 5 yields -1.
            return protocol.readLong(tag, defVal);
        }

        /** 按索引获取协议项 */
        public BaseProt.TlvHeader getEntry(int idx) {
            // The argument is a position in the tlvs list, not a tag, so this indexes entries in
            // stored order, unlike readLong.
            return protocol.tlvs.get(idx);
        }

        /**
         * 根据协议数据解析消息.
         * @param buf 消息协议数据。
         * @return 解析后的对象，也可用于链接方式.
         */
        public ProtocolMessage parse(byte[] buf) {
            protocol = TlvMap.fromBytes(buf);
            return this;
        }

        @Override
        public ProtocolMessage setValue(Object value) {
            // ValueWrapper entry point. The value must be a byte[]; any other type fails the cast
            // with ClassCastException before any parsing happens.
            return parse((byte[]) value);
        }

        @Override
        public byte[] getValue() {
            // Re-encodes the current map on every call, so the result reflects entries as they are
            // now, not the buffer originally given to parse.
            return protocol.toBytes();
        }

        @Override
        public String toString() {
            // The null check guards the public protocol field, which callers can overwrite.
            return protocol == null ? "" : protocol.toString();
        }
    }

    /**
     * 亮度分组，沿用ColorRecord的读写，按groupIdx作为键.
     */
    public static class BrightnessRecord extends ColorRecord {
        public BrightnessRecord(UniId id) {
            super(id);
        }

        @Override
        public EntityMapper<ColorRecord> getKeyName() {
            // Same delegation pattern as AltTagRecord: this mapper supplies its own table and keys
            // and forwards columns to ColorRecord's mapper.
            return new EntityMapper<ColorRecord>() {
                @Override
                public TableInfo buildTableInfo() {
                    // Adding groupIdx to the key lets one device own several rows, one per group
                    // index.
                    return new TableInfo("pre.device.group.map", new String[]{"networkId", "devId", "groupIdx"});
                }

                @Override
                public void write(ColumnBuilder col, boolean isWriteKey, boolean isWriteValue) {
                    // BrightnessRecord.super resolves to ColorRecord's getKeyName, avoiding
                    // recursion into this override.
                    BrightnessRecord.super.getKeyName().write(col, isWriteKey, isWriteValue);
                }

                @Override
                public ColorRecord read(CursorReader orm) {
                    return BrightnessRecord.super.getKeyName().read(orm);
                }
            };
        }
    }

    /**
     * 本地事件记录.
     */
    public static class ConfigBase extends Model<ConfigBase> {
        /**
         * 网络ID.
         */
        public UniId networkId = new UniId(0, 0);
        /**
         * 目标ID.
         */
        public UniId targetId = new UniId(0, 0);
        /**
         * 类型键值.
         */
        public String type = "";
        /**
         * 创建时间.
         */
        public long utc = 0;
        /**
         * 事件数据.
         */
        public CommProperty data = new CommProperty("");

        /**
         * Sets only networkId; every other field keeps its empty default. This is the state the
         * static block saves and the state read starts from.
         */
        ConfigBase(UniId networkId) {
            this.networkId = networkId;
        }

        /**
         * The create argument becomes utc. When the caller is LocalEventCache.addEntry, it is the
         * current time in milliseconds.
         */
        public ConfigBase(UniId networkId, UniId targetId, String type, long create, CommProperty data) {
            this.networkId = networkId;
            this.targetId = targetId;
            this.type = type;
            this.utc = create;
            this.data = data;
        }

        @Override
        public EntityMapper<ConfigBase> getKeyName() {
            return new EntityMapper<ConfigBase>() {
                @Override
                public TableInfo buildTableInfo() {
                    // 比较的是本映射类自身的名称
                    boolean isHistory = getClass().getSimpleName().equals(ConfigBase.class.getSimpleName());
                    // The history table adds utc to the key, so several events with the same
                    // target and type can coexist. The other table keys on networkId, targetId and
                    // type only, so a new event with the same triple maps to the same key.
                    return new TableInfo(isHistory ? "localEventsHist" : "localEvents", isHistory ? new String[]{"networkId", "targetId", "type", "utc"} : new String[]{"networkId", "targetId", "type"});
                }

                @Override
                public void write(ColumnBuilder col, boolean isWriteKey, boolean isWriteValue) {
                    // utc travels with the key columns for either flag, even when the chosen table
                    // does not key on it. data is payload and is written only for values.
                    if (isWriteKey || isWriteValue) {
                        col.put(networkId, "networkId").put(targetId, "targetId").put(type, "type").put(utc, "utc");
                    }
                    if (isWriteValue) {
                        col.put(data, "data");
                    }
                }

                @Override
                public ConfigBase read(CursorReader orm) {
                    // A fresh instance receives each column below. Every getValue gets that
                    // instance's current field as its fallback.
                    ConfigBase ret = new ConfigBase(targetId);
                    ret.networkId = orm.getValue("networkId", ret.networkId);
                    ret.targetId = orm.getValue("targetId", ret.targetId);
                    ret.type = orm.getValue("type", ret.type);
                    ret.utc = orm.getValue("utc", ret.utc);
                    ret.data = orm.getValue("data", ret.data);
                    return ret;
                }
            };
        }
    }

    /**
     * 配置本地事件.
     */
    public static class ConfigItem extends ConfigBase {
        ConfigItem(UniId networkId) {
            super(networkId);
        }
    }

    public static class LocalEventCache extends ManyToManyRelation<UniId, String, ConfigBase> {
        public LocalEventCache(ConfigItem self) {
            super("targetId", "type", self);
            // 30 * 60 * 1000 = 1,800,000 ms, a 30-minute cache timeout.
            setCacheTimeout(30 * 60 * 1000L);
        }

        /**
         * 获取缓存中的事件，并将其从缓冲区移除.
         */
        public ConfigBase takeCached(UniId targetId, String type) {
            // Checking the cache first means a miss returns null without calling unlink. On a hit,
            // unlink supplies the entry that is returned.
            ConfigBase ret = getCached(targetId, type);
            if (ret == null)
                return null;
            return super.unlink(targetId, type);
        }

        public void addEntryAt(UniId targetId, String type, long create, CommProperty data) {
            // The owning ConfigItem's networkId is stamped onto every new entry, so callers supply
            // only target, type, time and data.
            ConfigBase entry = new ConfigBase(this.entity.networkId, targetId, type, create, data);
            this.addEntryItem(entry);
        }

        public void addEntry(UniId targetId, String type, CommProperty data) {
            // Uses the current wall-clock milliseconds as the creation time.
            addEntryAt(targetId, type, System.currentTimeMillis(), data);
        }

        public void addEntryItem(ConfigBase item) {
            // The entry's own targetId and type decide where it is linked. Changing those fields
            // before the call changes the slot it lands in.
            this.link(item.targetId, item.type, item);
        }
    }

    public static class LocalEventIndex extends ManyToManyRelation<UniId, String, ConfigBase> {
        public LocalEventIndex(ConfigBase self) {
            // Same targetId and type columns as LocalEventCache, but it is owned by any ConfigBase
            // and sets no cache timeout.
            super("targetId", "type", self);
        }
    }

    /**
     * 本地通知信息.
     */
    public static class NetworkNotification extends Model<NetworkNotification> {
        /**
         * 网络ID.
         */
        public UniId networkId;
        /**
         * 通知ID.
         */
        public UniId notiId = new UniId(0, 0);
        /**
         * 目标ID.
         */
        public UniId targetId = new UniId(0, 0);
        /**
         * 通知级别.
         */
        public String level = "level.msg.info";
        /**
         * 通知类型.
         */
        protected String type = "noti.type.msg";
        /**
         * 创建时间.
         */
        public long occurUtc;
        /**
         * 读取时间.
         */
        private long readUtc;
        /**
         * 通知数据，根据类型确定内容.
         */
        protected String data = "{}";
        /**
         * 来源.
         */
        protected String origFrom = "noti.from.server";

        NetworkNotification(UniId networkId) {
            this.networkId = networkId;
        }

        /**
         * A notification counts as read once readUtc is positive. A value of 0, which the JSON
         * constructor always sets, means unread.
         */
        public boolean isRead() { return readUtc > 0; }

        NetworkNotification(UniId networkId, UniId notiId, JSONObject jsonNoti) throws JSONException {
            this.networkId = networkId;
            this.notiId = notiId;

            // When targetID is missing, the network id's string form is parsed back, so targetId
            // then equals networkId.
            this.targetId = new UniId(jsonNoti.optString("targetID", this.networkId.toString()));
            this.level = jsonNoti.optString("level", "level.msg.info");
            // A missing occurUtc takes the local time at which parsing happens.
            this.occurUtc = jsonNoti.optLong("occurUtc", System.currentTimeMillis());
            this.readUtc = 0;

            this.type = jsonNoti.optString("type", "noti.type.msg");
            // Only the msg and trans types copy a payload. getString throws JSONException when
            // that key is missing, so construction fails. Any other type keeps data as "{}".
            switch (type) {
                case "noti.type.msg":
                    this.data = jsonNoti.getString("message");
                    break;

                case "noti.type.trans":
                    this.data = jsonNoti.getString("transaction");
                    break;
            }
            this.origFrom = "noti.from.server";
        }

        NetworkNotification(UniId networkId, MethodItem item) {
            this.networkId = networkId;
            // Local notifications receive a random id, since no server id exists for them.
            this.notiId = UniId.randomId();
            this.level = "level.msg.info";
            this.occurUtc = item.occurUtc;
            // Because readUtc equals occurUtc, isRead() is true whenever the item's occurUtc is
            // positive, so locally built notifications start out read.
            this.readUtc = this.occurUtc;

            this.type = "noti.type.trans";
            ApiRequestHelper.ParamsBuilder pram = new ApiRequestHelper.ParamsBuilder();
            // The MethodItem's mapper writes its columns into the builder, and the builder's
            // default parameter string becomes data.
            item.getKeyName().write(pram);
            this.data = pram.toDefaultParams().getParams();
            this.origFrom = "noti.from.local";
        }

        @Override
        public EntityMapper<NetworkNotification> getKeyName() {
            return new EntityMapper<NetworkNotification>() {
                @Override
                public TableInfo buildTableInfo() {
                    return new TableInfo("network.notifications", new String[]{"networkId", "notiId", "targetId"});
                }

                @Override
                public void write(ColumnBuilder col, boolean isWriteKey, boolean isWriteValue) {
                    // networkId is written even with both flags false, so a bare write still names
                    // the network.
                    col.put(networkId, "networkId");
                    if (isWriteKey || isWriteValue)
                        col.put(notiId, "notiId").put(targetId, "targetId");
                    if (isWriteValue)
                        col.put(level, "level")
                                .put(occurUtc, "occurUtc")
                                .put(readUtc, "readUtc")
                                .put(type, "type")
                                .put(data, "data")
                                .put(origFrom, "origFrom");
                }

                @Override
                public NetworkNotification read(CursorReader orm) {
                    // A clone of the owner's networkId is the fallback used when the networkId
                    // column is missing.
                    NetworkNotification ret = new NetworkNotification(networkId.clone());
                    ret.networkId = orm.getValue("networkId", ret.networkId);
                    ret.notiId = orm.getValue("notiId", ret.notiId);
                    ret.targetId = orm.getValue("targetId", ret.targetId);
                    ret.level = orm.getValue("level", ret.level);
                    ret.occurUtc = orm.getValue("occurUtc", ret.occurUtc);
                    // The private readUtc is reachable here because the mapper is an inner class
                    // of NetworkNotification.
                    ret.readUtc = orm.getValue("readUtc", ret.readUtc);
                    ret.type = orm.getValue("type", ret.type);
                    ret.data = orm.getValue("data", ret.data);
                    ret.origFrom = orm.getValue("origFrom", ret.origFrom);
                    return ret;
                }
            };
        }
    }
    public static class NotiCache extends OneToManyRelation<UniId, UniId, NetworkNotification> {
        public NotiCache(NetworkNotification noti) {
            // The notification's networkId is the single side of the one-to-many relation, and
            // notifications hang off it.
            super("networkID", "notiID", noti, noti.networkId);
        }
    }

    /**
     * 消息 - Message
     */
    public static class NetworkMessage extends Model<NetworkMessage> {
        /**
         * 网络id.
         */
        public UniId networkId = new UniId(0, 0);
        /**
         * 创建时间，毫秒时间戳.
         */
        public long occurUtc = 0;
        /**
         * 目标ID.
         */
        public UniId targetId = new UniId(0, 0);
        /**
         * 消息类型.
         */
        public String type = "unknown";
        /**
         * 消息状态.
         */
        public MessageStatus status = MessageStatus.Arrived;

        public enum MessageStatus {
            Arrived, Notified, Read;
            /**
             * Matching is by exact, case-sensitive enum name.
             */
            public static MessageStatus fromName(String name) {
                for (MessageStatus item : MessageStatus.values())
                    if (item.name().equals(name))
                        return item;
                // Unknown or null names map to Read, so an unrecognized stored status shows the
                // message as already read.
                return MessageStatus.Read;
            }
        }

        /**
         * 消息体，JSON.
         */
        private JSONObject what = new JSONObject();
        /**
         * These are lazily parsed views of what. They are null until set or first requested, and
         * only what is persisted, so after read() both start as null.
         */
        private ArrayList<MessageTag> tags = null;
        private MessageTrigger trigger = null;

        public NetworkMessage() {
        }

        public NetworkMessage(UniId networkId) {
            this.networkId = networkId;
        }

        /**
         * 设置消息触发详细内容.
         */
        public void setTrigger(MessageTrigger trigger) {
            // Keeps the object and also stores its JSON under what["trigger"], the copy the mapper
            // persists. If toJson throws, the field is still set but what is left unchanged.
            this.trigger = trigger;
            try {
                this.what.put("trigger", trigger.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * 保存标签列表.
         */
        public void setTags(ArrayList<MessageTag> tags) {
            this.tags = tags;
            try {
                // A new array is built from the list and replaces any earlier what["tag"]
                // entirely.
                JSONArray jTags = new JSONArray();
                for (MessageTag tag : tags)
                    jTags.put(tag.toJson());
                this.what.put("tag", jTags);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public EntityMapper<NetworkMessage> getKeyName() {
            return new EntityMapper<NetworkMessage>() {
                @Override
                public TableInfo buildTableInfo() {
                    // The key includes occurUtc and type, so two messages to one target at the
                    // same millisecond with the same type share a key.
                    return new TableInfo("net.message", new String[] {"networkId", "targetId", "occurUtc", "type"});
                }

                @Override
                public void write(ColumnBuilder col, boolean isWriteKey, boolean isWriteValue) {
                    col.put(networkId, "networkId");
                    if (isWriteKey || isWriteValue)
                        col.put(targetId, "targetId").put(occurUtc, "occurUtc").put(type, "type");
                    if (isWriteValue)
                        col.put(what.toString(), "what")
                                .put(status.name(), "status");
                }

                @Override
                public NetworkMessage read(CursorReader orm) {
                    NetworkMessage ret = new NetworkMessage();

                    ret.networkId = orm.getValue("networkId", ret.networkId);
                    ret.targetId = orm.getValue("targetId", ret.targetId);
                    ret.occurUtc = orm.getValue("occurUtc", ret.occurUtc);
                    ret.type = orm.getValue("type", ret.type);

                    try {
                        // what is stored as text and re-parsed on read. Unparsable text leaves the
                        // default empty object and is only reported through printStackTrace.
                        ret.what = new JSONObject(orm.getValue("what", ret.what.toString()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ret.status = MessageStatus.fromName(orm.getValue("status", ret.status.name()));

                    return ret;
                }
            };
        }

        public ArrayList<MessageTag> getTags() {
            // Tags exist only for the tag and mix types; every other type returns null rather than
            // an empty list.
            if (!"tag".equals(this.type) && !"mix".equals(this.type))
                return null;
            // An empty cached list is not reused, so a message without tags re-parses what on
            // every call. After read(), tags is null and the first call parses what["tag"].
            if (tags != null && !tags.isEmpty())
                return tags;
            JSONArray jTags = this.what.optJSONArray("tag");
            // A missing or non-array tag entry yields an empty list, which the check above will
            // re-parse on the next call.
            this.tags = jTags != null ? JsonUtil.parseArray(jTags, MessageTag::parse) : new ArrayList<>();
            return this.tags;
        }

        public MessageTrigger getTrigger() {
            // A trigger exists only for the trigger and mix types; other types return null.
            if (!"trigger".equals(this.type) && !"mix".equals(this.type))
                return null;
            if (trigger != null)
                return trigger;
            // If trigger is missing or not an object, optJSONObject yields null and parse returns
            // null, so later calls try again.
            trigger = MessageTrigger.parse(this.what.optJSONObject("trigger"));
            return this.trigger;
        }

        @Override
        public String toString() {
            // The trigger field is printed under the label history.
            return "Message{" +
                    "networkId=" + networkId +
                    ", occurUtc=" + occurUtc +
                    ", targetId=" + targetId +
                    ", type='" + type + '\'' +
                    ", status=" + status +
                    ", what=" + what +
                    ", tags=" + tags +
                    ", history=" + trigger +
                    '}';
        }

        /**
         * 消息标签.
         */
        public static class MessageTag {
            public int tagId;
            public long tagValue;

            public MessageTag() {
            }

            public MessageTag(int tagId, long tagValue) {
                this.tagId = tagId;
                this.tagValue = tagValue;
            }

            public static MessageTag parse(JSONObject json) {
                if (json == null)
                    return null;
                MessageTag tag = new MessageTag();
                // Missing keys read as 0 through optInt and optLong.
                tag.tagId = json.optInt("tagId");
                tag.tagValue = json.optLong("tagValue");
                return tag;
            }

            public JSONObject toJson() throws JSONException {
                JSONObject json = new JSONObject();
                json.put("tagId", tagId);
                json.put("tagValue", tagValue);
                return json;
            }

            /**
             * 按tagId判断是否同一标签.
             * @param o 另一个消息标签
             * @return true - 是同一个标签.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || MessageTag.class != o.getClass()) return false;
                MessageTag that = (MessageTag) o;
                // Equality ignores tagValue. For example, (3, 10) and (3, 20) are equal, so a set
                // keeps only one tag per tagId.
                return tagId == that.tagId;
            }

            @Override
            public int hashCode() {
                // Hashing uses tagId alone, consistent with equals.
                return tagId;
            }

            @Override
            public String toString() {
                try {
                    return toJson().toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return super.toString();
                }
            }
        }

        /**
         * 消息触发信息.
         */
        public static class MessageTrigger {
            public TriggerContext context;
            public static class TriggerContext {
                public TriggerInfo triggerInfo;
                public ExtensionInfo extInfo;
                public ActionConfig action;

                public static TriggerContext parse(JSONObject json) {
                    TriggerContext ctx = new TriggerContext();
                    // A null input yields an empty context, not null, unlike the other parse
                    // methods here.
                    if (json == null)
                        return ctx;
                    try {
                        // ext and tri are held as JSON text inside strings. A missing key gives an
                        // empty string whose parse throws, and because ext is parsed first, its
                        // failure also leaves triggerInfo unset.
                        ctx.extInfo = ExtensionInfo.parse(new JSONObject(json.optString("ext")));
                        ctx.triggerInfo = TriggerInfo.parse(new JSONObject(json.optString("tri")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // act is parsed outside the try block, so it is set even when ext or tri fail.
                    ctx.action = ActionConfig.parse(json.optString("act"));
                    return ctx;
                }

                public JSONObject toJson() throws JSONException {
                    JSONObject json = new JSONObject();
                    if (triggerInfo != null)
                        json.put("tri", triggerInfo.toJsonString());
                    if (extInfo != null)
                        json.put("ext", extInfo.toJson());
                    if (action != null)
                        json.put("act", action.getValue());
                    return json;
                }

                @Override
                public String toString() {
                    try {
                        return toJson().toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return super.toString();
                    }
                }
            }

            public static class SensorValue {
                public int v;

                public static SensorValue parse(JSONObject json) {
                    // A null input returns null, so absent readings stay null inside SensorState.
                    if (json == null)
                        return null;
                    SensorValue ret = new SensorValue();
                    ret.v = json.optInt("v");
                    return ret;
                }

                public JSONObject toJson() throws JSONException {
                    JSONObject json = new JSONObject();
                    json.put("v", v);
                    return json;
                }

                @Override
                public String toString() {
                    try {
                        return toJson().toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return super.toString();
                    }
                }
            }
            /**
             * 传感器状态.
             */
            public static class SensorState {
                public SensorValue lux;
                public SensorValue doorSensor;
                public SensorValue ir;
                public SensorValue battery;

                public static SensorState parse(JSONObject json) {
                    // Always returns a state object. Each sensor field is null when its key is
                    // absent or not an object.
                    SensorState ret = new SensorState();
                    if (json == null)
                        return ret;
                    ret.lux = SensorValue.parse(json.optJSONObject("lux"));
                    ret.doorSensor = SensorValue.parse(json.optJSONObject("doorSensor"));
                    ret.ir = SensorValue.parse(json.optJSONObject("ir"));
                    ret.battery = SensorValue.parse(json.optJSONObject("battery"));
                    return ret;
                }

                public JSONObject toJson() throws JSONException {
                    JSONObject json = new JSONObject();
                    // Null sensors are omitted, so toJson writes only the readings that are
                    // present.
                    if (lux != null)
                        json.put("lux", lux.toJson());
                    if (doorSensor != null)
                        json.put("doorSensor", doorSensor.toJson());
                    if (ir != null)
                        json.put("ir", ir.toJson());
                    if (battery != null)
                        json.put("battery", battery.toJson());
                    return json;
                }

                @Override
                public String toString() {
                    try {
                        return toJson().toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return super.toString();
                    }
                }
            }

            /**
             * sid, id and utc are stored under the short keys sId, id and u.
             */
            public int sid;
            public SensorState sensors;
            public String id;
            public long utc;

            public static MessageTrigger parse(JSONObject json) {
                if (json == null)
                    return null;
                MessageTrigger ret = new MessageTrigger();
                try {
                    // ctx is read as text and parsed again. When it is absent, the empty string
                    // fails to parse and context stays null.
                    ret.context = TriggerContext.parse(new JSONObject(json.optString("ctx")));
                } catch (JSONException ep) {
                    ep.printStackTrace();
                }

                // Sensor readings live under the tlv key.
                ret.sensors = SensorState.parse(json.optJSONObject("tlv"));

                ret.sid = json.optInt("sId");
                ret.id = json.optString("id");
                ret.utc = json.optLong("u");

                return ret;
            }

            @SneakyThrows
            public static ArrayList<MessageTrigger> parseList(JSONArray json) {
                ArrayList<MessageTrigger> ret = new ArrayList<>();
                if (json != null)
                    for (int i = 0; i < json.length(); i++)
                        if (!json.isNull(i))
                            ret.add(MessageTrigger.parse(json.getJSONObject(i)));
                return ret;
            }

            public JSONObject toJson() throws JSONException {
                JSONObject json = new JSONObject();
                if (context != null)
                    json.put("ctx", context.toJson());
                if (sensors != null)
                    json.put("tlv", sensors.toJson());
                // sId and u are always written, as 0 when unset; ctx, tlv and id are written only
                // when present.
                json.put("sId", sid);
                if (id != null)
                    json.put("id", id);
                json.put("u", utc);
                return json;
            }

            @Override
            public String toString() {
                try {
                    return toJson().toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return super.toString();
                }
            }
        }
    }

    /**
     * 消息索引.
     */
    public static class MessageIndex extends TernaryRelation<UniId, Long, String, NetworkMessage> {
        public MessageIndex(NetworkMessage msg) {
            // The three key columns are targetId, occurUtc and type, in the order addOccurrence
            // passes them.
            super("targetId", "occurUtc", "type", msg);
        }

        public void addOccurrence(NetworkMessage msg) {
            // The message's own targetId, occurUtc and type choose its slot, so they must be final
            // before linking.
            super.link(msg.targetId, msg.occurUtc, msg.type, msg);
        }
    }

    /**
     * 标签索引.
     */
    public static class TagCache extends ManyToManyRelation<UniId, Integer, TagItem> {
        public TagCache(TagItem tag) {
            // Relates targets to tags through the targetId and tagId columns, owned by the given
            // TagItem.
            super("targetId", "tagId", tag);
        }
    }

    /** 启动时为各实体类型创建空实例并调用save(). */
    static {
        // Runs once when NetworkConfig is initialized. Each entity type is constructed with zero
        // ids and saved in turn. NetworkDoubleUpdater is only constructed, never saved, and the
        // five MethodItem lines differ only by method name.
        new NetworkDoubleUpdater(new UniId(0L, 0L));
        new DeviceGroupConf(new UniId(0L, 0L)).save();
        new DeviceRoster(new UniId(0L, 0L)).save();
        new ColorRecord(new UniId(0L, 0L)).save();
        new BrightnessRecord(new UniId(0L, 0L)).save();
        new DeviceBaseConfig(new UniId(0L, 0L)).save();
        new AltTagRecord(new UniId(0L, 0L)).save();
        new ActionRecord().save();
        new DeviceGroupIndex(new DeviceBaseConfig(new UniId(0L, 0L))).save();
        new DeviceGroupList(new DeviceBaseConfig(new UniId(0L, 0L))).save();
        new DeviceGroupConfig(new DeviceBaseConfig(new UniId(0L, 0L))).save();
        new DeviceEntry(new UniId(0L, 0L)).save();
        new DeviceEventList(new UniId(0L, 0L)).save();
        new DeviceEventSet(new DeviceEntry(new UniId(0L, 0L))).save();
        new DeviceEventIndex(new DeviceEntry(new UniId(0L, 0L))).save();
        new ContentTrans(new UniId(0L, 0L)).save();
        new NetworkTripleConfig(new UniId(0L, 0L), new UniId(0L, 0L), new UniId(0L, 0L)).save();
        new NetworkAddressConfig(new UniId(0L, 0L), new UniId(0L, 0L), "", 0).save();
        new NetworkStatusConfig(new UniId(0L, 0L), new UniId(0L, 0L), "INIT").save();
        new NetworkLinkConfig(new UniId(0L, 0L), new UniId(0L, 0L)).save();
        new TagKey(new UniId(0L, 0L)).save();
        new ActionToggle(new TagKey(new UniId(0L, 0L))).save();
        new DeviceSyncBase(new TagKey(new UniId(0L, 0L))).save();
        new DeviceSyncConfig(new TagKey(new UniId(0L, 0L))).save();
        new DeviceItem(new UniId(0L, 0L)).save();
        new NetworkSessionConfig.OnOffStat(new UniId(0L, 0L), false).save();
        new NetworkSessionConfig(new UniId(0L, 0L)).save();
        new DeviceSnapshot(new UniId(0L, 0L)).save();
        new DeviceRecord(new UniId(0L, 0L)).save();
        new MethodItem("network.sync.up").save();
        new MethodItem("network.sync.down").save();
        new MethodItem("network.sync.up.done").save();
        new MethodItem("network.sync.down.done").save();
        new MethodItem("network.history.all").save();
        new CreateRunItem().save();
        new CreateItem().save();
        new TagItem(new UniId(0L, 0L)).save();
        new NetworkMessage().save();
        new ConfigBase(new UniId(0L, 0L)).save();
        new ConfigItem(new UniId(0L, 0L)).save();
        new NetworkNotification(new UniId(0L, 0L)).save();
    }

    /**
     * 写入列值，并在带"_t_"前缀的列中写入对应时间.
     */
    static EntityMapper.ColumnBuilder putTagged(EntityMapper.ColumnBuilder builder, Object val, String key, long time) {
        // The value goes under key, and a companion column named by toTagKey(key) carries the
        // time.
        builder.put(val, key);
        builder.put(toTagKey(key), time);
        return builder;
    }

    /**
     * 返回列名加"_t_"前缀后的名称.
     * @param column 列名.
     * @return 带前缀的列名称.
     */
    public static String toTagKey(String column) {
        // For example, toTagKey("color") returns "_t_color". putTagged relies on this name for its
        // companion column.
        return "_t_" + column;
    }
}
