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
import lombok.SneakyThrows;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.ws.up.config.SysConfig;
import com.ws.utils.OrmManager;
import com.ws.utils.Beans;
import com.ws.utils.HexCodec;
import com.ws.utils.Util;
import com.ws.utils.OrmManager.BoundEntity;
import com.ws.utils.OrmManager.BoundRelation;
import com.ws.utils.OrmManager.TernaryRelation;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.ApiRequestHelper.JsonRecord;
import com.ws.utils.OrmManager.ChildMapper;
import com.ws.utils.OrmManager.EntityMapper;
import com.ws.utils.OrmManager.EntityMapper.ColumnBuilder;
import com.ws.utils.OrmManager.EntityMapper.CursorReader;
import com.ws.utils.OrmManager.EntityMapper.TableInfo;
import com.ws.utils.OrmManager.ManyToManyRelation;
import com.ws.utils.OrmManager.Model;
import com.ws.utils.OrmManager.OneToManyRelation;
import com.ws.utils.OrmManager.RowMapper;
import com.ws.up.base.comm.CommAddr;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.ui.config.UiFeedbackHelper;
import com.ws.up.frame.CoreData;
import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.base.protocol.ShortTag;
import com.ws.utils.OrmManager.ValueWrapper;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Arrays;
import java.util.Date;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Map;
import java.util.Set;
import java.util.Iterator;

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

        /**
         * Role-routing code in DeviceExtManager reads the role from this base config.
         */
        public DeviceBaseConfig getBaseConfig() {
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
            return protocol.getLong(tag, defVal);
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
                        col.put(networkId, "networkId").put(targetId, "targetId").put((Object) type, "type").put(utc, "utc");
                    }
                    if (isWriteValue) {
                        col.put(data, "data");
                    }
                }

                @Override
                public ConfigBase read(CursorReader orm) {
                    // A fresh instance receives each column below. Every getValue gets that
                    // instance's current field as its fallback.
                    ConfigBase ret = new ConfigBase(networkId);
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
            ConfigBase entry = new ConfigBase(this.template.networkId, targetId, type, create, data);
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
            this.data = pram.toDefaultParams().toJsonString();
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
                        col.put((Object) level, "level")
                                .put(occurUtc, "occurUtc")
                                .put(readUtc, "readUtc")
                                .put((Object) type, "type")
                                .put((Object) data, "data")
                                .put((Object) origFrom, "origFrom");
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
    /** What the cloud reports about a network outside its records. */
    public static final class Message {
        /**
         * One firing of an online trigger, as GET processor/networks/{id}/triggerHistory lists them: the
         * short id of the device that set it off ("sid"), when ("utc", ms) and what its sensors read ("tlv").
         */
        public static class TriggerHistory {
            public int sid = -1;
            public long time;
            public NetworkMessage.MessageTrigger.SensorState sensors;

            /** Entries that are not objects are skipped; a null array gives an empty list. */
            public static List<TriggerHistory> fromJsonArray(JSONArray array) {
                List<TriggerHistory> list = new ArrayList<>();
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    if (o == null) continue;
                    TriggerHistory h = new TriggerHistory();
                    h.sid = o.optInt("sid", -1);
                    h.time = o.optLong("utc", 0L);
                    h.sensors = NetworkMessage.MessageTrigger.SensorState.parse(o.optJSONObject("tlv"));
                    list.add(h);
                }
                return list;
            }
        }
    }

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
                        col.put(targetId, "targetId").put(occurUtc, "occurUtc").put((Object) type, "type");
                    if (isWriteValue)
                        col.put((Object) what.toString(), "what")
                                .put((Object) status.name(), "status");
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
                    ctx.action = ActionConfig.fromJson(json.optString("act"));
                    return ctx;
                }

                public JSONObject toJson() throws JSONException {
                    JSONObject json = new JSONObject();
                    if (triggerInfo != null)
                        json.put("tri", triggerInfo.getValue());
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
        // ids and saved in turn. The
        // five MethodItem lines differ only by method name.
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

    /**
     * <p>描述: 网络-设备关系表(持久化) </p>
     */
    public static class NetworkLoader extends OrmManager.ManyToManyRelation<UniId, UniId, DeviceRecord> {

        /**
         * <p>构造: 网络-设备关系表(持久化)</p>
         * @param owner 设备
         */
        public NetworkLoader(DeviceRecord owner) {
            // The owner column and the linked column are named here, so they must match the
            // columns the device and network tables actually use.
            super("ownerId", "networkId", owner);
            // The owner record is marked as initialized right after the relation is built, so the
            // owner's state is treated as already set up when the relation is used.
            template.ownerIdInKey = true;
        }

        /**
         * <p>说明: 通过设备查找</p>
         * @param deviceId 无符号全局ID
         * @param networkId 无符号全局ID
         * @return 设备
         */
        public DeviceRecord findByOwner(UniId deviceId, UniId networkId) {
            // Looks the record up through the pair cache, leaving the link and its sync state as
            // they are; null when no such link exists.
            return getCached(deviceId, networkId);
        }

    /**
     * Returns the removed record, or null when no link existed; only a record that was really
     * removed has its sync state reset.
     */
    public DeviceRecord unlink(UniId ownerId, UniId networkId) {
      final DeviceRecord existed = super.unlink(ownerId, networkId);
      if (null != existed) existed.resetSync();
      return existed;
    }
    }

    /**
     * <p>描述: 标签历史数据项
     */
    public static class TagItem extends OrmManager.Model<TagItem> {

        /**
         * Defaults to (0, 0) when a row has no targetId column.
         */
        public UniId targetId = new UniId(0, 0); // 目标无符号全局ID
        public int tagId = -1; // 标签ID
        public long utc = -1; // 时间
        public byte[] value = new byte[0]; // 标签值
        /**
         * Seeded by the constructor and also used as the fallback when a row lacks a networkId
         * column.
         */
        public UniId networkId; // 网络ID

        /**
         * <p>构造: 标签数据项</p>
         * @param networkId 无符号全局ID
         */
        public TagItem(UniId networkId) {
            this.networkId = networkId;
        }

        /**
         * <p>获取: 持久化映射</p>
         * @return OrmManager.EntityMapper&lt;TagItem&gt;
         */
        @Override
        public OrmManager.EntityMapper<TagItem> getKeyName() {
            // The mapper captures this instance. write persists this instance's fields, and read
            // uses this instance's networkId as the seed for each new row object.
            return new OrmManager.EntityMapper<TagItem>() {

                @Override
                public TagItem read(CursorReader r) {
                    // 构建类实例
                    TagItem tagItem = new TagItem(networkId);
                    // 读取数据并填充
                    tagItem.networkId = r.getValue("networkId", tagItem.networkId);
                    tagItem.targetId = r.getValue("targetId", tagItem.targetId);
                    tagItem.tagId = r.getValue("tagId", tagItem.tagId);
                    tagItem.utc = r.getValue("utc", tagItem.utc);
                    // The tag value lives in the short column "v"; it defaults to an empty array
                    // when absent.
                    tagItem.value = r.getValue("v", tagItem.value);

                    return tagItem;
                }

                @Override
                public void write(ColumnBuilder b, boolean writeKey, boolean writeValue) {
                    // Key columns are written for key-only writes and for full writes alike, so
                    // lookups and updates both address the same row.
                    if (writeKey || writeValue) {
                        b.put(networkId, "networkId");
                        b.put(targetId, "targetId");
                        b.put(tagId, "tagId");
                        b.put(utc, "utc");
                    }

                    if (writeValue) {
                        // Only the payload column is value-only; the four columns before it form
                        // the key.
                        b.put(value, "v");
                    }
                }

                @Override
                public OrmManager.EntityMapper.TableInfo buildTableInfo() {
                    // The composite key (networkId, targetId, tagId, utc) allows one value per tag
                    // per target per timestamp within a network.
                    return new OrmManager.EntityMapper.TableInfo("net.hist.tlvs", new String[]{"networkId", "targetId", "tagId", "utc"});
                }
            };
        }

    }

    /**
     * <p>描述: 触发器(持久化) </p>
     */
    public static class CreateItem extends OrmManager.Model<CreateItem> {

        /**
         * networkId and createUtc together form the table key and are what NetworkCreateCache uses
         * to group and address triggers.
         */
        public UniId networkId = new UniId(0, 0);
        public UniId srcId = new UniId(0, 0);
        public UniId targetId = new UniId(0, 0);
        public int targetSId = -1;
        public int srcSId = -1;
        /**
         * Stamped at construction, so a new trigger gets its own key unless two triggers are
         * created in the same millisecond on the same network.
         */
        public long createUtc = System.currentTimeMillis();
        public long lastUpdateUtc = 0;
        public String srcType = ""; // 输入地址类型
        public String targetType = ""; // 输出地址类型
        public String type = "control"; // 类型
        public String name = ""; // 自定义名称
        public String tag = ""; // 触发标签
        public String timing = ""; // 定时器
        /**
         * Defaults to an on/off action; lowAction and upAction default to empty configs.
         */
        public ActionConfig action = new ActionConfig.OnOffConfig(true);
        public ActionConfig lowAction = new ActionConfig.EmptyConfig(); // 低动作
        public ActionConfig upAction = new ActionConfig.EmptyConfig(); // 上动作

        /**
         * <p>JSON扩展配置</p>
         */
        public JSONObject extra = new JSONObject(new HashMap<String, Object>());
        public TriggerInfo trigger = new TriggerInfo();

        /**
         * The window bounds are stored as UTC milliseconds within a day. setWindow converts local
         * input to UTC, and getEnableStart and getEnableEnd convert it back.
         */
        private long enableStartUtc = 0; // 开启时间段
        private long enableEndUtc = 0; // 关闭时间段
        /**
         * The zone used for both conversions; it is persisted by ID in the "tz" column.
         */
        private TimeZone timeZone = TimeZone.getDefault();
        public boolean disable = false;

        /**
         * <p>构造: 触发器</p>
         */
        public CreateItem() {
        }

        /**
         * <p>构造: 触发器</p>
         */
        public CreateItem(UniId networkId) {
            this.networkId = networkId;
        }

        /**
         * <p>说明: UTC -&gt; Local</p>
         */
        private long toLocal(long utc) {
            // Adds the zone offset and wraps the sum into the day at most once. With an offset of
            // 28,800,000, utc 79,200,000 gives 108,000,000, and subtracting 86,400,000 gives
            // 21,600,000. A sum of exactly 86,400,000 is left as it is.
            long local = utc + SysConfig.getZoneOffset(timeZone);
            if (local < 0) {
                local += 86400000L;
            } else if (local > 86400000L) {
                local -= 86400000L;
            }
            return local;
        }

        /**
         * <p>说明: Local -&gt; UTC</p>
         */
        private long toUtc(long local) {
            // Reverses toLocal by subtracting the offset with the same single wrap. With offset
            // 28,800,000, local 3,600,000 gives -25,200,000, which wraps to 61,200,000.
            long utc = local - SysConfig.getZoneOffset(timeZone);
            if (utc < 0) {
                utc += 86400000L;
            } else if (utc > 86400000L) {
                utc -= 86400000L;
            }
            return utc;
        }

        /**
         * <p>说明: 设置启用时间段(本地时间)</p>
         */
        public void setWindow(long localStart, long localEnd) {
            // Bounds above one day (86,400,000 ms) are rejected; 86,400,000 itself is accepted.
            if (localStart > 86400000L) throw new IllegalArgumentException("start is too large!");
            if (localEnd > 86400000L) throw new IllegalArgumentException("end is too large!");

            // 本地时间到UTC时间
            this.enableStartUtc = toUtc(localStart);
            this.enableEndUtc = toUtc(localEnd);
        }

        /**
         * <p>说明: 比较</p>
         * @param other 目标项
         * @return boolean 结果
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            // An exact class match is required, so subclasses never equal a CreateItem.
            if (other == null || CreateItem.class != other.getClass()) return false;

            CreateItem that = (CreateItem) other;

            // Identity is createUtc, networkId and srcId; hashCode uses the same three fields,
            // keeping the two consistent.
            if (createUtc != that.createUtc) return false;
            if (networkId != null ? !networkId.equals(that.networkId) : that.networkId != null) return false;
            return srcId != null ? srcId.equals(that.srcId) : that.srcId == null;
        }

        @Override
        public OrmManager.EntityMapper<CreateItem> getKeyName() {
            return new OrmManager.EntityMapper<CreateItem>() {

                @Override
                public CreateItem read(CursorReader r) {

                    CreateItem createItem = new CreateItem();
                    createItem.networkId = r.getValue("networkId", createItem.networkId);
                    createItem.createUtc = r.getValue("createUtc", createItem.createUtc);
                    createItem.lastUpdateUtc = r.getValue("lastUpdateUtc", createItem.lastUpdateUtc);
                    createItem.srcId = r.getValue("srcId", createItem.srcId);
                    createItem.targetId = r.getValue("targetId", createItem.targetId);
                    createItem.srcType = r.getValue("srcType", createItem.srcType);
                    createItem.type = r.getValue("type", createItem.type);
                    createItem.targetType = r.getValue("targetType", createItem.targetType);
                    createItem.name = r.getValue("name", createItem.name);
                    createItem.tag = r.getValue("tag", createItem.tag);
                    // The action column defaults to the current action's serialized value. The low
                    // and up actions default to "{}", and all three are rebuilt through
                    // ActionConfig.fromJson.
                    createItem.action = ActionConfig.fromJson(r.getValue("action", createItem.action.getValue()));
                    createItem.lowAction = ActionConfig.fromJson(r.getValue("lowAction", "{}"));
                    createItem.upAction = ActionConfig.fromJson(r.getValue("upAction", "{}"));
                    createItem.trigger = r.getValue("trigger", createItem.trigger);
                    createItem.enableEndUtc = r.getValue("enableEndUtc", createItem.enableEndUtc);
                    createItem.enableStartUtc = r.getValue("enableStartUtc", createItem.enableStartUtc);
                    // The zone is restored from its stored ID. Per TimeZone.getTimeZone, an
                    // unrecognized ID gives GMT.
                    createItem.timeZone = TimeZone.getTimeZone(r.getValue("tz", createItem.timeZone.getID()));
                    // Both short-ID defaults come from the instance that owns the mapper, not from
                    // the new object; the other columns default from createItem.
                    createItem.targetSId = r.getValue("targetSId", targetSId);
                    createItem.srcSId = r.getValue("srcSId", srcSId);
                    createItem.disable = r.getValue("disable", createItem.disable);
                    createItem.timing = r.getValue("timing", createItem.timing);
                    try {
                        // When the stored extra text is not valid JSON, the exception is printed
                        // and the empty object from the constructor is kept.
                        createItem.extra = new JSONObject(r.getValue("extra", "{}"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return createItem;
                }

                @Override
                public void write(ColumnBuilder b, boolean writeKey, boolean writeValue) {
                    // Only networkId and createUtc are written for key-only operations, matching
                    // the key declared in buildTableInfo.
                    if (writeKey || writeValue) {
                        b.put(networkId, "networkId");
                        b.put(createUtc, "createUtc");
                    }
                    if (writeValue) {
                        b.put(lastUpdateUtc, "lastUpdateUtc");
                        b.put(srcId, "srcId");
                        // The cast selects the put overload that takes Object for string columns.
                        b.put((Object) type, "type");
                        b.put(targetId, "targetId");
                        b.put((Object) srcType, "srcType");
                        b.put((Object) targetType, "targetType");
                        b.put((Object) name, "name");
                        b.put((Object) tag, "tag");
                        b.put(action, "action");
                        b.put(lowAction, "lowAction");
                        b.put(upAction, "upAction");
                        b.put(trigger, "trigger");
                        b.put(enableEndUtc, "enableEndUtc");
                        b.put(enableStartUtc, "enableStartUtc");
                        // The zone is stored by ID so read can rebuild it through
                        // TimeZone.getTimeZone.
                        b.put((Object) timeZone.getID(), "tz");
                        b.put(targetSId, "targetSId");
                        b.put(srcSId, "srcSId");
                        b.put(disable, "disable");
                        // extra is persisted as its JSON text and parsed back in read.
                        b.put((Object) extra.toString(), "extra");
                        b.put((Object) timing, "timing");
                    }
                }

                @Override
                public TableInfo buildTableInfo() {
                    return new TableInfo("net.trigger", new String[]{"networkId", "createUtc"});
                }
            };
        }

        /**
         * <p>说明: HashCode</p>
         * @return int 值
         */
        @Override
        public int hashCode() {
            int result = networkId != null ? networkId.hashCode() : 0;
            result = 31 * result + (srcId != null ? srcId.hashCode() : 0);
            // Folds the 64-bit createUtc into an int by XOR-ing its high and low halves.
            result = 31 * result + (int) (createUtc ^ (createUtc >>> 32));
            return result;
        }

        /**
         * <p>说明: 结束时间</p>
         */
        public long getEnableEnd() {
            long n = toLocal(enableEndUtc);
            // A local end of 0 is reported as 86,400,000, so a window ending at midnight reads as
            // the end of the day, not its start.
            return n == 0 ? 86400000L : n;
        }

        /**
         * <p>说明: 开始时间</p>
         */
        public long getEnableStart() {
            long n = toLocal(enableStartUtc);
            // The mirror of getEnableEnd: a local start of exactly 86,400,000 is reported as 0.
            return n == 86400000L ? 0 : n;
        }

        /**
         * Builds a JSON view of the trigger. The short IDs appear as targetShortId and srcShortId,
         * the window bounds stay in UTC, and lowAction, upAction, tag and timing are not included.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            if (networkId != null) jsonObject.put("networkId", networkId);
            if (srcId != null) jsonObject.put("srcId", srcId);
            if (targetId != null) jsonObject.put("targetId", targetId);
            jsonObject.put("targetShortId", targetSId);
            jsonObject.put("srcShortId", srcSId);
            jsonObject.put("createUtc", createUtc);
            jsonObject.put("lastUpdateUtc", lastUpdateUtc);
            if (srcType != null) jsonObject.put("srcType", srcType);
            if (targetType != null) jsonObject.put("targetType", targetType);
            if (type != null) jsonObject.put("type", type);
            if (name != null) jsonObject.put("name", name);
            if (action != null) jsonObject.put("action", action);
            if (extra != null) jsonObject.put("extra", extra);
            if (trigger != null) jsonObject.put("trigger", trigger.toJson());
            jsonObject.put("enableStartUtc", enableStartUtc);
            jsonObject.put("enableEndUtc", enableEndUtc);
            if (timeZone != null) jsonObject.put("tz", timeZone);
            jsonObject.put("disable", disable);

            return jsonObject;
        }

        /**
         * <p>说明: 数据转换</p>
         * @return 结果
         */
        @Override
        public String toString() {
            try {
                // Falls back to Object's default string when JSON building throws.
                return toJson().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return super.toString();
        }
    }

    /**
     * <p>描述: 扩展信息(持久化) </p>
     */
    public static class ExtensionInfo {

        /**
         * <p>描述: 推送信息(持久化) </p>
         */
        public static class PushConfig {

            /**
             * A PushConfig created directly, or parsed from a null object, has type "all".
             */
            public String type = "all";

            /**
             * <p>说明: PushConfig解析</p>
             * @param jsonObject json对象
             * @return PushConfig
             */
            public static PushConfig parse(JSONObject jsonObject) {
                PushConfig config = new PushConfig();
                if (jsonObject == null) return config;
                // optString gives an empty string when "type" is missing, so a present but empty
                // push object leads to "" rather than "all".
                config.type = jsonObject.optString("type");

                return config;
            }

            /**
             * <p>说明: 转换为json数据</p>
             */
            public JSONObject toJson() throws JSONException {
                JSONObject jsonObject = new JSONObject();
                if (type != null) jsonObject.put("type", type);

                return jsonObject;
            }

            /**
             * <p>说明: 数据转换</p>
             * @return 结果
             */
            @Override
            public String toString() {
                try {
                    // Uses the JSON text, with Object's default string as the fallback on failure.
                    return toJson().toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return super.toString();
            }
        }

        /**
         * Defaults to true, but parse sets it to false when the JSON object lacks "save".
         */
        public boolean save = true;
        public PushConfig push = new PushConfig();

        /**
         * <p>说明: 扩展信息解析</p>
         * @param jsonObject json对象
         * @return ExtensionInfo
         */
        public static ExtensionInfo parse(JSONObject jsonObject) {
            ExtensionInfo info = new ExtensionInfo();
            // A null input keeps every default: save true and push type "all".
            if (jsonObject == null) return info;

            info.save = jsonObject.optBoolean("save");
            // A missing "push" key passes null down, so push then keeps type "all".
            info.push = PushConfig.parse(jsonObject.optJSONObject("push"));

            return info;
        }

        /**
         * <p>说明: 转换为json数据</p>
         */
        @SneakyThrows(JSONException.class)
        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("save", save);
            // push is nested as its own JSON object rather than flattened into this one.
            if (push != null) jsonObject.put("push", push.toJson());
            return jsonObject;
        }

        /**
         * <p>说明: 数据转换</p>
         * @return 结果
         */
        @Override
        public String toString() {
            try {
                return toJson().toString();
            } catch (Exception e) {
                // toJson 以非受检方式抛出 JSONException, 其余异常继续抛出
                if (!(e instanceof JSONException)) throw e;
                e.printStackTrace();
            }
            return super.toString();
        }
    }

    /**
     * <p>描述: 触发信息(持久化) </p>
     */
    public static class TriggerInfo implements OrmManager.ValueWrapper<String, TriggerInfo>, Cloneable {

        /**
         * Fields absent from stored JSON fall back differently. min and max become 0 through
         * optInt, while target, interval, delay and heartbeat keep their sentinels MAX_VALUE and
         * -1.
         */
        public String type = "tagId";
        public int tagId = 0;
        public String tagName = "";
        public boolean reverse = false;
        public int target = Integer.MAX_VALUE;
        public int min = Integer.MIN_VALUE;
        public int max = Integer.MAX_VALUE;
        public long interval = -1; // 间隔
        public long delay = -1; // 延迟
        public long heartbeat = -1; // 心跳间隔

        /**
         * <p>构造: 创建触发器</p>
         */
        public TriggerInfo() {
        }

        /**
         * <p>构造: 创建触发器</p>
         * @param tagId 标签ID
         * @param min   最小值
         * @param max   最大值
         */
        public TriggerInfo(int tagId, int min, int max) {
            this.tagId = tagId;
            this.min = min;
            this.max = max;
        }

        /**
         * <p>说明: TriggerInfo解析</p>
         * @param jsonObject json对象
         * @return TriggerInfo
         */
        public static TriggerInfo parse(JSONObject jsonObject) {
            // parse reads only type, tagId, tagName, reverse, min and max; target, interval, delay
            // and heartbeat keep their constructor defaults.
            TriggerInfo info = new TriggerInfo();
            if (jsonObject == null) return info;

            info.type = jsonObject.optString("type");
            info.tagId = jsonObject.optInt("tagId");
            info.tagName = jsonObject.optString("tagName");
            info.reverse = jsonObject.optBoolean("reverse");
            info.min = jsonObject.optInt("min");
            info.max = jsonObject.optInt("max");

            return info;
        }

        /**
         * <p>说明: 赋值</p>
         * @param value JSON字符串
         */
        @Override
        public TriggerInfo setValue(String value) {
            try {
                // Fields are assigned in place, so on success this same instance is returned with
                // its fields updated.
                JSONObject jsonObject = new JSONObject(value);

                type = jsonObject.optString("type");
                tagId = jsonObject.optInt("tagId");
                reverse = jsonObject.optBoolean("reverse");
                min = jsonObject.optInt("min");
                max = jsonObject.optInt("max");
                // Explicit defaults match the sentinels that toJson omits, so a value written by
                // toJson and read back here keeps unset fields unset.
                target = jsonObject.optInt("target", Integer.MAX_VALUE);
                tagName = jsonObject.optString("tagName");
                interval = jsonObject.optLong("interval", -1);
                delay = jsonObject.optLong("delay", -1);
                heartbeat = jsonObject.optLong("heartbeat", -1);

                return this;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // When the text is not valid JSON, a default instance is returned and this one is left
            // untouched, so callers must use the return value.
            return new TriggerInfo();
        }

        /**
         * <p>说明: 克隆实例</p>
         * @return TriggerInfo
         */
        @Override
        protected TriggerInfo clone() {
            try {
                // A field-by-field copy; every field is a primitive or an immutable String, so the
                // copy shares no mutable state.
                return (TriggerInfo) super.clone();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 使用JSON反序列化
            try {
                // The fallback copy goes through parse, so it carries only the fields that parse
                // reads.
                return parse(toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new TriggerInfo();
        }

        /**
         * <p>说明: 获取持久化数据</p>
         */
        @Override
        public String getValue() {
            // The persisted form is the JSON text from toString, which is "{}" when serialization
            // fails.
            return toString();
        }

        /**
         * <p>说明: 比较</p>
         * @param other 目标项
         * @return boolean 结果
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null || TriggerInfo.class != other.getClass()) return false;

            TriggerInfo that = (TriggerInfo) other;

            // Equality covers tagId, min, max and type only, and hashCode hashes the same four
            // fields.
            if (tagId != that.tagId) return false;
            if (min != that.min) return false;
            if (max != that.max) return false;
            return type != null ? type.equals(that.type) : that.type == null;

        }

        /**
         * <p>说明: HashCode</p>
         * @return int 值
         */
        @Override
        public int hashCode() {
            int result = type != null ? type.hashCode() : 0;
            result = 31 * result + tagId;
            result = 31 * result + min;
            result = 31 * result + max;
            return result;
        }

        /**
         * <p>说明: 转换为json数据</p>
         */
        public JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            if (type != null) jsonObject.put("type", type);
            jsonObject.put("tagId", tagId);
            jsonObject.put("tagName", tagName);
            jsonObject.put("reverse", reverse);
            jsonObject.put("min", min);
            jsonObject.put("max", max);
            // Sentinel values are left out: target when it is MAX_VALUE, and interval, delay and
            // heartbeat when they are negative.
            if (target != Integer.MAX_VALUE) jsonObject.put("target", target);
            if (interval >= 0) jsonObject.put("interval", interval);
            if (delay >= 0) jsonObject.put("delay", delay);
            if (heartbeat >= 0) jsonObject.put("heartbeat", heartbeat);

            return jsonObject;
        }

        /**
         * <p>说明: 数据转换</p>
         * @return 结果
         */
        @Override
        public String toString() {
            try {
                return toJson().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An empty object is returned on failure, so getValue always hands the ORM parseable
            // JSON.
            return "{}";
        }
    }

    /** 定时任务 */
    public static class CreateRunItem extends Model<CreateRunItem> {

        /** 类网络ID */
        public UniId networkId = new UniId(0,0);

        /** 目标ID */
        public UniId targetId = new UniId(0,0);

        /** 目标SID */
        public int targetShortId = -1;

        /** 目标类型 */
        public String targetType = "";

        /** 创建UTC */
        public long createUtc = System.currentTimeMillis();

        /** 最后更新UTC */
        public long lastUpdateUtc = 0;
        
        /**
         * For ONCE tasks this is the value given to setOnce and read back through Date; for WEEKLY
         * tasks it is milliseconds into the UTC day, already shifted out of the task's time zone.
         */
        private long invokeUtc = 0;

        /** 夏令时窗口 */
        private long dstWindow = 172800000;

        /** 任务名称 */
        public String name = "";

        /** 分类 */
        public String category = "";

        /**
         * Defaults to an on/off action with true until a caller or the mapper replaces it; read()
         * parses it from the stored "action" JSON.
         */
        public ActionConfig action = new ActionConfig.OnOffConfig(true);//default

        /**
         * Stays INVALID until setOnce, setWeekly or the mapper sets it; isRepeating is false for
         * this value.
         */
        private TimerType type = TimerType.INVALID;

        /** 仅在类型为 TimerType.WEEKLY 时有效 */
        private byte weeklyBits = 0;

        /** 任务所使用的时区 */
        private TimeZone timeZone = TimeZone.getDefault();

        /** 是否被禁用（不使用） */
        public boolean disabled = false;

        public CreateRunItem() {
        }

        public CreateRunItem(UniId networkId) {
            this.networkId = networkId;
        }

        /** 任务周几激活状态: 第 i 位对应 weekly[i] */
        private byte encodeWeekly(boolean[] weekly) {
            // Bit i is set when weekly[i] is true; for example
            // {true,false,true,false,false,false,false} gives 0b101 = 5. Seven days fit in the low
            // seven bits of the byte.
            byte ret = 0;
            for (int i = 0; i < weekly.length; ++i) {
                if (weekly[i]) {
                    ret |= (1<<i);
                }
            }
            return ret;
        }

        /**
         * Always returns seven entries and ignores bit 7, so encodeWeekly(decodeWeekly(b)) keeps
         * only the low seven bits of b.
         */
        private boolean[] decodeWeekly(byte bits) {
            boolean[] ret = new boolean[7];
            for (int i = 0; i < ret.length; ++i) {
                ret[i] = 0 != ( (1<<i) & bits );
            }
            return ret;
        }

        /**
         * Shifts each day one index earlier and wraps day 0 to the end; used when the UTC time
         * falls on the previous day.
         */
        private void rotateLeft(boolean[] weekly) {
            final boolean first = weekly[0];
            for (int i = 0; i < weekly.length - 1; ++i) {
                weekly[i] = weekly[i+1];
            }
            weekly[weekly.length - 1] = first;
        }

        /**
         * Shifts each day one index later and wraps the last day to index 0; the inverse of
         * rotateLeft.
         */
        private void rotateRight(boolean[] weekly) {
            final boolean last = weekly[weekly.length-1];
            for (int i = weekly.length - 1; i > 0; --i) {
                weekly[i] = weekly[i-1];
            }
            weekly[0] = last;
        }

        /**
         * Decodes the bits as local weekdays and runs the full setWeekly conversion, so these bits
         * are not stored as given.
         */
        public void setWeeklyBits(byte bits, long localTimeOfDay) {
            setWeekly(decodeWeekly(bits), localTimeOfDay);
        }

        /**
         * Stores the time as given, without zone conversion and without calling refreshDst, so
         * dstWindow keeps its previous value.
         */
        public void setOnce(long invokeUtcOfDay) {
            type = TimerType.ONCE;
            invokeUtc = invokeUtcOfDay;
        }

        /** 在每周的这些天激活任务, 本地时间(从一天开始算, 毫秒) */
        public void setWeekly(boolean[] weekly, long localTimeOfDay) {
            //validation
            if (null == weekly || weekly.length != 7) {
                throw new IllegalArgumentException("weekly == null || weekly.length != 7");
            }
            // A value of exactly 86400000 passes this check; negative values are not rejected
            // here.
            if (localTimeOfDay > 86400000L) {
                throw new IllegalArgumentException("invokeUtc is too large! invokeUtc: " + localTimeOfDay);
            }

            //translate from local to UTC
            final boolean[] _weekly = Arrays.copyOf(weekly, weekly.length);

            // Example: if getZoneOffset returns 28800000 for the zone, local 01:00 (3600000) gives
            // -25200000, so the stored time becomes 61200000 (17:00 UTC) and each weekday rotates
            // one day earlier. The copy keeps the caller's array untouched.
            final long zoneOffset = localTimeOfDay - SysConfig.getZoneOffset(timeZone);
            if (zoneOffset < 0) {
                localTimeOfDay = zoneOffset + 86400000L;
                rotateLeft(_weekly);
            } else if (86400000L < zoneOffset) {
                localTimeOfDay = zoneOffset - 86400000L;
                rotateRight(_weekly);
            } else {
                localTimeOfDay = zoneOffset;
            }

            //bits encode
            final byte bits = encodeWeekly(_weekly);

            //properties
            if (bits == 0) {
                // Rotation never changes how many days are set, so this fires only when every
                // input day is false.
                throw new IllegalArgumentException("It make no sense to pass 7 false value for weekly.");
            } else {
                invokeUtc = localTimeOfDay;
                type = TimerType.WEEKLY;
                weeklyBits = bits;
                // Must follow the type change, because refreshDst uses isRepeating to pick the
                // instant whose zone offset it records.
                refreshDst();
            }
        }

        @Override
        public boolean equals(Object o) {
            // Identity uses only networkId, targetId, targetShortId, targetType and createUtc;
            // name, action, schedule and disabled do not affect equality, matching hashCode.
            if (this == o) return true;
            if (o == null || CreateRunItem.class != o.getClass()) return false;

            CreateRunItem runItem = (CreateRunItem) o;

            if (targetShortId != runItem.targetShortId) return false;
            if (createUtc != runItem.createUtc) return false;
            if (networkId != null ? !networkId.equals(runItem.networkId) : runItem.networkId != null) return false;
            if (targetId != null ? !targetId.equals(runItem.targetId) : runItem.targetId != null) return false;
            return !(targetType != null ? !targetType.equals(runItem.targetType) : runItem.targetType != null);
        }

        @Override
        public EntityMapper<CreateRunItem> getKeyName() {
            return new EntityMapper<CreateRunItem>() {
                @Override
                public CreateRunItem read(CursorReader reader) {
                    final CreateRunItem ret = new CreateRunItem();
                    ret.networkId = reader.getValue("networkId", ret.networkId);
                    // A column named "networkID", when present, overrides the value read from
                    // "networkId".
                    if(reader.hasColumn("networkID")){
                        ret.networkId = reader.getValue("networkID",ret.networkId);
                    }
                    ret.targetId = reader.getValue("targetId", ret.targetId);
                    ret.targetType = reader.getValue("targetType", ret.targetType);
                    final long start = reader.getValue("start",-1l);
                    // A positive "start" column wins; otherwise "invokeUtc" is used. write stores
                    // the same value under both names, so either column works.
                    ret.invokeUtc = start > 0 ? start : reader.getValue("invokeUtc", ret.invokeUtc);
                    // A missing "dst" column falls back to 172800000, the same default the field
                    // starts with and the value refreshDst stores without daylight time.
                    ret.dstWindow = reader.getValue("dst", 172800000l);
                    ret.action = ActionConfig.fromJson((String)reader.getValue("action","{}"));
                    ret.createUtc = reader.getValue("createUtc", ret.createUtc);
                    ret.lastUpdateUtc = reader.getValue("lastUpdateUtc", ret.lastUpdateUtc);
                    // Only the label "once" maps to ONCE; any other stored label, including
                    // "invalid" or "monthly", becomes WEEKLY.
                    ret.type = "once".equals(reader.getValue("type", ret.type.label)) ? TimerType.ONCE : TimerType.WEEKLY;
                    ret.weeklyBits = reader.getValue("weekly", ret.weeklyBits);
                    ret.name = reader.getValue("name", ret.name);
                    ret.disabled = reader.getValue("disable", ret.disabled);
                    ret.targetShortId = reader.getValue("targetSId", ret.targetShortId);
                    ret.category = reader.getValue("category", ret.category);
                    ret.timeZone = TimeZone.getTimeZone(reader.getValue("tz", ret.timeZone.getID()));
                    // Reduces a weekly time to its offset within the UTC day, so a full timestamp
                    // stored in "start" still yields a time of day.
                    if (ret.type == TimerType.WEEKLY) {
                        ret.invokeUtc = ret.invokeUtc % 86400000L;
                    }
                    return ret;
                }

                @Override
                public void write(ColumnBuilder writer, boolean writeKeys, boolean writeValues) {
                    // networkId and createUtc are the table's key columns, so they are written for
                    // key-only and value writes alike.
                    if(writeKeys || writeValues){
                        writer.put(networkId, "networkId");
                        writer.put(createUtc, "createUtc");
                    }
                    if(writeValues){
                        writer.put(invokeUtc, "invokeUtc");
                        writer.put(invokeUtc,"start");
                        writer.put(dstWindow, "dst");
                        writer.put(action, "action");
                        writer.put(lastUpdateUtc, "lastUpdateUtc");
                        writer.put((Object) type.label, "type");
                        writer.put(weeklyBits, "weekly");
                        writer.put(targetId, "targetId");
                        writer.put((Object) targetType, "targetType");
                        writer.put((Object) name, "name");
                        writer.put((Object) timeZone.getID(), "tz");
                        writer.put(disabled, "disable");
                        writer.put(targetShortId, "targetSId");
                        writer.put((Object) category, "category");
                    }
                }
                @Override
                public TableInfo buildTableInfo() {
                    // Rows in "net.timer" are keyed by networkId plus createUtc, so two tasks on
                    // one network created in the same millisecond share a key.
                    return new TableInfo("net.timer", new String[]{"networkId", "createUtc"});
                }
            };
        }

        @Override
        public int hashCode() {
            // Combines the same five fields that equals compares, so equal items produce equal
            // hashes.
            int result = networkId != null ? networkId.hashCode() : 0;
            result = 31 * result + (targetId != null ? targetId.hashCode() : 0);
            result = 31 * result + targetShortId;
            result = 31 * result + (targetType != null ? targetType.hashCode() : 0);
            result = 31 * result + (int) (createUtc ^ (createUtc >>> 32));
            return result;
        }

        /** 获得该日执行的小时 0-23 */
        public int getHour(){
            // For ONCE tasks the hour comes from Date in the default time zone, not from the
            // task's timeZone field.
            if(type == TimerType.ONCE){
                return new Date(invokeUtc).getHours();
            }else {
                return (int) (getLocalTime()/1000/60/60);
            }
        }

        /** 获得该日执行的分钟  */
        public int getMinute(){
            if(type == TimerType.ONCE){
                return new Date(invokeUtc).getMinutes();
            }else {
                // Takes the remainder within the hour, then whole minutes; for example 61500000 ms
                // gives 61500000 % 3600000 = 300000, which is 5 minutes.
                return (int) (getLocalTime()%(60*60*1000)/(60*1000));
            }
        }

        /** 获得该日执行的时间 毫*/
        public long getLocalTime(){
            if(type == TimerType.ONCE){
                return invokeUtc;
            }else {
                // Adds the zone offset back and wraps into one day; with an offset of 28800000 a
                // stored 61200000 gives 90000000, which wraps to 3600000 (01:00).
                final long zoneOffset = invokeUtc + SysConfig.getZoneOffset(timeZone);
                if (zoneOffset < 0) {
                    return zoneOffset + 86400000L;
                } else if (zoneOffset >= 86400000L) {
                    return zoneOffset - 86400000L;
                } else {
                    return zoneOffset;
                }
            }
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

        /** 类型 */
        public TimerType getType() {
            return type;
        }

        /** 本地时区下每周的激活日 */
        public boolean[] getWeeklyDays() {
            // Applies the rotation opposite to setWeekly: when the local time crosses a day
            // boundary the UTC day bits rotate back to local days. With 28800000 and 61200000 the
            // sum reaches a full day, so rotateRight moves the days one later.
            final boolean[] ret = decodeWeekly(weeklyBits);

            final long zoneOffset = invokeUtc + SysConfig.getZoneOffset(timeZone);
            if (zoneOffset < 0) {
                rotateLeft(ret);
            } else if (zoneOffset >= 86400000L) {
                rotateRight(ret);
            }

            return ret;
        }

        /** 是重复类型的任务 */
        public boolean isRepeating(){
            // REPEAT, ONCE and INVALID all count as not repeating.
            switch (type){
                case WEEKLY:
                case MONTHLY:
                    return true;
                default:
                    return false;
            }
        }

        public JSONObject toJson() throws JSONException {
            final JSONObject ret = new JSONObject();

            if (null != networkId) {
                ret.put("networkId", networkId);
            }

            if (null != targetId) {
                ret.put("targetId", targetId);
            }

            ret.put("targetShortId", targetShortId);

            if (null != targetType) {
                ret.put("targetType", targetType);
            }

            ret.put("createUtc", createUtc);
            ret.put("lastUpdateUtc", lastUpdateUtc);
            ret.put("invokeUtc", invokeUtc);
            ret.put("start", invokeUtc);

            // Writes "dst" only when its magnitude is below 172800000, so the default value is
            // left out of the JSON.
            if(Math.abs(dstWindow) < 172800000){
                ret.put("dst", dstWindow);
            }

            if (null != name) {
                ret.put("name", name);
            }

            if (null != action) {
                ret.put("action", action.getValue());
            }

            if (null != type) {
                ret.put("type", type.label);
            }

            ret.put("weekly", weeklyBits);

            if (null != timeZone) {
                ret.put("tz", timeZone.getID());
            }

            ret.put("disable", disabled);

            return ret;
        }

        public void refreshDst() {
            // With daylight time, records the zone offset at the current moment for repeating
            // tasks and at invokeUtc for the others; otherwise it resets to the default.
            dstWindow = SysConfig.usesDaylightTime() ? SysConfig.getZoneOffsetAt(isRepeating()?System.currentTimeMillis():invokeUtc) : 172800000;
        }

    }

    /**
     * Each label is the string stored in the "type" column and the JSON.
     */
    public enum TimerType {
        ONCE("once"),//one-time job
        INVALID("invalid"),
        WEEKLY("weekly"),//every [Sunday|Monday|...|Friday|Saturday]
        MONTHLY("monthly"),
        REPEAT("repeat"),
        ;
        public final String label;
        TimerType(String label){ this.label = label;}
    }

    /**
     * 网络同步交易记录
     */
    public static class MethodItem extends Model<MethodItem> {

        /**
         * Becomes the leading column in write when orderByUserId is false; the three-argument
         * constructor then puts its id argument here.
         */
        public UniId ownerId = new UniId(0,0);

        /** 用户号 */
        public UniId userId = new UniId(0,0);

        /** 类网络号 */
        public UniId networkId = new UniId(0,0);

        /** 交易记录所处的唯一编号 */
        public long id;

        public String uri = "invalid";

        public String method = "invalid";

        public long ver;

        /** 交易记录数据 */
        public String value = "invalid";

        /** 创建时间 */
        public long createUtc;

        /** 交易记录生成时间 */
        public long occurUtc;

        /**
         * Null unless a table-name constructor sets it; buildTableInfo and read both use it.
         */
        private String tableName = null;
        private boolean orderByUserId = true;

        /** 缓存表方法签名键 */
        public String methodSignature(){
            // Joins method and uri with a colon, for example method "set" and uri "dev/1" give
            // "set:dev/1".
            return method + ":" + uri;
        }

        MethodItem(UniId userId) {
            this.userId = userId;
        }

        MethodItem(String tableName, UniId userId) {
            this(tableName,userId,true);
        }

        /**
         * The id argument goes to userId when orderByUserId is true and to ownerId otherwise,
         * matching the column write puts first.
         */
        MethodItem(String tableName, UniId userId, boolean orderByUserId) {
            this.tableName = tableName;
            this.orderByUserId = orderByUserId;
            if(orderByUserId){
                this.userId = userId;
            }else {
                ownerId = userId;
            }
        }

        private MethodItem(String tableName) {
            this.tableName = tableName;
        }

        /**
         * Null id arguments fall back to the "userID", "ownerID" and "networkID" strings in the
         * JSON, and "ID" is read in place of "id" when present. Missing keys make the org.json
         * getters throw JSONException. createUtc is set to the current time, not read from the
         * JSON.
         */
        MethodItem(UniId userID, UniId ownerID, UniId networkID, JSONObject root) throws JSONException {
            this.userId = userID==null? new UniId(root.getString("userID")) :userID;
            this.id = root.getLong(root.has("ID")?"ID":"id");
            this.method = root.getString("method");
            this.uri = root.getString("uri");
            this.ver = root.getLong("ver");
            this.ownerId = ownerID==null? new UniId(root.getString("ownerID")) :ownerID;
            this.networkId = networkID==null? new UniId(root.getString("networkID")) :networkID;
            this.value = root.getString("value");
            this.createUtc = System.currentTimeMillis();
            this.occurUtc = root.getLong("occurUtc");
        }

        @Override
        public EntityMapper<MethodItem> getKeyName() {
            return new EntityMapper<MethodItem>() {
                @Override
                public MethodItem read(CursorReader reader) {
                    // The new item takes this item's tableName and a clone of its userId, but the
                    // two-argument constructor sets orderByUserId to true whatever this item
                    // holds.
                    final MethodItem ret = new MethodItem(tableName,userId.clone());
                    ret.ownerId = reader.getValue("ownerId",ret.ownerId);
                    ret.networkId = reader.getValue("networkId",ret.networkId);
                    ret.method = reader.getValue("method",ret.method);
                    ret.uri = reader.getValue("uri",ret.uri);
                    ret.ver = reader.getValue("ver",ret.ver);
                    ret.userId = reader.getValue("userId",ret.userId);
                    ret.id = reader.getValue("id",ret.id);
                    ret.value = reader.getValue("value", ret.value);
                    ret.createUtc = reader.getValue("createUtc",ret.createUtc);
                    ret.occurUtc = reader.getValue("occurUtc",ret.occurUtc);
                    return ret;
                }

                @Override
                public void write(ColumnBuilder writer, boolean writeKeys, boolean writeValues) {
                    // The leading id column is written for every call, even when neither keys nor
                    // values are requested. With values, the other id column is written too, so
                    // both ids are always stored.
                    if (orderByUserId) {
                        writer.put(userId, "userId");
                    } else {
                        writer.put(ownerId, "ownerId");
                    }
                    if(writeKeys || writeValues){
                        if (orderByUserId) {
                            writer.put(ownerId, "ownerId");
                        }
                        writer.put(networkId, "networkId");
                        writer.put((Object) method, "method");
                        writer.put((Object) methodSignature(), "methodSig");
                        writer.put((Object) uri, "uri");
                        writer.put(ver, "ver");
                    }
                    if(writeValues){
                        if (!orderByUserId) {
                            writer.put(userId, "userId");
                        }
                        writer.put(id, "id");
                        writer.put((Object) value, "value");
                        writer.put(createUtc, "createUtc");
                        writer.put(occurUtc, "occurUtc");
                    }
                }

                @Override
                public TableInfo buildTableInfo() {
                    // The unique key is ownerId, networkId, method, uri and ver; userId is not
                    // part of it.
                    return new TableInfo(tableName, new String[]{"ownerId", "networkId", "method", "uri", "ver"});
                }
            };
        }

        @Override
        public String toString() {
            // Includes tableName and orderByUserId, which only select the table and column order
            // and are not stored in the row.
            return "NetworkSyncTrans{" +
                    "ownerId=" + ownerId +
                    ", userId=" + userId +
                    ", networkId=" + networkId +
                    ", id=" + id +
                    ", uri='" + uri + '\'' +
                    ", method='" + method + '\'' +
                    ", ver=" + ver +
                    ", value='" + value + '\'' +
                    ", createUtc=" + createUtc +
                    ", occurUtc=" + occurUtc +
                    ", tableName='" + tableName + '\'' +
                    ", orderByUserID=" + orderByUserId+
                    '}';
        }
    }

	public static class NetworkCreateRunCache extends OneToManyRelation<UniId, Long, CreateRunItem> {
		public NetworkCreateRunCache(CreateRunItem item) {
			super("networkId", "createUtc", item, item.networkId);
		}

	}

	public static class NetworkCreateCache extends OneToManyRelation<UniId, Long, CreateItem> {
		public NetworkCreateCache(CreateItem item) {
			super("networkId", "createUtc", item, item.networkId);
		}
	}

	public static class NetworkMethodCache extends ManyToManyRelation<UniId, String, MethodItem> {

		public NetworkMethodCache(MethodItem methodItem) {
			super("networkId", "methodSig", methodItem);
		}
	}

	public static class SceneItemCache extends ManyToManyRelation<UniId, Long, NetworkLinkConfig> {
		public SceneItemCache(NetworkLinkConfig value) {
			super("sceneID", "itemID", value);
		}
	}

	public static class NetworkSceneCache extends OneToManyRelation<UniId, UniId, NetworkConfig.NetworkStatusConfig> {
		public NetworkSceneCache(NetworkConfig.NetworkStatusConfig obj) {
			super("networkID", "sceneID", obj, obj.networkID);
		}

		public List<UniId> getIds() {
			return super.findKeys((RowMapper<UniId>) reader -> reader.getValue(getKeyName(), new UniId(0L, 0L)),
					(EntityMapper.ColumnBuilder) null);
		}
	}

	public static class NetworkIdIndex extends OneToManyRelation<UniId, UniId, NetworkConfig.NetworkAddressConfig> {
		public NetworkIdIndex(NetworkConfig.NetworkAddressConfig obj) {
			super("networkID", "tagID", obj, obj.networkID);
		}

		public List<UniId> listTagIds() {
			return super.findKeys((RowMapper<UniId>) reader -> reader.getValue(getKeyName(), new UniId(0L, 0L)),
					(EntityMapper.ColumnBuilder) null);
		}

        /**
         * Same row mapping as the scene list: one UniId per row, zero when the key column is
         * absent.
         */
        public List<UniId> getIds()
        {
            return super.findKeys(new RowMapper<UniId>()
            {
                @Override
                public UniId map(CursorReader in)
                {
                    return in.getValue(getKeyName(), new UniId(0, 0));
                }
            }, null);
        }
    }

	public static class GroupList extends OneToManyRelation<UniId, UniId, ContentTrans> {

		public GroupList(ContentTrans value) {
			super("networkId", "groupId", value, value.networkID);
		}

		public List<UniId> getIds() {
			return super.findKeys((RowMapper<UniId>) reader -> reader.getValue(getKeyName(), new UniId(0L, 0L)),
					(EntityMapper.ColumnBuilder) null);
		}

	}

	public static class HostInLanTable extends ManyToManyRelation<UniId, UniId, DeviceEventList> {
		public HostInLanTable(DeviceEventList value) {
			super("lanId", "hostId", value);
		}

		public List<DeviceEventList> listOtherHosts(UniId lanId, UniId hostId) {
			return super.findByPair(lanId, null, null, "hostId != \"" + hostId.getValue() + "\"");
		}

	}

	public static class DeviceRecord extends Model<DeviceRecord> {
		public UniId networkId = new UniId.ShrunkUniId(new Random().nextLong()).toUniId();
		public String name = "";
		public String labels = "";
		public boolean anonymousAccess = false;
		public String anonymousPsw = "";
		public String anonymousAction = "click";
		public long createUtc = System.currentTimeMillis();
		public UniId ownerId = new UniId(0L, 0L);
		public UniId usingGroup = new UniId(0L, 0L);
		public DeviceRootConfig members = new DeviceRootConfig(networkId);
		public KeyStore keyStore = new KeyStore(new DeviceSnapshot(networkId));
		public DeviceExtManager devices = new DeviceExtManager(new DeviceBaseConfig(networkId));
		public DeviceExtManager altDevices = new DeviceExtManager(new AltTagRecord(networkId));
		public DeletedDeviceIndex deletedDevices = new DeletedDeviceIndex(new ActionRecord(new DeviceBaseConfig(networkId)));
		public DeviceUnitConfRef rosters = new DeviceUnitConfRef(new DeviceRoster(networkId));
		public DeviceGroupConfRef deviceGroups = new DeviceGroupConfRef(new DeviceGroupConf(networkId));
		public GroupList groups = new GroupList(new ContentTrans(networkId));
		public GroupItemStore colorRecords = new GroupItemStore(new ColorRecord(networkId));
		public GroupItemStore brightnessRecords = new GroupItemStore(new BrightnessRecord(networkId));
		public NetworkDeviceCache deviceItems = new NetworkDeviceCache(new DeviceItem(networkId));
		TimerConfigStore timerConfigs = new TimerConfigStore(new TagKey(networkId));
		public RunStatusList runStatus = new RunStatusList(new NetworkSessionConfig(networkId));
		RunStatusCache runStatusCache = new RunStatusCache(new RunStatusItem<>(networkId));
		public LanConfigTable lanConfigs = new LanConfigTable(new DeviceEntry(networkId));
		public HostInLanTable hosts = new HostInLanTable(new DeviceEventList(networkId));
		public NetworkMethodCache methods = new NetworkMethodCache(new MethodItem("network.history.all", ownerId));
		public NotiCache notifications = new NotiCache(new NetworkNotification(networkId));
		public NetworkSceneCache scenes = new NetworkSceneCache(new NetworkStatusConfig(networkId));
		public SceneItemCache sceneItems = new SceneItemCache(new NetworkLinkConfig(networkId));
		public NetworkCreateCache createItems = new NetworkCreateCache(new CreateItem(networkId));
		public NetworkCreateRunCache createRunItems = new NetworkCreateRunCache(new CreateRunItem(networkId));
		public NetworkIdIndex networkTags = new NetworkIdIndex(new NetworkAddressConfig(networkId));
		public TagItemList tagItems = new TagItemList(new NetworkTripleConfig(networkId));
		public TagCache targetTags = new TagCache(new TagItem(networkId));
		public LocalEventIndex localEventIndex = new LocalEventIndex(new ConfigBase(networkId));
		public LocalEventCache localEventCache = new LocalEventCache(new ConfigItem(networkId));
		public MessageIndex eventHistory = new MessageIndex(new NetworkMessage(networkId));
		public long lastIncSyncUtc = 0L;
		public long nextIncSyncUtc = 0L;
		public long lastFullSyncUtc = 0L;
		public long nextFullSyncUtc = 0L;
		public boolean reqSync = false;
		public HashMap<UniId, Integer> idToShortId = new HashMap<>();
		public HashMap<Integer, UniId> shortIdToId = new HashMap<>();
		public HashSet<Integer> sceneIndexes = new HashSet<>();
		// when set, ownerID is written only together with the key columns
		private boolean ownerIdInKey = false;

		void resetSync() {
			nextFullSyncUtc = 0L;
			lastFullSyncUtc = 0L;
			nextIncSyncUtc = 0L;
			lastIncSyncUtc = 0L;
		}

		DeviceRecord(UniId ownerId) {
			this.ownerId = ownerId;
		}

		public boolean hasUser(UniId id) {
			return ownerId.equals(id) || members.userIndex.getCached(id) != null;
		}

		public void setNetworkId(UniId networkId) {
			this.networkId = networkId;
			members = new DeviceRootConfig(this.networkId);
			keyStore = new KeyStore(new DeviceSnapshot(this.networkId));
			devices = new DeviceExtManager(new DeviceBaseConfig(this.networkId));
			altDevices = new DeviceExtManager(new AltTagRecord(this.networkId));
			rosters = new DeviceUnitConfRef(new DeviceRoster(this.networkId));
			deviceGroups = new DeviceGroupConfRef(new DeviceGroupConf(this.networkId));
			groups = new GroupList(new ContentTrans(this.networkId));
			colorRecords = new GroupItemStore(new ColorRecord(this.networkId));
			brightnessRecords = new GroupItemStore(new BrightnessRecord(this.networkId));
			deviceItems = new NetworkDeviceCache(new DeviceItem(this.networkId));
			timerConfigs = new TimerConfigStore(new TagKey(this.networkId));
			runStatus = new RunStatusList(new NetworkSessionConfig(this.networkId));
			runStatusCache = new RunStatusCache(new RunStatusItem<>(this.networkId));
			lanConfigs = new LanConfigTable(new DeviceEntry(this.networkId));
			deletedDevices = new DeletedDeviceIndex(new ActionRecord(new DeviceBaseConfig(this.networkId)));
			hosts = new HostInLanTable(new DeviceEventList(this.networkId));
			methods = new NetworkMethodCache(new MethodItem("network.history.all", ownerId, false));
			notifications = new NotiCache(new NetworkNotification(this.networkId));
			scenes = new NetworkSceneCache(new NetworkStatusConfig(this.networkId));
			sceneItems = new SceneItemCache(new NetworkLinkConfig(this.networkId));
			createItems = new NetworkCreateCache(new CreateItem(this.networkId));
			createRunItems = new NetworkCreateRunCache(new CreateRunItem(this.networkId));
			networkTags = new NetworkIdIndex(new NetworkAddressConfig(this.networkId));
			tagItems = new TagItemList(new NetworkTripleConfig(this.networkId));
			targetTags = new TagCache(new TagItem(this.networkId));
			localEventIndex = new LocalEventIndex(new ConfigBase(this.networkId));
			localEventCache = new LocalEventCache(new ConfigItem(this.networkId));
			eventHistory = new MessageIndex(new NetworkMessage(this.networkId));
			rebuildIndexes();
		}

		@Override
		public EntityMapper<DeviceRecord> getKeyName() {
			return new EntityMapper<DeviceRecord>() {
				@Override
				public DeviceRecord read(EntityMapper.CursorReader reader) {
					DeviceRecord entry = new DeviceRecord(new UniId(0L, 0L));
					entry.networkId = reader.getValue("networkId", entry.networkId);
					entry.name = reader.getValue("name", entry.name);
					entry.labels = reader.getValue("labels", entry.labels);
					entry.createUtc = reader.getValue("createUtc", Long.valueOf(entry.createUtc)).longValue();
					entry.anonymousAccess = reader.getValue("anonymousAccess", Boolean.valueOf(entry.anonymousAccess)).booleanValue();
					entry.anonymousPsw = reader.getValue("anonymousPsw", entry.anonymousPsw);
					entry.anonymousAction = reader.getValue("anonymousAction", entry.anonymousAction);
					entry.ownerId = reader.getValue("ownerID", entry.ownerId);
					entry.usingGroup = reader.getValue("usingGroup", entry.usingGroup);
					entry.lastFullSyncUtc = reader.getValue("lastFullSyncUtc", Long.valueOf(entry.lastFullSyncUtc)).longValue();
					entry.lastIncSyncUtc = reader.getValue("lastIncSyncUtc", Long.valueOf(entry.lastIncSyncUtc)).longValue();
					entry.nextFullSyncUtc = reader.getValue("nextFullSyncUtc", Long.valueOf(entry.nextFullSyncUtc)).longValue();
					entry.nextIncSyncUtc = reader.getValue("nextIncSyncUtc", Long.valueOf(entry.nextIncSyncUtc)).longValue();
					entry.reqSync = reader.getValue("reqSync", Boolean.valueOf(entry.reqSync)).booleanValue();
					entry.setNetworkId(entry.networkId);
					return entry;
				}

				@Override
				public void write(EntityMapper.ColumnBuilder builder, boolean withKey, boolean withAll) {
					if (!DeviceRecord.this.ownerIdInKey) {
						builder.put(DeviceRecord.this.ownerId, "ownerID");
					}
					if (withKey || withAll) {
						if (DeviceRecord.this.ownerIdInKey) {
							builder.put(DeviceRecord.this.ownerId, "ownerID");
						}
						builder.put(DeviceRecord.this.networkId, "networkId");
					}
					if (withAll) {
						builder.put((Object) DeviceRecord.this.name, "name");
						builder.put((Object) DeviceRecord.this.labels, "labels");
						builder.put(Long.valueOf(DeviceRecord.this.createUtc), "createUtc");
						builder.put(Boolean.valueOf(DeviceRecord.this.anonymousAccess), "anonymousAccess");
						builder.put((Object) DeviceRecord.this.anonymousPsw, "anonymousPsw");
						builder.put((Object) DeviceRecord.this.anonymousAction, "anonymousAction");
						builder.put(DeviceRecord.this.usingGroup, "usingGroup");
						builder.put(Long.valueOf(DeviceRecord.this.lastFullSyncUtc), "lastFullSyncUtc");
						builder.put(Long.valueOf(DeviceRecord.this.lastIncSyncUtc), "lastIncSyncUtc");
						builder.put(Long.valueOf(DeviceRecord.this.nextFullSyncUtc), "nextFullSyncUtc");
						builder.put(Long.valueOf(DeviceRecord.this.nextIncSyncUtc), "nextIncSyncUtc");
						builder.put(Boolean.valueOf(DeviceRecord.this.reqSync), "reqSync");
					}
				}

				@Override
				public EntityMapper.TableInfo buildTableInfo() {
					return new EntityMapper.TableInfo("network.baseInfo", new String[]{"ownerId", "networkId"});
				}
			};
		}

		void reset() {
			devices.reset();
			altDevices.reset();
			groups.getValue();
			rosters.getValue();
			colorRecords.clearCache();
			brightnessRecords.clearCache();
			lanConfigs.getValue();
			deviceItems.getValue();
			timerConfigs.getValue();
			runStatus.getValue();
			runStatusCache.getValue();
			hosts.clearCache();
			keyStore.getValue();
			members.userIndex.getValue();
			members.permissionIndex.clearCache();
			methods.clearCache();
			notifications.getValue();
			scenes.getValue();
			sceneItems.clearCache();
			createItems.getValue();
			createRunItems.getValue();
			networkTags.getValue();
			tagItems.clearCache();
			targetTags.clearCache();
			localEventIndex.clearCache();
			localEventCache.clearCache();
			nextFullSyncUtc = 0L;
			lastFullSyncUtc = 0L;
			nextIncSyncUtc = 0L;
			lastIncSyncUtc = 0L;
			rebuildIndexes();
		}

		public boolean rebuildIndexes() {
			idToShortId.clear();
			shortIdToId.clear();
			sceneIndexes.clear();
			devices.forEach(device -> {
				idToShortId.put(device.devId, device.shortId);
				shortIdToId.put(device.shortId, device.devId);
				return true;
			});
			groups.forEach(group -> {
				idToShortId.put(group.groupId, group.shortId);
				shortIdToId.put(group.shortId, group.groupId);
				return true;
			});
			scenes.forEach(scene -> {
				int index = scene.shortId;
				if (index >= 0) {
					sceneIndexes.add(index);
				}
				return true;
			});
			// drop LAN entries whose lan or link type is 2 or 3
			lanConfigs.forEach(entry -> {
				int lanType = entry.lanType;
				if (lanType != 3 && lanType != 2) {
					int linkType = entry.linkType;
					if (linkType != 2 && linkType != 3) {
						return true;
					}
				}
				lanConfigs.removeByKey(entry.lanId);
				return true;
			});
			return true;
		}
	}

	public static class KeyStore extends OneToManyRelation<UniId, String, DeviceSnapshot> {
		public KeyStore(DeviceSnapshot key) {
			super("networkId", "keyId", key, key.networkId);
		}
	}

	public static class DeviceSnapshot extends Model<DeviceSnapshot> {
		public String keyId = "GLK1";
		public byte[] key = new byte[0];
		public UniId networkId;
		public int keyType;

		public DeviceSnapshot(UniId networkId) {
			this.networkId = networkId;
		}

		DeviceSnapshot(UniId networkId, String keyId, int keyType) {
			this.networkId = networkId;
			this.keyId = keyId;
			this.keyType = keyType;
			fillDefaultKey();
		}

		DeviceSnapshot(UniId networkId, String keyId, String keyTypeName, byte[] key) {
			this.networkId = networkId;
			this.keyId = keyId;
			switch (keyTypeName) {
				case "ws.maes.cbc.128":
				case "std.aes.cbc.128":
					this.keyType = 0;
					break;
				default:
					break;
			}
			this.key = key;
		}

		public static int parseKeyType(String keyTypeName) {
			switch (keyTypeName) {
				case "ws.maes.cbc.128":
				case "std.aes.cbc.128":
					return 0;
				default:
					return -1;
			}
		}

		public static String keyTypeName(int keyType) {
			String name = "" + keyType;
			return keyType == 0 || keyType == 256 ? "std.aes.cbc.128" : name;
		}

		// key length follows the key type; without random the bytes are a fixed pattern
		private void generateKey(boolean random) {
			int length;
			switch (keyType) {
				case 0:
				case 1:
					length = 32;
					break;
				case 2:
				case 3:
					length = 48;
					break;
				case 4:
				case 5:
					length = 64;
					break;
				case 16:
					length = 4;
					break;
				case 17:
				case 32:
				case 33:
				case 34:
				case 48:
				case 49:
					length = -1;
					break;
				default:
					length = 0;
					break;
			}
			if (length > 0) {
				key = new byte[length];
				if (random) {
					new SecureRandom().nextBytes(key);
				} else {
					for (int i = 0; i < length; i++) {
						key[i] = (byte) (i % 16);
					}
				}
			}
		}

		/** Crypt mode 0 (32-byte keys, AES-128-CBC): the first 16 bytes are the key, the next 16 the IV. */
		public byte[] getMode0Key() { return Arrays.copyOfRange(key, 0, 16); }

		public byte[] getMode0Iv() { return Arrays.copyOfRange(key, 16, 32); }

		/** Crypt mode 2 (48-byte keys): a 32-byte AES key, then the 16-byte IV. */
		public byte[] getMode2Key() { return Arrays.copyOfRange(key, 0, 32); }

		public byte[] getMode2Iv() { return Arrays.copyOfRange(key, 32, 48); }

		/** Crypt mode 4 (64-byte keys): a 32-byte AES key, then the 16-byte IV; the cipher leaves the last 16 bytes alone. */
		public byte[] getMode4Key() { return Arrays.copyOfRange(key, 0, 32); }

		public byte[] getMode4Iv() { return Arrays.copyOfRange(key, 32, 48); }

		public static DeviceSnapshot crcKey() {
			DeviceSnapshot entry = new DeviceSnapshot(new UniId(0L, 0L));
			entry.key = new byte[4];
			entry.keyType = 16;
			entry.keyId = "CRC1";
			return entry;
		}

		private void fillDefaultKey() {
			generateKey(false);
		}

		@Override
		public DeviceSnapshot clone() {
			DeviceSnapshot entry = super.clone();
			entry.key = key == null ? null : key.clone();
			return entry;
		}

		@Override
		public EntityMapper<DeviceSnapshot> getKeyName() {
			return new EntityMapper<DeviceSnapshot>() {
				@Override
				public DeviceSnapshot read(EntityMapper.CursorReader reader) {
					DeviceSnapshot entry = new DeviceSnapshot(DeviceSnapshot.this.networkId.clone());
					entry.networkId = reader.getValue("networkId", entry.networkId);
					entry.keyId = reader.getValue("keyId", entry.keyId);
					entry.keyType = reader.getValue("keyType", Integer.valueOf(entry.keyType)).intValue();
					entry.key = reader.getValue("key", entry.key);
					return entry;
				}

				@Override
				public void write(EntityMapper.ColumnBuilder builder, boolean withKey, boolean withAll) {
					builder.put(DeviceSnapshot.this.networkId, "networkId");
					if (withKey || withAll) {
						builder.put((Object) DeviceSnapshot.this.keyId, "keyId");
					}
					if (withAll) {
						builder.put(Integer.valueOf(DeviceSnapshot.this.keyType), "keyType");
						builder.put(DeviceSnapshot.this.key, "key");
					}
				}

				@Override
				public EntityMapper.TableInfo buildTableInfo() {
					return new EntityMapper.TableInfo("keyStore.baseInfo", new String[]{"networkId", "keyId"});
				}
			};
		}

		public DeviceSnapshot randomize() {
			generateKey(true);
			return this;
		}

		public byte[] tail16() {
			return Arrays.copyOfRange(key, 16, 32);
		}

		public byte[] head16() {
			return Arrays.copyOf(key, 16);
		}

		@Override
		public String toString() {
			return "{ networkId:" + networkId + ", keyId:" + keyId + ", keyType:" + keyTypeName(keyType) + ", key:" + HexCodec.toHex(key) + "}";
		}

		public byte[] tail24() {
			return Arrays.copyOfRange(key, 24, 48);
		}

		public byte[] head24() {
			return Arrays.copyOf(key, 24);
		}

		public byte[] tail32() {
			return Arrays.copyOfRange(key, 32, 64);
		}

		public byte[] head32() {
			return Arrays.copyOf(key, 32);
		}
	}

	public static class RunStatusList extends OneToManyRelation<UniId, UniId, NetworkSessionConfig> {
		public RunStatusList(NetworkSessionConfig status) {
			super("networkId", "devId", status, status.networkId);
		}
	}

	public static class NetworkSessionConfig extends Model<NetworkSessionConfig> {
		public UniId devId = new UniId(0L, 0L);
		public boolean isOnline = false;
		public boolean isReachable = false;
		public RunStatusCache stats = null;
		public long lastUpdateUtc = System.currentTimeMillis();
		public boolean onOff = true;
		/** The on/off state last confirmed by a remote update; kept in memory only. */
		public boolean syncedOn = true;
		public boolean enabled = true;
		public long value = 0L;
		public UniId networkId;

		public NetworkSessionConfig(UniId networkId) {
			this.networkId = networkId;
			stats = new RunStatusCache(new RunStatusItem<>(this.networkId));
		}

		public NetworkSessionConfig updateStat(RunStatusItem item) {
			if (item != null) {
				RunStatusItem current = stats.getCached(item.statType);
				if (current != null) {
					current.setValue(item.getValue());
				} else {
					stats.add2(item.statType, item);
				}
			}
			return this;
		}

		@Override
		public NetworkSessionConfig clone() {
			NetworkSessionConfig status = super.clone();
			status.stats = stats;
			return status;
		}

		@Override
		public EntityMapper<NetworkSessionConfig> getKeyName() {
			return new EntityMapper<NetworkSessionConfig>() {
				@Override
				public NetworkSessionConfig read(EntityMapper.CursorReader reader) {
					NetworkSessionConfig status = new NetworkSessionConfig(NetworkSessionConfig.this.networkId.clone());
					status.networkId = reader.getValue("networkId", status.networkId);
					status.devId = reader.getValue("devId", status.devId);
					status.isOnline = reader.getValue("isOnline", Boolean.valueOf(status.isOnline)).booleanValue();
					status.isReachable = reader.getValue("isReachable", Boolean.valueOf(status.isReachable)).booleanValue();
					status.onOff = reader.getValue("onOff", Boolean.valueOf(status.onOff)).booleanValue();
					status.value = reader.getValue("value", Long.valueOf(status.value)).longValue();
					status.lastUpdateUtc = reader.getValue("lastUpdateUtc", Long.valueOf(status.lastUpdateUtc)).longValue();
					return status;
				}

				@Override
				public void write(EntityMapper.ColumnBuilder builder, boolean withKey, boolean withAll) {
					builder.put(NetworkSessionConfig.this.networkId, "networkId");
					if (withKey || withAll) {
						builder.put(NetworkSessionConfig.this.devId, "devId");
					}
					if (withAll) {
						NetworkConfig.putTagged(builder, Boolean.valueOf(NetworkSessionConfig.this.isOnline), "isOnline", NetworkSessionConfig.this.lastUpdateUtc);
						NetworkConfig.putTagged(builder, Boolean.valueOf(NetworkSessionConfig.this.isReachable), "isReachable", NetworkSessionConfig.this.lastUpdateUtc);
						NetworkConfig.putTagged(builder, Boolean.valueOf(NetworkSessionConfig.this.onOff), "onOff", NetworkSessionConfig.this.lastUpdateUtc);
						NetworkConfig.putTagged(builder, Long.valueOf(NetworkSessionConfig.this.value), "value", NetworkSessionConfig.this.lastUpdateUtc);
						builder.put(Long.valueOf(NetworkSessionConfig.this.lastUpdateUtc), "lastUpdateUtc");
					}
				}

				@Override
				public EntityMapper.TableInfo buildTableInfo() {
					return new EntityMapper.TableInfo("runStatus.baseInfo", new String[]{"networkId", "devId"});
				}
			};
		}

		public static class IoStat extends RunStatusItem<Long> {

			public IoStat(UniId deviceId, long initValue) {
				super(deviceId);
				statType = new StatType("io");
				statType.reserved = 4095;
				value = initValue;
			}

		}

		public static class ValueStat extends RunStatusItem<Long> {

			public ValueStat(UniId deviceId, long initValue) {
				super(deviceId);
				statType = new StatType("value");
				statType.reserved = 4095;
				value = initValue;
			}

		}

		public static class RgbcwStat extends RunStatusItem<BaseProt.ModeProt.RgbcwProt> {

			public RgbcwStat(UniId deviceId, BaseProt.ModeProt.RgbcwProt initValue) {
				super(deviceId);
				statType = new StatType("rgbcw");
				value = initValue;
			}
		}

		public static class OnOffStat extends RunStatusItem<Boolean> {

			public OnOffStat(UniId deviceId, boolean initValue) {
				super(deviceId);
				statType = new StatType("onoff");
				value = initValue;
			}

			public boolean isOn() {
				return value.booleanValue();
			}

		}
	}

	public static class RunStatusCache extends OneToManyRelation<UniId, StatType, RunStatusItem> {

		public RunStatusCache(RunStatusItem obj) {
			super("devId", "statType", obj, obj.devId);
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
                    result = new BaseProt.ModeProt.RgbcwProt(0);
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
        public EntityMapper<RunStatusItem> getKeyName() {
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
    public static class StatType extends Beans.CopyableBean<StatType> implements ValueWrapper<String, StatType> {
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
        public StatType setValue(String stored) {
            withName(stored);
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
        public String getValue() {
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
    public static class NetworkDeviceCache extends OneToManyRelation<UniId, UniId, DeviceItem> {

        public NetworkDeviceCache(DeviceItem one) {
            super("networkId", "devId", one, one.netId);
        }

        @Override
        public void getValue() {
            // Before delegating, builds a TimerConfigStore for a TagKey made from the prototype's
            // netId and clears its cached timers and configs.
            new TimerConfigStore(new TagKey(template.netId)).clearAll();
            super.getValue();
        }
    }

    public static class DeviceItem extends Model<DeviceItem> {
        public UniId devId = new UniId(0L, 0L);
        public int supportedCount = 0;
        /**
         * Stays null with the one-argument constructor, and getTimerList needs it set. Entries
         * built that way get a store only when created by read.
         */
        TimerConfigStore configs = null;
        public long lastUpdateUtc = System.currentTimeMillis();
        public UniId netId;

        DeviceItem(UniId netid) {
            netId = netid;
        }

        /**
         * The third argument is ignored. The timer store is keyed by a TagKey carrying this
         * network and device.
         */
        DeviceItem(UniId netid, UniId devid, int unused, int count) {
            netId = netid;
            devId = devid;
            supportedCount = count;
            TagKey tag = new TagKey(netId);
            tag.devId = devId;
            configs = new TimerConfigStore(tag);
        }

        @Override
        public DeviceItem clone() {
            DeviceItem temp = super.clone();
            // The copy shares the same timer store as the original; it is not cloned.
            temp.configs = configs;
            return temp;
        }

        @Override
        public EntityMapper<DeviceItem> getKeyName() {
            return new EntityMapper<DeviceItem>() {

                @Override
                public DeviceItem read(EntityMapper.CursorReader reader) {
                    // The fallback networkId is a clone of this entry's, so the reader cannot
                    // change the mapper's own key.
                    DeviceItem one = new DeviceItem(DeviceItem.this.netId.clone());
                    one.netId = reader.getValue("networkId", one.netId);
                    one.devId = reader.getValue("devId", one.devId);
                    one.supportedCount = reader.getValue("supportedCount", Integer.valueOf(one.supportedCount)).intValue();
                    one.lastUpdateUtc = reader.getValue("lastUpdateUtc", Long.valueOf(one.lastUpdateUtc)).longValue();
                    // The tag uses this mapper owner's netId, not the networkId just read,
                    // together with the devId read from the row.
                    NetworkConfig.TagKey tag = new NetworkConfig.TagKey(DeviceItem.this.netId);
                    tag.devId = one.devId;
                    one.configs = new TimerConfigStore(tag);
                    return one;
                }

                @Override
                public void write(EntityMapper.ColumnBuilder builder, boolean isValueNull, boolean newInstance) {
                    // networkId is always written; devId is written on null value or insert;
                    // supportedCount and lastUpdateUtc are written only on insert.
                    builder.put(DeviceItem.this.netId, "networkId");
                    if (isValueNull || newInstance) {
                        builder.put(DeviceItem.this.devId, "devId");
                    }
                    if (newInstance) {
                        builder.put(Integer.valueOf(DeviceItem.this.supportedCount), "supportedCount");
                        builder.put(Long.valueOf(DeviceItem.this.lastUpdateUtc), "lastUpdateUtc");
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
            return (TagKey) mainEntity;
        }
    }

    public static class TimerConfigStore extends OneToManyRelation<UniId, Integer, TagKey> {

        /**
         * Field initialisers run after the super constructor returns, so this map is built from a
         * DeviceSyncBase bound to the prototype the base constructor left in place.
         */
        private TimerConfigMap timerMap = new TimerConfigMap(new DeviceSyncBase(template));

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
            // Only type 0 is supported. The timer is bound into the config map under its timerId,
            // and any other type throws.
            switch (timer.type) {
                case 0:
                    return (TimerBase) timerMap.setBoundEntity(Integer.valueOf(timer.timerId), timer);
                default:throw new IllegalArgumentException("Not support now for timer: " + timer);
            }
        }

        public void putConfig(UniId devId, int timerId, TimerBase config) {
            if (config == null) throw new IllegalArgumentException("Cannot get a base timer config from null." );
            // The map key comes from the config's own base timer, not from the arguments.
            switch (config.getBaseTimer().type) {
                case 0:
                    timerMap.add2(Integer.valueOf(config.getBaseTimer().timerId), config);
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
            // Null timers and non-zero type configs are skipped here instead of throwing. For
            // example, with a null timer, a type 1 timer with a handler and a type 0 timer with
            // a handler, only one config reaches the map.
            super.addAll(timers);
            List<TimerBase> configList = new ArrayList<>();
            for (TagKey timer : timers) {
                TimerBase config = timer == null ? null : (TimerBase) timer.getHandler();
                if (config != null && config.getBaseTimer().type == 0)
                    configList.add(config);
            }
            timerMap.addAll(configList);
        }

        public TagKey fetchTimer(Integer timerId) {
            // Removal happens first, so an unsupported type throws after the timer has already
            // left the relation. An unknown id returns null.
            TagKey timer = super.removeByKey(timerId);
            if (timer != null) {
                switch (timer.type) {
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
            // Every timer gets a handler, so a single timer with an unsupported type makes the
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
        public ChildMapper<DeviceSyncConfig, TagKey> getKeyName() {
            // Rows are bound to the parent TagKey and carry two extra columns, destUserId and
            // message.
            return new ChildMapper<DeviceSyncConfig, NetworkConfig.TagKey>(mainEntity) {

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
            temp.trigCmd = trigCmd == null ? null : trigCmd.clone();
            return temp;
        }

        @Override
        public ChildMapper<DeviceSyncBase, TagKey> getKeyName() {
            return new ChildMapper<DeviceSyncBase, NetworkConfig.TagKey>(mainEntity) {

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
                    one.actDesc = ActionConfig.fromJson(s);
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

  /**
   * Base of all action configs; each subclass serializes itself as a JSON string and converts to
   * an ActionBase through toAction.
   */
  public abstract static class ActionConfig extends Beans.CopyableBean<ActionConfig>
    implements com.ws.utils.OrmManager.ValueWrapper<String, ActionConfig>
  {

    /**
     * Defaults to 8, and every subclass constructor overwrites it with its own code. That code is
     * what fromJson switches on, so a subclass's constructor code and its case number must stay
     * equal.
     */
    protected int type = 8;

    /**
     * Picks the subclass from "type" and then lets it parse the full string. A malformed string, a
     * missing "type", or a code other than 0–7 all end in the fallback TypeIdConfig(0) instead of
     * null.
     */
    public static ActionConfig fromJson(String jsonStr) {
      com.ws.up.frame.network.NetworkConfig.ActionConfig objInfo = null;
      try {
        final JSONObject jsonObj = new JSONObject(jsonStr);
        switch (jsonObj.getInt("type")) {
          case 0: objInfo = (ActionConfig) new NetworkConfig.ActionConfig.OnOffConfig(); break;
          case 1: objInfo = (ActionConfig) new NetworkConfig.ActionConfig.RgbcwConfig(); break;
          case 2: objInfo = (ActionConfig) new NetworkConfig.ActionConfig.ValueConfig(); break;
          case 3: objInfo = (ActionConfig) new NetworkConfig.ActionConfig.DeltaConfig( ); break;
          // typeId is read here for the constructor and read again by parseJson with optInt during
          // setValue.
          case 4: objInfo = (ActionConfig) new NetworkConfig.ActionConfig.TypeIdConfig(jsonObj.getInt("typeId")); break;
          case 5: objInfo = (ActionConfig) new NetworkConfig.ActionConfig.DayTimeConfig(); break;
          case 6: objInfo = (ActionConfig) new NetworkConfig.ActionConfig.AcTempConfig(); break;
          case 7: objInfo = (ActionConfig) new NetworkConfig.ActionConfig.OnOffLevelConfig(); break;
          default:
            break;
        }
        if (null != objInfo)
          objInfo.setValue(jsonStr);
      } catch (final JSONException pE) {
        pE.printStackTrace();
      }

      if (null == objInfo) return (ActionConfig) new NetworkConfig.ActionConfig.TypeIdConfig(0);

      return objInfo;
    }

    /**
     * Each subclass returns a freshly built ActionBase or, for RgbcwConfig, its stored context.
     */
    public abstract com.ws.up.frame.actions.ActionBase toAction();

    /**
     * Ignores any input, serializes as an empty object and converts to an action whose isActive is
     * false.
     */
    public static class EmptyConfig extends ActionConfig {
      public ActionConfig parseJson(final String jsonStr) { return this; }
      @Override public ActionConfig setValue(final String jsonStr) { parseJson(jsonStr); return this; }
      /**
       * The output has no "type" key, so passing it to fromJson ends in the TypeIdConfig(0)
       * fallback.
       */
      @Override public String getValue() { return "{}"; }
      @Override
      public String toString() { return getValue(); }

      @Override
      public com.ws.up.frame.actions.ActionBase toAction() {
        return new com.ws.up.frame.actions.ActionBase() {
          @Override public boolean isActive() { return false; }
        };
      }
    }

    /**
     * Code 0: a plain on or off switch.
     */
    public static class OnOffConfig extends ActionConfig {
      public boolean onOff;

      @Deprecated public OnOffConfig() { super(); type = 0; }

      public OnOffConfig(final boolean onOff) { super(); type = 0; this.onOff = onOff; }

      /**
       * If "type" parses but "onOff" is missing, type is updated and onOff keeps its old value,
       * because the exception stops the remaining assignments. The other getInt/getBoolean parsers
       * behave the same way.
       */
      public OnOffConfig parseJson(final String jsonStr) {
        try {
          final JSONObject jsonObj;
          jsonObj = new JSONObject(jsonStr);
          this.type = jsonObj.getInt("type");
          this.onOff = jsonObj.getBoolean("onOff");
        } catch (final JSONException pE) {
          pE.printStackTrace();
        }
        return this;
      }
      @Override public OnOffConfig setValue(final String jsonStr) { parseJson(jsonStr); return this; }
      @Override public String getValue() {
        return "{ \"type\": " + this.type + ", \"onOff\": " + (onOff ? "true" : "false") + "}";
      }
      @Override
      public String toString() { return com.ws.up.ui.config.ConfigStrings.getNameResource(onOff ? 4 : 5); }

      @Override
      public boolean equals(Object obj) {
        if (obj == null) return false;
        else if (obj instanceof OnOffConfig) return ((OnOffConfig) obj).onOff == onOff;

        return false;
      }

      @Override
      public com.ws.up.frame.actions.ActionBase toAction() {
        return new com.ws.up.frame.actions.OnOffContext(onOff);
      }
    }

    /**
     * Code 1: wraps an RGBCW context whose state is serialized under "rgbcw".
     */
    public static class RgbcwConfig extends ActionConfig {
      public ActContext.RGBCWContext rgbcw;

      @Deprecated public RgbcwConfig() { super(); type = 1; rgbcw = new ActContext.RGBCWContext(new Util.UIColor(0)); }

      public RgbcwConfig(final ActContext.RGBCWContext actionBase) { super(); type = 1; rgbcw = new ActContext.RGBCWContext(new Util.UIColor(0)); rgbcw = actionBase; }

      /**
       * Parses into the existing rgbcw.state instead of building a new context. Any other holder
       * of that context object sees the new state as well.
       */
      public RgbcwConfig parseJson(final String jsonStr) {
        try {
          final JSONObject jsonObj;
          jsonObj = new JSONObject(jsonStr);
          this.type = jsonObj.getInt("type");
          rgbcw.state.setValue(jsonObj.getString("rgbcw"));
        } catch (final JSONException pE) {
          pE.printStackTrace();
        }
        return this;
      }
      @Override public RgbcwConfig setValue(final String jsonStr) { parseJson(jsonStr); return this; }
      /**
       * Built with JSONObject, so the state value is quoted and escaped as a JSON string.
       */
      @Override public String getValue() {
        try {
          return new JSONObject().put("type", type).put("rgbcw", rgbcw.state.getValue()).toString();
        } catch (final JSONException pE) {
          pE.printStackTrace();
        }
        return "{}";
      }
      @Override
      public String toString() { return com.ws.up.ui.config.ConfigStrings.getNameResource(19); }

      @Override
      public boolean equals(Object obj) {
        if (obj == null) return false;
        else if (obj instanceof RgbcwConfig) return ((RgbcwConfig) obj).rgbcw == rgbcw;

        return false;
      }

      @Override
      public com.ws.up.frame.actions.ActionBase toAction() {
        // Returns the stored context itself, not a copy.
        return rgbcw;
      }
    }

    /**
     * Code 2: one absolute value, sent as a CommValue BufferAction.
     */
    public static class ValueConfig extends ActionConfig {
      public long value;

      @Deprecated public ValueConfig() { super(); type = 2; value = 0; }

      public ValueConfig parseJson(final String jsonStr) {
        try {
          final JSONObject jsonObj;
          jsonObj = new JSONObject(jsonStr);
          this.type = jsonObj.getInt("type");
          this.value = jsonObj.getLong("value");
        } catch (final JSONException pE) {
          pE.printStackTrace();
        }
        return this;
      }
      @Override public ValueConfig setValue(final String jsonStr) { parseJson(jsonStr); return this; }
      @Override public String getValue() {
        return "{ \"type\": " + this.type + ", \"value\": " + this.value + "}";
      }
      @Override
      public String toString() { return com.ws.up.ui.config.ConfigStrings.getNameResource(22); }

      @Override
      public boolean equals(Object obj) {
        if (obj == null) return false;
        else if (obj instanceof ValueConfig) return ((ValueConfig) obj).value == value;

        return false;
      }

      @Override
      public com.ws.up.frame.actions.ActionBase toAction() {
        return new com.ws.up.frame.actions.BufferAction(com.ws.up.frame.actions.ValueAction.ValueType.CommValue, value);
      }
    }

    /**
     * Code 3: a relative change sent as a CommValue ScalarAction.
     */
    public static class DeltaConfig extends ActionConfig {
      public long delta;

      @Deprecated public DeltaConfig() { super(); type = 3; }

      /**
       * For example inc=true, id1=2, high2=0x10, low=0x20 gives hex "01021020", which is 16912416.
       * Each int is cut to its low 8 bits by the byte cast, and the first byte is only 0 or 1, so
       * the result stays below 0x02000000.
       */
      public DeltaConfig(final boolean inc, final int id1, final int high2, final int low) {
        super(); this.type = 3;
        // the four bytes are packed big-endian into one value via their hex form
        this.delta = Long.parseLong(HexCodec.toHex(new byte[] { (byte)(inc ? 1 : 0), (byte)id1, (byte)high2, (byte)low }), 16);
      }


      public DeltaConfig parseJson(final String jsonStr) {
        try {
          final JSONObject jsonObj;
          jsonObj = new JSONObject(jsonStr);
          this.type = jsonObj.getInt("type");
          this.delta = jsonObj.getLong("delta");
        } catch (final JSONException pE) {
          pE.printStackTrace();
        }
        return this;
      }
      @Override public DeltaConfig setValue(final String jsonStr) { parseJson(jsonStr); return this; }
      @Override public String getValue() {
        return "{ \"type\": " + this.type + ", \"delta\": " + this.delta + "}";
      }
      @Override
      public String toString() {
        return com.ws.up.ui.config.ConfigStrings.getNameResource(23);
      }

      @Override
      public boolean equals(Object obj) {
        if (obj == null) return false;
        else if (obj instanceof DeltaConfig) return ((DeltaConfig) obj).delta == delta;

        return false;
      }

      @Override
      public com.ws.up.frame.actions.ActionBase toAction() {
        return new com.ws.up.frame.actions.ScalarAction(com.ws.up.frame.actions.ValueAction.ValueType.CommValue, delta);
      }
    }
    /**
     * Code 4: selects one of the preset actions by its typeId index.
     */
    public static class TypeIdConfig extends ActionConfig {
      protected int typeId;
      // string resource index for each type id
      private final static int[] stringIds = new int[] {
          4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 24, 20, 21
      };
      static {
        // Fails class initialization when the table length differs from 18, so the range check in
        // toString always matches the table.
        if (18 != stringIds.length)
          throw new IllegalArgumentException("Please make sure TypeId(" + 18 + ") == idToLcStr.length(" + stringIds.length + ")");
      }

      @Deprecated public TypeIdConfig() { super(); type = 4; typeId = 0; }

      public TypeIdConfig(final int typeId) { super(); type = 4; this.typeId = typeId; }

      /**
       * Unlike the other parsers, missing keys keep their current values here because optInt falls
       * back to the existing field.
       */
      public TypeIdConfig parseJson(final String jsonStr) {
        try {
          final JSONObject jsonObj;
          jsonObj = new JSONObject(jsonStr);
          this.type = jsonObj.optInt("type", type);
          this.typeId = jsonObj.optInt("typeId", typeId);
        } catch (final JSONException pE) {
          pE.printStackTrace();
        }
        return this;
      }
      @Override public TypeIdConfig setValue(final String jsonStr) { parseJson(jsonStr); return this; }
      @Override public String getValue() {
        return "{ \"type\": " + this.type + ", \"typeId\": " + this.typeId + "}";
      }
      /**
       * Any typeId outside 0–17 shows as an empty string rather than throwing.
       */
      @Override
      public String toString() { return (typeId >= 0 && typeId < 18) ? com.ws.up.ui.config.ConfigStrings.getNameResource(stringIds[typeId]) : ""; }
      @Override
      public boolean equals(Object obj) {
        if (obj == null) return false;
        else if (obj instanceof TypeIdConfig) return ((TypeIdConfig) obj).typeId == typeId;

        return false;
      }

      /**
       * Cases 0–10 and 14 return their context directly. Cases 11, 12, 13 and 15 first add colour
       * steps of 1.5 and 0.2, then break so the high bit is set before returning. Any typeId above
       * 15 returns null.
       */
      @Override
      public com.ws.up.frame.actions.ActionBase toAction() {
        com.ws.up.frame.actions.BaseContext context = null;
        ActContext.RGBCWContext rgbcwAction = null;

        switch (typeId) {
          case 0:
            return new com.ws.up.frame.actions.OnOffContext(true);
          case 1:
            return new com.ws.up.frame.actions.OnOffContext(false);
          case 2:
            return new ActContext.RGBCWContext(new Util.CwLevel(0.0, 0.15));
          case 3:
            return new ActContext.RGBCWContext(new Util.CwLevel(0.0, 0.3));
          case 4:
            return new ActContext.RGBCWContext(new Util.CwLevel(0.0, 1.0));
          case 5:
            return new ActContext.RGBCWContext(new Util.CwLevel(1.0, 0.15));
          case 6:
            return new ActContext.RGBCWContext(new Util.CwLevel(1.0, 0.3));
          case 7:
            return new ActContext.RGBCWContext(new Util.CwLevel(1.0, 1.0));
          case 8:
            return new ActContext.RGBCWContext(new Util.UIColor(0.98, 1.0, 1.0));
          case 9:
            return new ActContext.RGBCWContext(new Util.UIColor(0.382, 1.0, 1.0));
          case 10:
            return new ActContext.RGBCWContext(new Util.UIColor(0.6, 1.0, 1.0));
          case 11:
            rgbcwAction = new ActContext.RGBCWContext(new Util.UIColor(0.98, 1.0, 1.0));
            context = rgbcwAction;
            rgbcwAction.addColor(new Util.UIColor(0.98, 1.0, 0.0), 1.5, 0.2);
            break;
          case 12:
            rgbcwAction = new ActContext.RGBCWContext(new Util.UIColor(0.333, 1.0, 1.0));
            context = rgbcwAction;
            rgbcwAction.addColor(new Util.UIColor(0.382, 1.0, 0.0), 1.5, 0.2);
            break;
          case 13:
            rgbcwAction = new ActContext.RGBCWContext(new Util.UIColor(0.58, 1.0, 1.0));
            context = rgbcwAction;
            rgbcwAction.addColor(new Util.UIColor(0.6, 1.0, 0.0), 1.5, 0.2);
            break;
          case 14:
            rgbcwAction = new ActContext.RGBCWContext(new Util.CwLevel(0.0, 1.0));
            rgbcwAction.addWhite(new Util.CwLevel(0.0, 0.3), 1.5, 0.2);
            return rgbcwAction;
          case 15:
            rgbcwAction = new ActContext.RGBCWContext(new Util.UIColor(0.0, 1.0, 1.0));
            context = rgbcwAction;
            rgbcwAction.addColor(new Util.UIColor(0.382, 1.0, 1.0), 1.5, 0.2);
            rgbcwAction.addColor(new Util.UIColor(0.6, 1.0, 1.0), 1.5, 0.2);
            rgbcwAction.addColor(new Util.UIColor(1.0, 1.0, 1.0), 1.5, 0.2);
            break;
          default:
            return null;
        }
        // Reached only from the breaking cases, which all assign rgbcwAction, so it is never null
        // here.
        rgbcwAction.setHighBit(true);

        return context;
      }
    }

    /**
     * Code 5: a day or night mode with a duration.
     */
    public static class DayTimeConfig extends ActionConfig {
      public double lastSeconds;
      public boolean isDay;

      @Deprecated public DayTimeConfig() { super(); type = 5; lastSeconds = 15.0; isDay = true; }

      public DayTimeConfig parseJson(final String jsonStr) {
        try {
          final JSONObject jsonObj;
          jsonObj = new JSONObject(jsonStr);
          this.type = jsonObj.getInt("type");
          this.isDay = jsonObj.getBoolean("isDay");
          // The "lastMinutes" key holds lastSeconds times 1000, so 15000 reads back as 15.0.
          this.lastSeconds = (double) jsonObj.getLong("lastMinutes") / 1000.0;
        } catch (final JSONException pE) {
          pE.printStackTrace();
        }
        return this;
      }
      @Override public DayTimeConfig setValue(final String jsonStr) { parseJson(jsonStr); return this; }
      @Override public String getValue() {
        try {
          // Writes the inverse of parseJson: lastSeconds 15.0 is stored as 15000 and a fraction
          // below a thousandth is truncated.
          return new JSONObject().put("type", type).put("isDay", isDay).put("lastMinutes", (long)(lastSeconds * 1000.0)).toString();
        } catch (final JSONException pE) {
          pE.printStackTrace();
        }
        return "{}";
      }
      @Override
      public String toString() { return com.ws.up.ui.config.ConfigStrings.getNameResource(isDay ? 20 : 21); }

      @Override
      public boolean equals(Object obj) {
        if (obj == null) return false;
        else if (obj instanceof DayTimeConfig) {
          final DayTimeConfig dtc = (DayTimeConfig) obj;

          // Compares lastSeconds with exact double equality.
          return dtc.lastSeconds == lastSeconds && dtc.isDay == isDay;
        }

        return false;
      }

      @Override
      public com.ws.up.frame.actions.ActionBase toAction() {
        // The duration is cut to whole seconds, so 15.7 becomes 15.
        return new com.ws.up.frame.actions.ActContext.RGBCWContext(new com.ws.up.base.protocol.BaseProt.ModeProt.RgbcwProt(this.isDay, (int) this.lastSeconds));
      }
    }

    /**
     * Code 6: an AC temperature nested under "remoter" → "acStat" → "temp".
     */
    public static class AcTempConfig extends ActionConfig {
      public int temp;

      public AcTempConfig() { super(); type = 6; }

      public AcTempConfig(final int temp) { super(); type = 6; this.temp = temp; }

      /**
       * A missing "remoter" or "acStat" returns early with temp unchanged. A missing "temp" inside
       * acStat sets temp to 0 through optInt.
       */
      public AcTempConfig parseJson(final String jsonStr) {
        try {
          final JSONObject jsonObj, remoteObj, acOptObj;
          jsonObj = new JSONObject(jsonStr);
          this.type = jsonObj.getInt("type");
          remoteObj = jsonObj.optJSONObject("remoter");
          if (null == remoteObj || remoteObj == JSONObject.NULL) return this;
          acOptObj = remoteObj.optJSONObject("acStat");
          if (null == acOptObj || acOptObj == JSONObject.NULL) return this;

          this.temp = acOptObj.optInt("temp");
        } catch (final JSONException pE) {
          pE.printStackTrace();
        }
        return this;
      }
      @Override public AcTempConfig setValue(final String jsonStr) { parseJson(jsonStr); return this; }
      @Override public String getValue() {
        // Always writes "key": "power" alongside the temperature, and parseJson does not read that
        // key back.
        return "{ \"type\": " + this.type + ", \"remoter\": { \"key\": \"power\", \"acStat\": { \"temp\": " + this.temp + "  } } }";
      }
      @Override
      public String toString() { return getValue(); }

      @Override
      public com.ws.up.frame.actions.ActionBase toAction() {
        // The temperature is not used here; the action is always a plain switch-on.
        return new com.ws.up.frame.actions.OnOffContext(true);
      }
    }

    /**
     * Code 7: an integer whose two low nibbles become a bit command.
     */
    public static class OnOffLevelConfig extends ActionConfig {
      /**
       * For example 0x21 (33) gives high nibble 2 and low nibble 1. Bits above the low byte are
       * dropped by the masks.
       */
      public int onOff;

      @Deprecated public OnOffLevelConfig() { super(); type = 7; }

      public OnOffLevelConfig parseJson(final String jsonStr) {
        try {
          final JSONObject jsonObj;
          jsonObj = new JSONObject(jsonStr);
          this.type = jsonObj.getInt("type");
          this.onOff = jsonObj.getInt("onOff");
        } catch (final JSONException pE) {
          pE.printStackTrace();
        }
        return this;
      }
      @Override public OnOffLevelConfig setValue(final String jsonStr) { parseJson(jsonStr); return this; }
      @Override public String getValue() {
        return "{ \"type\": " + this.type + ", \"onOff\": " + this.onOff + "}";
      }
      @Override
      public String toString() { return getValue(); }

      @Override
      public boolean equals(Object obj) {
        if (obj == null) return false;
        else if (obj instanceof OnOffLevelConfig) return ((OnOffLevelConfig) obj).onOff == onOff;

        return false;
      }

      @Override
      public com.ws.up.frame.actions.ActionBase toAction() {
        // high nibble and low nibble are passed separately
        return new com.ws.up.frame.actions.BitCommandContext((onOff >> 4) & 0xf, onOff & 0xf);
      }
    }
  }

  /**
   * A child row of a timer that stores a short id, a trigger command and a remote-notify flag in
   * table "timer.items.ext.remote".
   */
  public static class ActionToggle
    extends com.ws.utils.OrmManager.BoundEntity<TagKey, ActionToggle> {

    public int shortId;
    public byte[] trigCmd;

    public boolean enableNotifyRemotely;

    ActionToggle(TagKey baseTimer) {
      super(baseTimer);
      // trigCmd starts as an empty array, not null, so a row read without a "trigCmd" column still
      // holds a non-null array.
      trigCmd = new byte[0]; enableNotifyRemotely = false;
    }

    /**
     * After the shallow super.clone, trigCmd is reassigned through copyBytes instead of keeping
     * the original's reference.
     */
    @Override public ActionToggle clone() {
      ActionToggle cast = super.clone();
      cast.trigCmd = trigCmd == null ? null : trigCmd.clone();
      return cast;
    }

    @Override public com.ws.utils.OrmManager.ChildMapper<ActionToggle, TagKey> getKeyName() {
      return new com.ws.utils.OrmManager.ChildMapper<NetworkConfig.ActionToggle, NetworkConfig.TagKey>(mainEntity) {
        @Override
        public NetworkConfig.ActionToggle read(TagKey masterFrom, com.ws.utils.OrmManager.EntityMapper.CursorReader cur) {
          // Each read builds a new toggle bound to masterFrom. A missing column keeps the
          // constructor default: shortId 0, the empty array, or false.
          ActionToggle actNot = new ActionToggle(masterFrom);
          actNot.shortId = cur.getValue("shortId", Integer.valueOf(actNot.shortId)).intValue();
          actNot.trigCmd = cur.getValue("trigCmd", actNot.trigCmd);
          actNot.enableNotifyRemotely = cur.getValue("enableNotifyRemotely", Boolean.valueOf(actNot.enableNotifyRemotely)).booleanValue();
          return actNot;
        }

        @Override
        public void writeExtra(com.ws.utils.OrmManager.EntityMapper.ColumnBuilder recorder) {
          // These column names must match the ones read reads, or the values will not
          // round-trip.
          recorder.put(Integer.valueOf(ActionToggle.this.shortId), "shortId");
          recorder.put(ActionToggle.this.trigCmd, "trigCmd");
          recorder.put(Boolean.valueOf(ActionToggle.this.enableNotifyRemotely), "enableNotifyRemotely");
        }

        @Override
        public String getTableName() {
          return "timer.items.ext.remote";
        }
      };
    }
  }

  /**
   * A timer row. The table key is networkId, devId and timerId, and the handler is kept in memory
   * only because the mapper never writes it.
   */
  public static class TagKey extends com.ws.utils.OrmManager.Model<TagKey> {
    public int timerId;
    public UniId devId = new UniId(0L, 0L);
    public int type = -1;
    /**
     * Both timestamps default to the creation time in milliseconds since the epoch.
     */
    public long setupUtc = System.currentTimeMillis();
    /**
     * invokeUtc of 0 means no invoke time is set, and hasInvokeUtc tests exactly that.
     */
    public int invokeType = 1;
    public long invokeUtc = 0L;
    public boolean repeatHolidays = false;
    public byte repeatWeekdays = 0;
    public boolean enableNotifyAppLocally = false;
    public boolean isEnabled = false;
    public String title = "A simple timer";
    public String desc = "Simple timer";
    public long lastUpdateUtc = System.currentTimeMillis();
    private TimerBase handler = null;
    public UniId networkId;

    TagKey(UniId baseId) {
      this.networkId = baseId;
    }

    public TagKey setTitleAndDesc(String title, String desc) {
      this.title = title;
      this.desc = desc;
      return this;
    }

    /**
     * Null input is ignored. Any "type" other than 0, including a missing one read as -1, throws.
     * Type 0 is read through DeviceSyncBase's child mapper bound to this key, and the result
     * becomes the handler.
     */
    public void applyExtend(com.ws.up.frame.ApiRequestHelper.JsonRecord jsonInfo) {
      if (null == jsonInfo) return;
      if (jsonInfo.getValue("type", Integer.valueOf(-1)).intValue() != 0)
        throw new IllegalArgumentException("Not support extend config for timer now: " + jsonInfo);
      setHandler((TimerBase) new DeviceSyncBase(this).getKeyName().read(this, jsonInfo));
    }

    public void setHandler(TimerBase handler) { this.handler = handler; }

    @Override public com.ws.utils.OrmManager.EntityMapper<TagKey> getKeyName() {
      return new com.ws.utils.OrmManager.EntityMapper<NetworkConfig.TagKey>() {

        // The new row starts from a clone of this key's networkId and the field defaults, so any
        // column missing from the cursor keeps that default. In particular, setupUtc and
        // lastUpdateUtc default to the read time.
        @Override public TagKey read(CursorReader cur) {
          TagKey c = new TagKey(TagKey.this.networkId.clone());
          c.networkId = cur.getValue("networkId", c.networkId);
          c.devId = cur.getValue("devId", c.devId);
          c.type = cur.getValue("type", Integer.valueOf(c.type)).intValue();
          c.timerId = cur.getValue("timerId", Integer.valueOf(c.timerId)).intValue();
          c.setupUtc = cur.getValue("setupUtc", Long.valueOf(c.setupUtc)).longValue();
          c.invokeType = cur.getValue("invokeType", Integer.valueOf(c.invokeType)).intValue();
          c.invokeUtc = cur.getValue("invokeUtc", Long.valueOf(c.invokeUtc)).longValue();
          c.repeatHolidays = cur.getValue("repeatHolidays", Boolean.valueOf(c.repeatHolidays)).booleanValue();
          c.repeatWeekdays = cur.getValue("repeatWeekdays", Byte.valueOf(c.repeatWeekdays)).byteValue();
          c.enableNotifyAppLocally = cur.getValue("enableNotifyAppLocally", Boolean.valueOf(c.enableNotifyAppLocally)).booleanValue();
          c.isEnabled = cur.getValue("isEnabled", Boolean.valueOf(c.isEnabled)).booleanValue();
          c.title = cur.getValue("title", c.title);
          c.desc = cur.getValue("desc", c.desc);
          c.lastUpdateUtc = cur.getValue("lastUpdateUtc", Long.valueOf(c.lastUpdateUtc)).longValue();
          return c;
        }

        // networkId is always written. isKey adds devId and timerId to match the table key, and
        // isFull adds those plus every other column.
        @Override
        public void write(ColumnBuilder recorder, boolean isKey, boolean isFull) {
          recorder.put(TagKey.this.networkId, "networkId");
          if (isKey || isFull) {
            recorder.put(TagKey.this.devId, "devId");
            recorder.put(Integer.valueOf(TagKey.this.timerId), "timerId");
          }
          if (isFull) {
            recorder.put(Integer.valueOf(TagKey.this.type), "type");
            recorder.put(Long.valueOf(TagKey.this.setupUtc), "setupUtc");
            recorder.put(Integer.valueOf(TagKey.this.invokeType), "invokeType");
            recorder.put(Long.valueOf(TagKey.this.invokeUtc), "invokeUtc");
            recorder.put(Boolean.valueOf(TagKey.this.repeatHolidays), "repeatHolidays");
            recorder.put(Byte.valueOf(TagKey.this.repeatWeekdays), "repeatWeekdays");
            recorder.put(Boolean.valueOf(TagKey.this.enableNotifyAppLocally), "enableNotifyAppLocally");
            recorder.put(Boolean.valueOf(TagKey.this.isEnabled), "isEnabled");
            recorder.put((Object) TagKey.this.title, "title");
            recorder.put((Object) TagKey.this.desc, "desc");
            recorder.put(Long.valueOf(TagKey.this.lastUpdateUtc), "lastUpdateUtc");
          }
        }

        @Override
        public TableInfo buildTableInfo() {
          // The key columns listed here must stay equal to the ones write emits when isKey is set.
          return new TableInfo("timer.singleItems", new String[] { "networkId", "devId", "timerId" });
        }

      };
    }

    public TimerBase getHandler() { return handler; }

    public boolean hasInvokeUtc() { return invokeUtc != 0L; }
  }

    /**
     * Base for records that hang off one DeviceEntry; the entry passed in becomes mainEntity,
     * shared with whatever else holds that entry.
     */
    public static abstract class ConfBase<SUBCLASS extends Model> extends BoundEntity<DeviceEntry, SUBCLASS>
    {

        ConfBase(DeviceEntry device)
        {
            super(device);
        }

        /**
         * Returns the bound entry itself, so changes made through it reach every record sharing
         * it.
         */
        public DeviceEntry getConf()
        {
            return mainEntity;
        };
    }

    /**
     * One item of a scene: what target it acts on, with which action and delay, stored in
     * "scene.items" keyed by networkID, sceneID and itemID.
     */
    public static class NetworkLinkConfig extends Model<NetworkLinkConfig>
    {
        public UniId sceneID, networkID;
        public UniId targetID;
        /**
         * Random per item when made through the full constructor, which lets one scene hold
         * several items under distinct keys; 0 otherwise.
         */
        public long itemID;
        public int position;
        public int type;
        public long bindTo;
        public long delay;
        public ActionConfig act;

        /**
         * Gives every field a non-null default (zero UniIds, type -1, an action of type id 0) so
         * the mapper's read can fall back to these values for missing columns.
         */
        NetworkLinkConfig(UniId networkId)
        {
            this.networkID = networkId;
            this.sceneID = new UniId(0, 0);
            this.targetID = new UniId(0, 0);
            this.itemID = 0L;
            this.position = 0;
            type = -1;
            bindTo = 0;
            delay = 0L;
            // The default action keeps act non-null, so toJson and write always have an action to
            // emit.
            this.act = new ActionConfig.TypeIdConfig(0);
        }

        NetworkLinkConfig(UniId networkID, UniId sceneID)
        {
            this(networkID);
            this.sceneID = sceneID;
        }

        /**
         * Used by createItem; marks the item with type 0 and a fresh itemID instead of the -1 type
         * and 0 id of a bare item.
         */
        NetworkLinkConfig(UniId networkId, UniId sceneId, UniId targetId, ActionConfig action, long delay)
        {
            this(networkId, sceneId);
            this.targetID = targetId;
            // A random long passed through Math.abs; nothing checks it against ids already stored.
            this.itemID = Math.abs(new Random().nextLong());
            type = 0;
            bindTo = 0;
            this.delay = delay;
            this.act = action;
        }

        @Override
        public boolean equals(Object o)
        {
            boolean isEq;
            if (o == null || !(o instanceof NetworkLinkConfig))
            {
                isEq = false;
            } else
            {
                NetworkLinkConfig other = (NetworkLinkConfig) o;
                // Equality looks at network, scene and target only, so two items with different
                // itemID, action or delay but the same target compare equal.
                isEq = this.networkID.equals(other.networkID)
                       && this.sceneID.equals(other.sceneID)
                       && this.targetID.equals(other.targetID);
            }
            return isEq;
        }

        /**
         * Returns a mapper bound to this instance: write reads this object's fields and read
         * builds a new object seeded from this one's ids.
         */
        @Override
        public OrmManager.EntityMapper<NetworkLinkConfig> getKeyName()
        {
            return new OrmManager.EntityMapper<NetworkLinkConfig>()
            {

                @Override
                public void write(OrmManager.EntityMapper.ColumnBuilder builder, boolean withKey, boolean withValue)
                {
                    // networkID is written in every mode, so a call with both flags false yields a
                    // builder holding just the network column.
                    builder.put(networkID, "networkID");
                    if (withKey || withValue)
                    {
                        builder.put(sceneID, "sceneID");
                        builder.put(itemID, "itemID");
                    }
                    // Value columns only come with withValue; withKey alone stops after the three
                    // key columns listed in the table info.
                    if (withValue)
                    {
                        builder.put(targetID, "targetID");
                        builder.put(position, "position");
                        builder.put(type, "type");
                        builder.put(bindTo, "bindTo");
                        builder.put(delay, "delay");
                        builder.put(act, "act");
                    }
                }

                @Override
                public NetworkLinkConfig read(OrmManager.EntityMapper.CursorReader reader)
                {
                    // Seeds the result with clones of this instance's ids, or zero UniIds when
                    // they are null, so a row that lacks an id column still yields non-null ids.
                    NetworkLinkConfig result = new NetworkLinkConfig(
                            networkID != null ? networkID.clone() : new UniId(0L, 0L),
                            sceneID != null ? sceneID.clone() : new UniId(0L, 0L));
                    // Each getValue takes the seeded value as its default, so any absent column
                    // keeps the constructor's value (for example type stays -1).
                    result.networkID = reader.getValue("networkID", result.networkID);
                    result.sceneID = reader.getValue("sceneID", result.sceneID);
                    result.targetID = reader.getValue("targetID", result.targetID);
                    result.position = reader.getValue("position", result.position);
                    result.itemID = reader.getValue("itemID", result.itemID);
                    result.type = reader.getValue("type", result.type);
                    result.bindTo = reader.getValue("bindTo", result.bindTo);
                    result.delay = reader.getValue("delay", result.delay);
                    // A missing act column reads as the string "{}" before ActionConfig.parse
                    // turns it into an action.
                    result.act = ActionConfig.fromJson(reader.getValue("act", "{}"));
                    return result;
                }

                // The key columns here must match the ones write puts when withKey is set.
                @Override
                public OrmManager.EntityMapper.TableInfo buildTableInfo()
                {
                    return new OrmManager.EntityMapper.TableInfo("scene.items",
                                                                 new String[]
                                                                 {
                                                                     "networkID",
                                                                     "sceneID",
                                                                     "itemID"
                                                                 });
                }
            };
        }

        /**
         * Null ids and a null action are left out of the JSON instead of written as null;
         * primitive fields are always present.
         */
        public JSONObject toJson() throws JSONException
        {
            JSONObject out = new JSONObject();
            if (this.networkID != null)
            {
                out.put("networkId", this.networkID);
            }
            if (this.sceneID != null)
            {
                out.put("sceneId", this.sceneID);
            }
            if (this.targetID != null)
            {
                out.put("targetId", this.targetID);
            }
            out.put("itemId", this.itemID);
            out.put("position", this.position);
            out.put("type", this.type);
            out.put("bindTo", this.bindTo);
            out.put("delay", this.delay);
            if (this.act != null)
            {
                out.put("act", this.act);
            }
            return out;
        }

        @Override
        public String toString()
        {
            try
            {
                // Falls back to Model's toString, after printing the stack trace, if building the
                // JSON throws.
                return (toJson()).toString();
            } catch (JSONException ex)
            {
                ex.printStackTrace();
                return super.toString();
            }

        }
    }

    /**
     * One scene's settings (name, short id, icon, properties and timestamps) in "scene.configs",
     * keyed by networkID and sceneID.
     */
    public static class NetworkStatusConfig extends Model<NetworkStatusConfig>
    {
        /**
         * Fixed ids for preset scenes, built once when the class loads.
         */
        public static final UniId presetId0 = makePresetId(0);
        public static final UniId presetId1 = makePresetId(1);
        public static final UniId presetId2 = makePresetId(2);
        public static final UniId presetId3 = makePresetId(3);
        public static final UniId presetId4 = makePresetId(4);
        public static final UniId presetId5 = makePresetId(5);
        public static final UniId presetId6 = makePresetId(6);
        public static final UniId presetId7 = makePresetId(7);
        public static final UniId presetId16 = makePresetId(16);
        public static final UniId presetId17 = makePresetId(17);
        public static final UniId presetId18 = makePresetId(18);
        public static final UniId presetId32 = makePresetId(32);
        public static final UniId presetId33 = makePresetId(33);
        public static final UniId presetId34 = makePresetId(34);

        static
        {
            makePresetId(0);
        }

        // Preset scene ids: fixed generation, preset index stored in the top bits of the object id.
        public static final UniId makePresetId(int index)
        {
            // The index is masked to 8 bits, added to 2048 and shifted into the top 16 bits: index
            // 16 gives 2064, that is 0x0810, so the second value is 0x0810000000000000; index 256
            // masks to 0 and repeats preset 0.
            return new UniId(0x8888, (2048L + (index & 0xFF)) << 48);
        }

        public UniId sceneID;
        public UniId networkID;
        /**
         * -1 until assigned; isValidShortId rejects it.
         */
        public int shortId;
        public String name;
        public int type;
        public long custIcon;
        public CommProperty prop;
        public long lastUpdateUtc;
        public long createUtc;

        /**
         * Used by the mappers' read to build a blank scene whose fields are then overwritten
         * column by column; both timestamps start at the same current time.
         */
        NetworkStatusConfig(UniId networkId)
        {
            this.sceneID = new UniId(0, 0);
            this.networkID = networkId;
            this.shortId = -1;
            this.name = "";
            this.type = 0;
            this.custIcon = -1L;
            this.prop = new CommProperty("");
            this.lastUpdateUtc = this.createUtc = System.currentTimeMillis();
        }

        /**
         * Rejects any null argument so equals, hashCode and hashKey can rely on the ids and name
         * being set.
         */
        public NetworkStatusConfig(UniId netId, UniId sceneId, String sceneName)
        {
            if ((netId == null) || (sceneId == null) || (sceneName == null))
            {
                throw new IllegalArgumentException("Cannot make Scene with invalid args: { networkId: "
                                                   + netId + ", sceneId: " + sceneId + ", name: " + sceneName + "}.");
            }
            this.shortId = -1;
            this.custIcon = -1L;
            this.prop = new CommProperty("");
            this.lastUpdateUtc = this.createUtc = System.currentTimeMillis();
            this.networkID = netId;
            this.sceneID = sceneId;
            this.name = sceneName;
            this.type = 0;
        }

        /**
         * The new item inherits this scene's networkID and sceneID, which ties it to this scene's
         * key.
         */
        public NetworkLinkConfig createItem(UniId target, ActionConfig action, long delay)
        {
            return new NetworkLinkConfig(this.networkID, this.sceneID, target, action, delay);
        }

        /**
         * Hands the map to prop, which replaces its JSON content.
         */
        void readProps(Map<String, Object> map)
        {
            prop.setJsonMap(map);
        }

        /**
         * Two scenes are equal when networkID and sceneID match, with null matching only null;
         * hashCode uses the same two fields.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            final NetworkStatusConfig other = (NetworkStatusConfig) obj;
            if (this.networkID != null ? !this.networkID.equals(other.networkID) : other.networkID != null)
            {
                return false;
            }
            return this.sceneID != null ? this.sceneID.equals(other.sceneID) : other.sceneID == null;
        }

        /**
         * Columns and table differ from the item mapper, but the three write modes and the seeded
         * read follow the same pattern.
         */
        @Override
        public OrmManager.EntityMapper<NetworkStatusConfig> getKeyName()
        {
            return new OrmManager.EntityMapper<NetworkStatusConfig>()
            {

                @Override
                public void write(OrmManager.EntityMapper.ColumnBuilder builder, boolean withKey, boolean withValue)
                {
                    builder.put(networkID, "networkID");
                    if (withKey || withValue)
                    {
                        builder.put(sceneID, "sceneID");
                    }
                    if (withValue)
                    {
                        builder.put((Object) name, "name");
                        builder.put(shortId, "shortId");
                        builder.put(type, "type");
                        builder.put(custIcon, "custIcon");
                        builder.put(createUtc, "createUtc");
                        builder.put(lastUpdateUtc, "lastUpdateUtc");
                        builder.put(prop, "prop");
                    }
                }

                @Override
                public NetworkStatusConfig read(OrmManager.EntityMapper.CursorReader reader)
                {
                    // Calls clone on networkID without a null check, so this mapper can only be
                    // used from an instance with a networkID.
                    NetworkStatusConfig result = new NetworkStatusConfig(networkID.clone());
                    result.networkID = reader.getValue("networkID", result.networkID);
                    result.sceneID = reader.getValue("sceneID", result.sceneID);
                    result.shortId = reader.getValue("shortId", result.shortId);
                    result.name = reader.getValue("name", result.name);
                    result.type = reader.getValue("type", result.type);
                    result.custIcon = reader.getValue("custIcon", result.custIcon);
                    result.createUtc = reader.getValue("createUtc", result.createUtc);
                    result.lastUpdateUtc = reader.getValue("lastUpdateUtc", result.lastUpdateUtc);
                    result.prop = reader.getValue("prop", result.prop);
                    return result;
                }

                @Override
                public OrmManager.EntityMapper.TableInfo buildTableInfo()
                {
                    return new OrmManager.EntityMapper.TableInfo("scene.configs",
                                                                 new String[]
                                                                 {
                                                                     "networkID",
                                                                     "sceneID"
                                                                 });
                }
            };
        }

        /**
         * Combines networkID then sceneID with the factor 31; both null gives 0.
         */
        @Override
        public int hashCode()
        {
            int hash = 0;
            hash = 31 * hash + (this.networkID != null ? this.networkID.hashCode() : 0);
            hash = 31 * hash + (this.sceneID != null ? this.sceneID.hashCode() : 0);
            return hash;
        }

        public boolean isValidShortId()
        {
            // Accepts 1 to 65535 inclusive: the default -1 and 0 are invalid, as is 65536.
            return shortId > 0 && shortId <= 0xFFFF;
        }

        public long hashKey()
        {
            // The scene hash fills the high 32 bits and the name hash the low 32; the mask stops a
            // negative name hash from sign-extending over the high half, so a scene hash of 1 with
            // a name hash of -1 gives 0x00000001FFFFFFFF.
            return (long) sceneID.hashCode() << 32 | name.hashCode() & 0xFFFFFFFFL;
        }
    }

    /**
     * Many-to-many link between targets and tags, using the "targetID" and "tagID" columns of the
     * given relation record.
     */
    public static class TagItemList extends ManyToManyRelation<UniId, UniId, NetworkTripleConfig>
    {
        public TagItemList(NetworkTripleConfig ref)
        {
            super("targetID", "tagID", ref);
        }
    }

    /**
     * One tag's settings in "tags.configs", keyed by networkID and tagID, with the same timestamps
     * and property holder as a scene.
     */
    public static class NetworkAddressConfig extends Model<NetworkAddressConfig>
    {
        public UniId networkID;
        public UniId tagID;
        public int type;
        public String name;
        public long custIcon;
        public CommProperty prop;

        public long lastUpdateUtc;
        public long createUtc;

        /**
         * Blank tag for the mapper's read; type -1 lies outside the range the public constructor
         * accepts.
         */
        NetworkAddressConfig(UniId networkId)
        {
            this.networkID = networkId;
            this.tagID = new UniId(0, 0);
            this.type = -1;
            this.name = "";
            this.custIcon = -1L;
            this.prop = new CommProperty("");
            this.lastUpdateUtc = this.createUtc = System.currentTimeMillis();
        }

        public NetworkAddressConfig(UniId networkId, UniId tagId, String tagName, int tagType)
        {
            // Type must be 0, 1 or 2; 3 and above, and negatives, are rejected along with null ids
            // and name.
            if ((networkId == null) || (tagId == null) || (tagName == null) || (tagType < 0) || (tagType >= 3))
            {
                throw new IllegalArgumentException("Cannot init Tag with invalid args: { netId: "
                                                   + networkId + ", tagId: " + tagId + ", name: " + tagName + ", type: " + tagType + "}.");
            }
            this.custIcon = -1L;
            this.prop = new CommProperty("");
            this.lastUpdateUtc = this.createUtc = System.currentTimeMillis();
            this.networkID = networkId;
            this.tagID = tagId;
            this.name = tagName;
            this.type = tagType;
        }

        void readProps(Map<String, Object> map)
        {
            prop.setJsonMap(map);
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            final NetworkAddressConfig other = (NetworkAddressConfig) obj;
            if (this.networkID != null ? !this.networkID.equals(other.networkID) : other.networkID != null)
            {
                return false;
            }
            return this.tagID != null ? this.tagID.equals(other.tagID) : other.tagID == null;
        }

        @Override
        public OrmManager.EntityMapper<NetworkAddressConfig> getKeyName()
        {
            return new OrmManager.EntityMapper<NetworkAddressConfig>()
            {

                @Override
                public void write(OrmManager.EntityMapper.ColumnBuilder builder, boolean withKey, boolean withValue)
                {
                    builder.put(networkID, "networkID");
                    if (withKey || withValue)
                    {
                        builder.put(tagID, "tagID");
                    }
                    if (withValue)
                    {
                        builder.put(type, "type");
                        builder.put((Object) name, "name");
                        builder.put(custIcon, "custIcon");
                        builder.put(createUtc, "createUtc");
                        builder.put(lastUpdateUtc, "lastUpdateUtc");
                        builder.put(prop, "prop");
                    }
                }

                @Override
                public NetworkAddressConfig read(OrmManager.EntityMapper.CursorReader reader)
                {
                    // Same seeded-read pattern as the scene mapper, and likewise needs a non-null
                    // networkID.
                    NetworkAddressConfig result = new NetworkAddressConfig(networkID.clone());
                    result.networkID = reader.getValue("networkID", result.networkID);
                    result.tagID = reader.getValue("tagID", result.tagID);
                    result.type = reader.getValue("type", result.type);
                    result.name = reader.getValue("name", result.name);
                    result.custIcon = reader.getValue("custIcon", result.custIcon);
                    result.createUtc = reader.getValue("createUtc", result.createUtc);
                    result.lastUpdateUtc = reader.getValue("lastUpdateUtc", result.lastUpdateUtc);
                    result.prop = reader.getValue("prop", result.prop);
                    return result;
                }

                @Override
                public OrmManager.EntityMapper.TableInfo buildTableInfo()
                {
                    return new OrmManager.EntityMapper.TableInfo("tags.configs",
                                                                 new String[]
                                                                 {
                                                                     "networkID",
                                                                     "tagID"
                                                                 });
                }
            };
        }

        /**
         * Matches equals: networkID and tagID combined with the factor 31.
         */
        @Override
        public int hashCode()
        {
            int hash = 0;
            hash = 31 * hash + (this.networkID != null ? this.networkID.hashCode() : 0);
            hash = 31 * hash + (this.tagID != null ? this.tagID.hashCode() : 0);
            return hash;
        }

        public long hashKey()
        {
            // Same layout as the scene key: tag hash in the high half, masked name hash in the low
            // half.
            return (long) tagID.hashCode() << 32 | name.hashCode() & 0xFFFFFFFFL;
        }

    }

    /**
     * One tag attached to one target in "tags.relations", keyed by all three ids; equality and
     * hashCode use the same three.
     */
    public static class NetworkTripleConfig extends Model<NetworkTripleConfig>
    {

        public UniId networkID;
        public UniId targetID;
        public UniId tagID;
        public int targetType;
        public CommProperty prop;

        NetworkTripleConfig(UniId networkId)
        {
            this.networkID = networkId;
            this.targetID = new UniId(0, 0);
            this.tagID = new UniId(0, 0);
            this.targetType = -1;
            this.prop = new CommProperty("");
        }

        /**
         * All three ids are required; targetType is left at -1 until set.
         */
        public NetworkTripleConfig(UniId netId, UniId targetId, UniId tagId)
        {
            if (netId == null || targetId == null || tagId == null)
            {
                throw new IllegalArgumentException("Cannot init TagItem with invalid args: { networkId: "
                                                   + netId + ", targetId: " + targetId + ", tagId: " + tagId + "}.");
            }
            this.targetType = -1;
            this.prop = new CommProperty("");
            this.networkID = netId;
            this.targetID = targetId;
            this.tagID = tagId;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            final NetworkTripleConfig other = (NetworkTripleConfig) obj;
            if (this.networkID != null ? !this.networkID.equals(other.networkID) : other.networkID != null)
            {
                return false;
            }
            if (this.targetID != null ? !this.targetID.equals(other.targetID) : other.targetID != null)
            {
                return false;
            }
            return this.tagID != null ? this.tagID.equals(other.tagID) : other.tagID == null;
        }

        @Override
        public OrmManager.EntityMapper<NetworkTripleConfig> getKeyName()
        {
            return new OrmManager.EntityMapper<NetworkTripleConfig>()
            {

                // The flags act like withKey and withValue in the other mappers: the two extra key
                // ids come with either flag, targetType and prop only with the second.
                @Override
                public void write(OrmManager.EntityMapper.ColumnBuilder builder, boolean keyOnly, boolean valueOnly)
                {
                    builder.put(networkID, "networkID");
                    if (keyOnly || valueOnly)
                    {
                        builder.put(targetID, "targetID");
                        builder.put(tagID, "tagID");
                    }
                    if (valueOnly)
                    {
                        builder.put(targetType, "targetType");
                        builder.put(prop, "prop");
                    }
                }

                @Override
                public NetworkTripleConfig read(OrmManager.EntityMapper.CursorReader reader)
                {
                    // Clones networkID without a null check, like the other mappers.
                    NetworkTripleConfig result = new NetworkTripleConfig(networkID.clone());

                    result.networkID = reader.getValue("networkID", result.networkID);
                    result.targetID = reader.getValue("targetID", result.targetID);
                    result.tagID = reader.getValue("tagID", result.tagID);
                    result.targetType = reader.getValue("targetType", result.targetType);
                    result.prop = reader.getValue("prop", result.prop);

                    return result;
                }

                @Override
                public OrmManager.EntityMapper.TableInfo buildTableInfo()
                {
                    return new OrmManager.EntityMapper.TableInfo("tags.relations",
                                                                 new String[]
                                                                 {
                                                                     "networkID",
                                                                     "targetID",
                                                                     "tagID"
                                                                 });
                }
            };
        }

        /**
         * Folds networkID, targetID and tagID in that order with the factor 31.
         */
        @Override
        public int hashCode()
        {
            int hash = 0;
            hash = 31 * hash + (this.networkID != null ? this.networkID.hashCode() : 0);
            hash = 31 * hash + (this.targetID != null ? this.targetID.hashCode() : 0);
            hash = 31 * hash + (this.tagID != null ? this.tagID.hashCode() : 0);
            return hash;
        }

    }

    /**
     * One group's base info in "group.baseInfo", keyed by networkId and groupId.
     */
    public static class ContentTrans extends Model<ContentTrans>
    {
        public UniId networkID;
        public UniId groupId;
        public int shortId;
        public long custIcon;
        public String name;
        public int type;
        public int dType;
        public CommProperty prop;
        public long createUtc;
        public long lastUpdateUtc;

        /**
         * Blank group for the mapper's read: shortId, type and dType are all -1 and the name is a
         * single space.
         */
        ContentTrans(UniId networkId)
        {
            this.networkID = networkId;
            this.groupId = new UniId(0, 0);
            shortId = -1;
            custIcon = -1L;
            name = " ";
            type = dType = -1;
            prop = new CommProperty("");
            this.createUtc = this.lastUpdateUtc = System.currentTimeMillis();
        }

        void readProps(Map<String, Object> map)
        {
            prop.setJsonMap(map);
        }

        @Override
        public ContentTrans clone()
        {
            // groupId and prop are replaced by the result of their own clone(); networkID is not
            // cloned here.
            ContentTrans clone = super.clone();
            clone.groupId = this.groupId.clone();
            clone.prop = this.prop.clone();
            return clone;
        }

        @Override
        public boolean equals(Object obj)
        {
            boolean isEq;
            if (obj == null || !(obj instanceof ContentTrans))
            {
                isEq = false;
            } else
            {
                ContentTrans other = (ContentTrans) obj;
                // Compares groupId and shortId only, ignoring networkID, so the same group id and
                // short id under two networks compare equal.
                isEq = other.groupId.equals(this.groupId)
                       && other.shortId == this.shortId;
            }
            return isEq;
        }

        /**
         * Unlike the other records, the network column here is named "networkId", and the relation
         * and table info use that same spelling.
         */
        @Override
        public EntityMapper<ContentTrans> getKeyName()
        {
            return new OrmManager.EntityMapper<ContentTrans>()
            {

                @Override
                public void write(OrmManager.EntityMapper.ColumnBuilder builder, boolean withKey, boolean withValue)
                {
                    builder.put(networkID, "networkId");
                    if (withKey || withValue)
                    {
                        builder.put(groupId, "groupId");
                    }
                    if (withValue)
                    {
                        builder.put(shortId, "shortId");
                        builder.put(type, "type");
                        builder.put(dType, "dType");
                        builder.put(custIcon, "custIcon");
                        // The name goes through putTagged together with lastUpdateUtc instead of a
                        // plain put.
                        putTagged(builder, name, "name", lastUpdateUtc);
                        builder.put(lastUpdateUtc, "lastUpdateUtc");
                        builder.put(createUtc, "createUtc");
                        builder.put(prop, "prop");
                    }
                    if (shortId < 0 && name.equals(""))
                    {
                        // intentionally nothing to do
                    }
                }

                @Override
                public ContentTrans read(OrmManager.EntityMapper.CursorReader reader)
                {
                    // Clones networkID without a null check; every column falls back to the blank
                    // group's value when absent.
                    ContentTrans result = new ContentTrans(networkID.clone());
                    result.networkID = reader.getValue("networkId", result.networkID);
                    result.groupId = reader.getValue("groupId", result.groupId);
                    result.shortId = reader.getValue("shortId", result.shortId);
                    result.custIcon = reader.getValue("custIcon", result.custIcon);
                    result.type = reader.getValue("type", result.type);
                    result.dType = reader.getValue("dType", result.dType);
                    result.name = reader.getValue("name", result.name);
                    result.lastUpdateUtc = reader.getValue("lastUpdateUtc", result.lastUpdateUtc);
                    result.createUtc = reader.getValue("createUtc", result.createUtc);
                    result.prop = reader.getValue("prop", result.prop);
                    if (result.shortId < 0 && reader.getValue("shortID", -3) < 0)
                    {
                        (new Throwable("Why read a group has a shortID < 0: " + reader)).printStackTrace();
                    }
                    return result;
                }

                // Key columns match those write puts with withKey: network and group id.
                @Override
                public OrmManager.EntityMapper.TableInfo buildTableInfo()
                {
                    return new TableInfo("group.baseInfo",
                                         new String[]
                                         {
                                             "networkId",
                                             "groupId",
                                         });
                }
            };
        }

        @Override
        public int hashCode()
        {
            // Uses shortId alone; objects equal under equals share a shortId, so they share a
            // hash.
            return this.shortId;
        }

        public long hashKey()
        {
            // Group hash in the high 32 bits, shortId masked into the low 32: a shortId of -1
            // becomes 0xFFFFFFFF without touching the high half.
            return (long) groupId.hashCode() << 32 | shortId & 0xFFFFFFFFL;
        }

        // Falls back to dType when no explicit type is set.
        public int getEffectiveType()
        {
            // type 3 with dType 5 gives 3; type 0 or -1 with dType 5 gives 5; the blank defaults
            // give -1.
            return type > 0 ? type : dType;
        }
    }

    /**
     * Extra per-device data stored in its own table alongside the bound DeviceEntry: a 16-byte
     * password under the "psw" column.
     */
    public static class DeviceEventIndex extends ConfBase<DeviceEventIndex>
    {
        public byte[] password;

        /**
         * Besides a zeroed 16-byte password, this sets lanType and linkType on the shared entry to
         * 1, so building one, including during read, changes that DeviceEntry.
         */
        DeviceEventIndex(DeviceEntry device)
        {
            super(device);
            this.password = new byte[16];
            this.mainEntity.lanType = 1;
            this.mainEntity.linkType = 1;
        }

        @Override
        public DeviceEventIndex clone()
        {
            DeviceEventIndex newObj = super.clone();
            // The password array is copied so the clone and the original do not share one buffer.
            newObj.password = password == null ? null : password.clone();
            return newObj;
        }

        /**
         * A child mapper bound to this record's entry: reads rebuild the record on a given entry
         * and writes add only the password column.
         */
        @Override
        public ChildMapper<DeviceEventIndex, DeviceEntry> getKeyName()
        {
            return new ChildMapper<DeviceEventIndex, DeviceEntry>(mainEntity)
            {

                @Override
                public DeviceEventIndex read(DeviceEntry ref, CursorReader reader)
                {
                    // The new record starts with a zeroed password, which is kept when the row has
                    // no "psw" value.
                    DeviceEventIndex result = new DeviceEventIndex(ref);
                    reader.hasColumn("psw");
                    result.password = reader.getValue("psw", result.password);
                    return result;
                }

                // Only the password is written here; the DeviceEntry's own columns are not written
                // by this method.
                @Override
                public void writeExtra(ColumnBuilder builder)
                {
                    builder.put(password, "psw");
                }

                @Override
                public String getTableName()
                {
                    return "route.lan.ext.mesh";
                }
            };
        }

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
            int lanType = rec.getValue("lanType", Integer.valueOf(self.lanType)).intValue();

            OrmManager.ChildMapper<? extends ConfBase, DeviceEntry> mapper;
            // Same dispatch as LanConfigTable: type 1 reads a DeviceEventIndex extension, types 2
            // to 5 read a DeviceEventSet. Any other type returns early and leaves extendConfig
            // unchanged.
            switch (lanType) {
                case 1 -> mapper = new DeviceEventIndex(self).getKeyName();
                case 2, 3, 4, 5 ->  {
                    // Building the DeviceEventSet template also sets the entry's lanType to 2
                    // through its constructor.
                    mapper = new DeviceEventSet(self).getKeyName();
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

        @Override public OrmManager.EntityMapper<DeviceEntry> getKeyName() {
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

        @Override public OrmManager.ChildMapper<DeviceEventSet, DeviceEntry> getKeyName() {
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

        @Override public OrmManager.EntityMapper<DeviceEventList> getKeyName() {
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
                    where.put("lanType", type);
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
            List<ConfBase> primaryExts = new ArrayList<>(), secondaryExts = new ArrayList<>();
            for (DeviceEntry l : p) {
                ConfBase e = l.getExtendConfig();
                if (e == null) continue;

                switch (e.getConf().lanType) {
                    case 1 -> primaryExts.add(e);
                    case 2, 3, 4, 5 -> secondaryExts.add(e);
                    default -> {}
                }
            }
            if (primaryExts.size() > 0) primaryExtTable.addAll(primaryExts);
            if (secondaryExts.size() > 0) secondaryExtTable.addAll(secondaryExts);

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
            primaryExtTable.getValue();
            secondaryExtTable.getValue();
            lanCache.clear();
        }
        @Override public List<DeviceEntry> findAll() {
            // Attaches extensions to the full list, just as the per-type loader does.
            return attachExtends(super.findAll());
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

    /**
     * Base link payload and the fallback for unknown kinds; its only state is the type tag, which
     * defaults to "link.none" and decides which object parse hands back.
     */
    public static class ActionPayload implements ValueWrapper<String, ActionPayload> {
        public String type = "link.none";

        /**
         * Dispatches on the JSON "type" field: "link.none" yields a fresh ActionPayload,
         * "link.wifi" yields a WifiConfig filled from the same string, and any other tag returns
         * this object with type set to that tag, or to "link.invalid" when the field is absent.
         * Callers must use the returned object rather than the receiver, because the receiver is
         * never turned into a WifiConfig. Malformed JSON is logged and leaves this object
         * unchanged, since the JSONObject constructor throws before type is assigned.
         */
        @Override
        public ActionPayload setValue(String cfgJson) {
            try {
                JSONObject obj = new JSONObject(cfgJson);
                // The receiver's type is overwritten here even in the branches that return a
                // different object, so an instance used only as a parser also changes its tag.
                type = obj.optString("type", "link.invalid");

                switch (type) {
                    case "link.none":
                        return new ActionPayload();

                    case "link.wifi":
                        // The whole original string is parsed again by WifiConfig.parse to pick up
                        // ssid and psw; the new object keeps "link.wifi" from its constructor.
                        WifiConfig cfg = new WifiConfig();
                        cfg.setValue(cfgJson);
                        return cfg;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return this;
        }

        /**
         * Emits only the type tag, e.g. {"type": "link.none"}, which parse reads back to an
         * equivalent payload.
         */
        @Override
        public String getValue() {
            return "{ \"type\": \"" + type + "\"}";
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ActionPayload) {
                // Equality looks only at type and compares the two strings by content.
                String otherType = ((ActionPayload) obj).type;
                return this.type == null ? otherType == null : this.type.equals(otherType);
            } else {
                return false;
            }
        }
    }

    /**
     * Wi-Fi link payload carrying a network name and password; the constructor fixes the tag to
     * "link.wifi" so serialize and equals see the Wi-Fi kind.
     */
    public static class WifiConfig extends ActionPayload {
        public String ssid;
        public String psw;

        public WifiConfig() {
            this.type = "link.wifi";
        }

        /**
         * Fills ssid and psw from the JSON, passing the current values as defaults so a missing
         * key keeps what the object already had. The "type" field is not read, and bad JSON is
         * logged and leaves both fields untouched. Always returns this.
         */
        @Override
        public ActionPayload setValue(String cfgJson) {
            try {
                JSONObject obj = new JSONObject(cfgJson);
                ssid = obj.optString("ssid", ssid);
                psw = obj.optString("psw", psw);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Compares against raw credentials field by field: a non-null stored value must equal the
         * other exactly, while a null stored value matches a null or empty other. For example,
         * ssid null matches both "" and null, but ssid "" does not match null because
         * "".equals(null) is false. Both ssid and psw must match for a true result.
         */
        public boolean matches(String anotherSsid, String anotherPsw) {
            return (ssid != null && ssid.equals(anotherSsid)
                        || ssid == null && (anotherSsid == null || anotherSsid.length() == 0)) &&
                    (psw != null && psw.equals(anotherPsw)
                        || psw == null && (anotherPsw == null || anotherPsw.length() == 0));
        }

        /**
         * Writes all three fields; JSONObject.quote adds the surrounding quotes and escapes ssid
         * and psw, so the result is valid input for ActionPayload.parse, which routes it back here
         * through the "link.wifi" tag.
         */
        @Override
        public String getValue() {
            return "{\"type\": \"" + type + "\", \"ssid\":" + JSONObject.quote(ssid) + ",\"psw\":" + JSONObject.quote(psw) + "}";
        }

        /**
         * Requires the other object to be a WifiConfig with the same type instance, then applies
         * the matches rule to ssid and psw, with this object's values on the stored side.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof WifiConfig) {
                WifiConfig another = (WifiConfig) obj;
                return this.type == another.type && (
                        ssid != null && ssid.equals(another.ssid) ||
                                ssid == null && (another.ssid == null || another.ssid.length() == 0)
                ) &&
                        (psw != null && psw.equals(another.psw) ||
                                psw == null && (another.psw == null || another.psw.length() == 0)
                        );
            } else {
                return false;
            }
        }

        /**
         * Delegates to serialize, so printing a WifiConfig shows its JSON form, password included.
         */
        @Override
        public String toString() {
            return getValue();
        }
    }

    /**
     * Extension record stored for a host in the table "device.ext.phone", holding a description
     * and two build numbers that start as "Unknown device", 0 and 0.
     */
    public static class DeviceGroupConfig extends DeviceExtBase<DeviceGroupConfig> {
        public String deviceDesc;
        public long currBuild;
        public long latestBuild;

        /**
         * Builds a new mapper around mainEntity on each call; read creates a separate record
         * rather than filling this one, while writeExtra writes this record's fields.
         */
        @Override
        public ChildMapper<DeviceGroupConfig, DeviceBaseConfig> getKeyName() {
            return new ChildMapper<DeviceGroupConfig, DeviceBaseConfig>(mainEntity) {
                @Override
                public String getTableName() {
                    return "device.ext.phone";
                }

                @Override
                public DeviceGroupConfig read(DeviceBaseConfig host, EntityMapper.CursorReader reader) {
                    // Each column falls back to the new object's constructor default when missing,
                    // so an absent deviceDesc reads as "Unknown device" and absent build numbers
                    // as 0; the long fields are boxed so getValue receives them as typed defaults.
                    DeviceGroupConfig obj = new DeviceGroupConfig(host);
                    obj.deviceDesc = reader.getValue("deviceDesc", obj.deviceDesc);
                    obj.currBuild = reader.getValue("currBuild", Long.valueOf(obj.currBuild));
                    obj.latestBuild = reader.getValue("latestBuild", Long.valueOf(obj.latestBuild));
                    return obj;
                }

                // Every column goes through putTagged with mainEntity.lastUpdateUtc, so all three
                // values carry the same timestamp.
                @Override
                public void writeExtra(EntityMapper.ColumnBuilder row) {
                    NetworkConfig.putTagged(row, deviceDesc, "deviceDesc", mainEntity.lastUpdateUtc);
                    NetworkConfig.putTagged(row, Long.valueOf(currBuild), "currBuild", mainEntity.lastUpdateUtc);
                    NetworkConfig.putTagged(row, Long.valueOf(latestBuild), "latestBuild", mainEntity.lastUpdateUtc);
                }
            };
        }

        /**
         * These defaults are also the fallbacks read relies on for missing columns.
         */
        public DeviceGroupConfig(DeviceBaseConfig host) {
            super(host);
            deviceDesc = "Unknown device";
            currBuild = 0;
            latestBuild = 0;
        }
    }

    /**
     * Extension record in the table "device.ext.router" holding bridge ids, a link payload and a
     * link type; defaults are an empty list, a "link.none" payload and link type 1.
     */
    public static class DeviceGroupList extends DeviceExtBase<DeviceGroupList> {
        public List<UniId> bridgeIds;
        public ActionPayload linkConfig;
        public int linkType;

        @Override
        public ChildMapper<DeviceGroupList, DeviceBaseConfig> getKeyName() {
            return new ChildMapper<DeviceGroupList, DeviceBaseConfig>(mainEntity) {
                @Override
                public String getTableName() {
                    return "device.ext.router";
                }

                @Override
                public DeviceGroupList read(DeviceBaseConfig host, EntityMapper.CursorReader reader) {
                    DeviceGroupList obj = new DeviceGroupList(host);

                    // bridgeIds is stored as a bracketed comma list, the form List.toString
                    // produces in writeExtra, and the "[]" default yields an empty list. The
                    // stored value must be at least two characters long, because the brackets are
                    // cut off by position without being checked.
                    String strIds = reader.getValue("bridgeIds", "[]");
                    String[] all = strIds.substring(1, strIds.length() - 1).split(",");
                    for (String strId : all) {
                        strId = strId.trim();
                        // An empty token comes from "[]" or from adjacent commas and is skipped.
                        if (strId.length() == 0) continue;

                        // Surrounding quotes are stripped, so both [a,b] and ["a","b"] forms are
                        // accepted.
                        if (strId.startsWith("\"") && strId.endsWith("\""))
                            strId = strId.substring(1, strId.length() - 1);

                        // Only 36-character tokens are tried as ids; tokens of any other length
                        // are dropped without error.
                        if (strId.length() != 36) continue;

                        // A token that UniId rejects is skipped silently, so one bad id never
                        // stops the rest from being read.
                        try {
                            obj.bridgeIds.add(new UniId(strId));
                        } catch (Throwable err) {
                        }
                    }

                    // The fallback is the serialized payload of the record this mapper was created
                    // from. parse then replaces the fresh default with whatever kind the stored
                    // JSON names, so obj.linkConfig may become a WifiConfig.
                    String cfgStr = reader.getValue("linkConfig", linkConfig.getValue());
                    obj.linkConfig = obj.linkConfig.setValue(cfgStr);
                    obj.linkType = reader.getValue("linkType", Integer.valueOf(obj.linkType));
                    return obj;
                }

                // Writes bridgeIds through List.toString, each element rendered by its own
                // toString, which is the bracketed form read parses back.
                @Override
                public void writeExtra(EntityMapper.ColumnBuilder colMap) {
                    colMap.put((Object) bridgeIds.toString(), "bridgeIds");
                }
            };
        }

        DeviceGroupList(DeviceBaseConfig host) {
            super(host);
            bridgeIds = new ArrayList<>();
            linkConfig = new ActionPayload();
            linkType = 1;
        }
    }

    /**
     * Registry of integer device type codes. Each code is group << 11 | index, built and recorded
     * by register, so groupOf recovers the group from any code, and families that share a group
     * are told apart by index ranges.
     */
    public final static class DeviceTypes {
        /**
         * Maps every registered code to its sample name. It is filled only by register while the
         * nested type classes initialize, and nameOf and isRegistered read it. It is declared
         * before the other static fields because their initializers and the static block below
         * load those classes.
         */
        public static final Map<Integer, String> typeNames = new HashMap<>();

        public final static class LightTypes {
            /**
             * All light codes live in group 5; define returns the registered code, so each
             * constant equals typeKey(5, index).
             */
            private static int define(int type, String sample) {
                return DeviceTypes.register(5, type, sample);
            }

            //1级
            public static final int rgbcw = define(0x00, "Rgbcw");
            /**
             * Plain lights occupy indices 0x00 to 0x04 in the order RGBCW, RGBW, RGB, CW, W, and
             * the range checks below depend on that order; rgbcw is 5 << 11 = 10240 and w is
             * 10244.
             */
            public static final int rgbw = define(0x01, "Rgbw");
            public static final int rgb = define(0x02, "Rgb");
            public static final int cw = define(0x03, "Cw");
            public static final int w = define(0x04, "W");

            /**
             * Sensor lights repeat the same five-step order at 0x80 to 0x84, so toStandard can map
             * one to its plain counterpart by offset; sensorRgbcw is 10368 and sensorW is 10372.
             */
            public static final int sensorRgbcw = define(0x80, "SensorLightRGBCW");
            public static final int sensorW;

            static {
                // These middle variants are registered for naming and to fill the range between
                // sensorRgbcw and sensorW; they have no constants of their own.
                define(0x81, "SensorLightRGBW");
                define(0x82, "SensorLightRGB");
                define(0x83, "SensorLightCW");
                sensorW = define(0x84, "SensorLightW");
            }

            /**
             * True for the five plain light codes or for any sensor light code.
             */
            public static boolean isLight(int iot) {
                return (rgbcw <= iot && iot <= w) || isSensorLight(iot);
            }

            public static boolean isSensorLight(int iot) {
                return sensorRgbcw <= iot && iot <= sensorW;
            }

            /**
             * Maps a sensor light to the plain light at the same position and returns -1
             * otherwise. Example: index 0x82 is code 10370, and 10240 + (10370 - 10368) = 10242,
             * which is rgb. Since -1 is below every light code, the toStandard tests in isColor,
             * hasWhite and hasCw fail for non-sensor input.
             */
            public static int toStandard(int iot) {
                return isSensorLight(iot) ? rgbcw + (iot - sensorRgbcw) : -1;
            }

            /**
             * Color-capable means RGBCW, RGBW or RGB, either directly or, for sensor lights,
             * through toStandard.
             */
            public static boolean isColor(int iot) {
                return (rgbcw <= iot && iot <= rgb)
                        || (rgbcw <= toStandard(iot) && toStandard(iot) <= rgb);
            }

            /**
             * White-capable means RGBCW, RGBW, CW or W; RGB is the only light without white.
             * Sensor lights are checked through toStandard.
             */
            public static boolean hasWhite(int iot) {
                return (rgbcw <= iot && iot <= rgbw)
                        || (cw <= iot && iot <= w)
                        || (rgbcw <= toStandard(iot) && toStandard(iot) <= rgbw)
                        || (cw <= toStandard(iot) && toStandard(iot) <= w);
            }

            /**
             * Only RGBCW and CW, plain or sensor, have the CW channel.
             */
            public static boolean hasCw(int iot) {
                return rgbcw == iot || cw == iot
                        || rgbcw == toStandard(iot) || cw == toStandard(iot);
            }

            //二级灯类型推导
            public static int select(boolean color, boolean white, boolean withCw) {
                // Picks the plain light code from three capability flags. Color without white
                // gives rgb regardless of withCw, and no color gives cw or w. Example: (true,
                // true, false) gives rgbw.
                return color ? (white ? (withCw ? rgbcw : rgbw) : rgb) : (withCw ? cw : w);
            }

            //二级（不指定具体类型）灯类型合并
            public static int combine(int devType1, int devType2) {
                // Merges two lights into the plain type that covers both by OR-ing their
                // capabilities. Example: combine(rgb, w) sees color from rgb and white from w but
                // no CW, so it returns rgbw; combine(sensorW, cw) returns cw. The result is always
                // a plain code, never a sensor one.
                return select(isColor(devType1) || isColor(devType2),
                        hasWhite(devType1) || hasWhite(devType2),
                        hasCw(devType1) || hasCw(devType2));
            }
        }

        //////////////////////////////////////////////////////////////////////////////

        public final static class RemoteTypes {
            /**
             * Remote codes are also in group 5, in three families: handheld at 0x08 to 0x0f, panel
             * at 0x60 to 0x67, and the single light modulator at 0x90.
             */
            private static int define(int idx, String sample) {
                return DeviceTypes.register(5, idx, sample);
            }

            //1级
            public static final int handyFirst = define(0x08, "HandyRemote1");
            /**
             * The family bounds are blank finals assigned in the static block below, after the
             * middle indices have been registered.
             */
            public static final int handyLast;
            public static final int panelFirst;
            public static final int panelLast;

            public static final int lightModulator;

            static {
                define(0x09, "HandyRemote2");
                define(0x0a, "HandyRemote3");
                define(0x0b, "HandyRemote4");
                define(0x0c, "HandyRemote5");
                define(0x0d, "HandyRemote6");
                define(0x0e, "HandyRemote7");
                handyLast = define(0x0f, "HandyRemote8");
                panelFirst = define(0x60, "PanelRemote1");
                define(0x61, "PanelRemote2");
                define(0x62, "PanelRemote3");
                define(0x63, "PanelRemote4");
                define(0x64, "PanelRemote5");
                define(0x65, "PanelRemote6");
                define(0x66, "PanelRemote7");
                panelLast = define(0x67, "PanelRemote8");
                lightModulator = define(0x90, "LightModulator");
            }

            public static boolean isHandy(int iot) {
                return handyFirst <= iot && iot <= handyLast;
            }

            public static boolean isPanel(int iot) {
                return panelFirst <= iot && iot <= panelLast;
            }

            /**
             * True for any handheld remote, any panel remote, or the light modulator.
             */
            public static boolean isRemote(int iot) {
                return isHandy(iot) || isPanel(iot) || lightModulator == iot;
            }

            //二级遥控类型推导
            public static int indexOf(int iot) {
                // The light modulator counts as index 1, so combine treats it like the first
                // remote of whichever family the result falls into.
                if (lightModulator == iot) return 1;

                // Other remotes get their 1-based position inside their family, e.g. HandyRemote3
                // (handyFirst + 2) gives 3; anything that is not a remote returns -1.
                int firstOfCat = isHandy(iot) ? handyFirst : (isPanel(iot) ? panelFirst : -1);
                return isRemote(iot) ? iot - firstOfCat + 1 : -1;
            }

            //遥控类型合并
            public static int combine(int devType1, int devType2) {
                // The result stays handheld only when both inputs are handheld; any other mix is
                // placed in the panel family.
                int firstOfCat = isHandy(devType1) && isHandy(devType2) ? handyFirst : panelFirst;

                // Adds the larger 1-based index to the family base, and the -1 turns it back into
                // an offset. Example: combine(HandyRemote2, PanelRemote5) gives panelFirst +
                // max(2, 5) - 1 = PanelRemote5.
                return firstOfCat + Math.max(indexOf(devType1), indexOf(devType2)) - 1;//结尾数字同时需要+1与-1，直接抵消
            }
        }

        //////////////////////////////////////////////////////////////////////////////

        public final static class SwitchTypes {
            /**
             * Switches share group 5: wall switches with one to four slots at 0x10 to 0x13, relay
             * switches at 0x70 to 0x77, and sensor switches at 0x78 to 0x7f.
             */
            private static int define(int idx, String sample) {
                return DeviceTypes.register(5, idx, sample);
            }

            //1级
            public static final int oneSlot = define(0x10, "OneSlot");
            public static final int twoSlot = define(0x11, "TwoSlot");
            public static final int threeSlot = define(0x12, "ThreeSlot");
            public static final int fourSlot = define(0x13, "FourSlot");
            public static final int relayFirst = define(0x70, "RelaySwitch_1");
            public static final int relayLast;
            public static final int sensorFirst;
            public static final int sensorLast;

            static {
                define(0x71, "RelaySwitch_2");
                define(0x72, "RelaySwitch_3");
                define(0x73, "RelaySwitch_4");
                define(0x74, "RelaySwitch_5");
                define(0x75, "RelaySwitch_6");
                define(0x76, "RelaySwitch_7");
                relayLast = define(0x77, "RelaySwitch_8");
                sensorFirst = define(0x78, "SensorSwitch_1");
                define(0x79, "SensorSwitch_2");
                define(0x7a, "SensorSwitch_3");
                define(0x7b, "SensorSwitch_4");
                define(0x7c, "SensorSwitch_5");
                define(0x7d, "SensorSwitch_6");
                define(0x7e, "SensorSwitch_7");
                sensorLast = define(0x7f, "SensorSwitch_8");
            }

            public static boolean isSlot(int iot) {
                return oneSlot <= iot && iot <= fourSlot;
            }

            public static boolean isRelay(int iot) {
                return relayFirst <= iot && iot <= relayLast;
            }

            public static boolean isSensorSwitch(int iot) {
                return sensorFirst <= iot && iot <= sensorLast;
            }

            public static boolean isAnySwitch(int iot) {
                // Same result as isSlot, isRelay or isSensorSwitch combined, written out over the
                // three ranges.
                return (oneSlot <= iot && iot <= fourSlot)
                        || (relayFirst <= iot && iot <= relayLast)
                        || (sensorFirst <= iot && iot <= sensorLast);
            }

            /**
             * @deprecated Use {@link SwitchTypes#isAnySwitch(int)} instead.
             */
            @Deprecated
            public static boolean isSwitch(int iot) {
                return isAnySwitch(iot);
            }

            //二级开关类型推导
            public static int indexOf(int iot) {
                // Returns the 1-based position within the switch's own family: slot switches give
                // 1 to 4, relays and sensor switches 1 to 8, and non-switches -1.
                if (isSwitch(iot))
                    return iot - (isRelay(iot) ? relayFirst : (isSensorSwitch(iot) ? sensorFirst : oneSlot)) + 1;
                else
                    return -1;
            }

            //开关类型合并
            public static int combine(int devType1, int devType2) {
                // Uses the slot base only when both inputs are slot switches, the relay base only
                // when both are relays, and the sensor switch base otherwise, then adds the larger
                // index minus one. Example: combine(twoSlot, fourSlot) = oneSlot + max(2, 4) - 1 =
                // fourSlot.
                return ((isSlot(devType1) && isSlot(devType2)) ? oneSlot :
                        (isRelay(devType1) && isRelay(devType2) ? relayFirst : sensorFirst)) +
                                Math.max(indexOf(devType1), indexOf(devType2)) - 1;//结尾数字同时需要+1与-1，直接抵消
            }
        }

        //////////////////////////////////////////////////////////////////////////////

        public final static class ClimateTypes {
            /**
             * Climate codes use group 0 with indices spaced by eight, so condition is code 0.
             */
            private static int define(int idx, String sample) {
                return DeviceTypes.register(0, idx, sample);
            }

            //1级
            public static final int condition = define(0x00, "Condition");
            public static final int fan = define(0x08, "Fan");
            public static final int fanLight = define(0x0a, "FanLight");
            public static final int warmer;
            public static final int humidifier;
            public static final int exhaustFan;

            static {
                define(0x10, "ColdFan");
                define(0x18, "WarmFan");
                warmer = define(0x20, "Warmer");
                humidifier = define(0x28, "Humidifier");
                define(0x30, "Dehumidifier");
                // Exhaust fan and purifier are registered directly in group 1 instead of through
                // define, so exhaustFan is 1 << 11 = 2048.
                exhaustFan = DeviceTypes.register(1, 0x00, "ExhaustFan");
                DeviceTypes.register(1, 0x08, "Purifier");
            }
        }

        //////////////////////////////////////////////////////////////////////////////

        public final static class SensorTypes {
            /**
             * Sensor constants span several groups: door, pyroelectric and light are in group 5
             * through define, and the rest are registered directly in groups 0, 1 and 6.
             */
            private static int define(int type, String sample) {
                return DeviceTypes.register(5, type, sample);
            }

            public static final int door = define(0x18, "Door");
            public static final int pyroelectric = define(0x48, "PyroelectricInfrared");
            public static final int light = define(0x40, "Light");

            public static final int tempHumidity = DeviceTypes.register(0, 0x38, "TemperatureAndHumidity");
            public static final int formaldehyde = DeviceTypes.register(1, 0x10, "Formaldehyde");
            public static final int pm25 = DeviceTypes.register(1, 0x18, "PM2_5");
            public static final int pollution = DeviceTypes.register(1, 0x20, "Pollution");

            public static final int fire = DeviceTypes.register(6, 0x10, "Fire");
            public static final int coalGas = DeviceTypes.register(6, 0x20, "CoalGas");
            public static final int carbonMonoxide = DeviceTypes.register(6, 0x28, "DarbonMonoxide");
            public static final int naturalGas = DeviceTypes.register(6, 0x30, "NaturalGas");
            public static final int smog = DeviceTypes.register(6, 0x38, "Smog");
            public static final int flooding = DeviceTypes.register(6, 0x40, "Flooding");

            /**
             * Membership is an explicit list rather than a range, because sensor codes are
             * scattered across groups; a new sensor constant must be added here to count as a
             * sensor in isPlainDevice and categoryOf.
             */
            public static boolean isSensor(int iot) {
                return iot == door || iot == pyroelectric || iot == light
                        || iot == tempHumidity || iot == formaldehyde
                        || iot == pm25 || iot == pollution
                        || iot == fire || iot == coalGas
                        || iot == carbonMonoxide || iot == naturalGas
                        || iot == smog || iot == flooding;
            }
        }

        //////////////////////////////////////////////////////////////////////////////

        public final static class ApplianceTypes {
            /**
             * Appliances use group 2 at indices spaced by eight; only some have constants, and the
             * rest are registered just for their names.
             */
            private static int define(int idx, String sample) {
                return DeviceTypes.register(2, idx, sample);
            }

            //1级
            public static final int waterHeater = define(0x00, "WaterHeater");
            public static final int tv;
            public static final int sweeper;
            public static final int projector;

            static {
                define(0x08, "WashingMachine");
                define(0x10, "Fridge");
                tv = define(0x18, "TV");
                sweeper = define(0x20, "Sweeper");
                define(0x28, "AromatherapyMachine");
                define(0x30, "UltraviolateSterilizer");
                projector = define(0x38, "Projector");
            }
        }

        //////////////////////////////////////////////////////////////////////////////

        public final static class HealthTypes {
            /**
             * Health devices in group 3 have no constants; the static block only adds their names
             * to typeNames, and it runs because DeviceTypes instantiates this class during its own
             * initialization.
             */
            private static int define(int idx, String sample) {
                return DeviceTypes.register(3, idx, sample);
            }

            //1级
            static {
                define(0x00, "WeightScale");
                define(0x08, "FatDetector");
                define(0x10, "BloodPressure");
                define(0x18, "Glucometer");
                define(0x20, "Thermometer");
                define(0x28, "MassageArmchair");
                define(0x30, "MassageInstrument");
                define(0x38, "FootSoakingBasin");
            }
        }

        //////////////////////////////////////////////////////////////////////////////

        public final static class KitchenTypes {
            /**
             * Kitchen devices occupy group 4 at indices spaced by eight.
             */
            private static int define(int idx, String sample) {
                return DeviceTypes.register(4, idx, sample);
            }

            //1级
            public static final int drinkingFountain = define(0x00, "DrinkingFountain");
            public static final int thermos = define(0x08, "Thermos");
            public static final int electricCooker = define(0x10, "ElectricCooker");
            public static final int microwaveOven;
            public static final int coffeeMachine;

            static {
                define(0x18, "InductionCooker");
                microwaveOven = define(0x20, "MicrowaveOven");
                define(0x28, "PressureCooker");
                define(0x30, "ElectricOven");
                coffeeMachine = define(0x38, "CoffeeMachine");
                define(0x40, "WaterPurifier");
                define(0x48, "DisinfectionCabinet");
                define(0x50, "RangeHood");
            }
        }

        //////////////////////////////////////////////////////////////////////////////

        public final static class AccessTypes {
            /**
             * Access devices share group 5 with lights, remotes, switches and some sensors, so
             * their indices must stay clear of those ranges; register throws on any overlap.
             */
            private static int define(int idx, String sample) {
                return DeviceTypes.register(5, idx, sample);
            }

            //1级
            public static final int doorLock = define(0x20, "DoorLock");
            public static final int curtain = define(0x28, "Curtain");
            /**
             * Curtain controllers 1 to 4 sit at 0x2c to 0x2f, and only the first two have
             * constants.
             */
            public static final int curtainController1 = define(0x2c, "Curtain_Controller_1");
            public static final int curtainController2 = define(0x2d, "Curtain_Controller_2");
            public static final int bell;

            static {
                define(0x2e, "Curtain_Controller_3");
                define(0x2f, "Curtain_Controller_4");
                bell = define(0x30, "Bell");
                define(0x38, "VisualSpeakingSys");
                define(0x50, "PowerStrip");
            }
        }

        //////////////////////////////////////////////////////////////////////////////

        public final static class AgriTypes {
            /**
             * Agricultural devices in group 7 are registered for their names only.
             */
            private static int define(int idx, String sample) {
                return DeviceTypes.register(7, idx, sample);
            }

            //1级
            static {
                define(0x00, "SoilDetector");
                define(0x08, "AutoIrrigation");
                define(0x10, "WaterQualityDetector");
                define(0x18, "WaterVentilator");
                define(0x20, "PetFeeder");
                define(0x28, "PetAntiVirus");
                define(0x30, "RemoteInteractive");
            }
        }

        //////////////////////////////////////////////////////////////////////////////

        public final static class SecurityTypes {
            /**
             * Security devices share group 6 with the alarm sensors, whose indices 0x10 and 0x20
             * to 0x40 do not collide with the ones used here.
             */
            private static int define(int idx, String sample) {
                return DeviceTypes.register(6, idx, sample);
            }

            //1级
            public static final int ipCamera;
            public static final int ipCameraEz;

            static {
                define(0x00, "EntryGuard");
                define(0x08, "Alertor");
                ipCamera = define(0x18, "IpCamera");
                ipCameraEz = define(0x19, "IpCameraEz");
            }
        }

        //////////////////////////////////////////////////////////////////////////////

        public final static class DeviceTypeIds {
            /**
             * Group 8 holds gateways, wearables, panels, auth tools and infrared remotes.
             */
            private static int define(int idx, String sample) {
                return DeviceTypes.register(8, idx, sample);
            }

            /**
             * The two gateway codes are adjacent, 16384 and 16385, and isGateway checks them as a
             * range.
             */
            public static final int meshTcpGateway = define(0, "MeshTcpGateway");
            public static final int meshEthernetGateway = define(1, "MeshEthernetGateway");

            public static final int speaker = define(0x08, "Speaker");
            public static final int universalPanel;
            public static final int authToolAll;
            public static final int authToolRoom;
            public static final int scenePanelAll9;
            public static final int scenePanelRoom9;

            public static final int infraRemote;
            public static final int infraRmTv;
            public static final int infraRmIptv;
            public static final int infraRmTvBox;
            public static final int infraRmCond;
            public static final int infraRmPrj;
            public static final int infraRmCamera;
            public static final int infraRmHeater;
            public static final int infraRmFan;
            public static final int infraCustom;

            static {
                define(0x10, "Band");
                define(0x18, "Watch");
                define(0x20, "VoiceAss");
                define(0x28, "ModeSwitch");
                universalPanel = define(0x30, "UniversalPanel");
                define(0x31, "SmartAssistant");
                define(0x38, "ResetTools");
                authToolAll = define(0x40, "AuthToolAll");
                authToolRoom = define(0x41, "AuthToolRoom");
                scenePanelAll9 = define(0x44, "ScenePanelAll_9");
                scenePanelRoom9 = define(0x45, "ScenePanelRoom_9");
                // Infrared entries run from 0x50 to 0x59 as one contiguous block.
                infraRemote = define(0x50, "InfraRemote");
                infraRmTv = define(0x51, "InfraRmTV");
                infraRmIptv = define(0x52, "InfraRmIptv");
                infraRmTvBox = define(0x53, "InfraRmTvBox");
                infraRmCond = define(0x54, "InfraRmCond");
                infraRmPrj = define(0x55, "InfraRmPrj");
                infraRmCamera = define(0x56, "InfraRmCamera");
                infraRmHeater = define(0x57, "InfraRmHeater");
                infraRmFan = define(0x58, "InfraRmFan");
                infraCustom = define(0x59, "InfraCustom");
            }

            public static boolean isGateway(int iot) {
                return meshTcpGateway <= iot && iot <= meshEthernetGateway;
            }

            public static boolean isInfraRemote(int iot) {
                // The lower bound is exclusive and the upper bound is infraRmFan, so the result is
                // true for InfraRmTV through InfraRmFan, and false for infraRemote and
                // infraCustom.
                return infraRemote < iot && iot <= infraRmFan;
            }
        }

        //////////////////////////////////////////////////////////////////////////////

        public static final class SceneTypes {
            /**
             * Scene codes in group 9 are registered for their names only.
             */
            private static int define(int idx, String sample) {
                return DeviceTypes.register(9, idx, sample);
            }

            static {
                define(0, "Wheather");
                define(8, "Mode");
                define(0x10, "Mood");
                define(0x18, "Traffic");
                define(0x20, "OnOff");
            }
        }

        //////////////////////////////////////////////////////////////////////////////

        public final static class HostTypes {
            /**
             * Host codes use group 31, the highest value the five-bit mask in groupOf can return.
             */
            private static int define(int type, String sample) {
                return DeviceTypes.register(31, type, sample);
            }

            /** The app on a phone (SysConfig's own device record). */
            public static final int userAgent;

            static {
                define(0x00, "BinaryServer");
                userAgent = define(0x20, "UserAgent");
                define(0x21, "AgentPad");
            }
        }

        //////////////////////////////////////////////////////////////////////////////

        public final static class ControllerTypes {
            /**
             * Controller codes in group 12 use small indices and also 0x100 and above, which still
             * fit the 11-bit index field; typeKey(12, 0x150) is 24576 + 336 = 24912.
             */
            private static int define(int idx, String sample) {
                return DeviceTypes.register(12, idx, sample);
            }

            public static final int microwaveSwitch = define(0, "MicrowaveSwitch");
            public static final int microwaveController = define(1, "MicrowaveController");
            public static final int microwaver = define(2, "Microwaver");

            public static final int illuminationSenseSwitch = define(3, "IlluminationSenseSwitch");
            public static final int illuminationController = define(4, "IlluminationController");
            public static final int illuminationSensor = define(5, "IlluminationSensor");

            public static final int classroomSceneRemote = define(0x100, "ClassroomSceneRemote");
            public static final int meetingRoomSceneRemote;
            public static final int officeSceneRemote;

            public static final int ultrasonicRangefinder;

            static {
                define(0x101, "ClassroomScenePanel");
                meetingRoomSceneRemote = define(0x140, "MeetingRoomSceneRemote");
                define(0x141, "MeetingRoomScenePanel");
                officeSceneRemote = define(0x142, "OfficeSceneRemote");
                define(0x143, "OfficeScenePanel");
                ultrasonicRangefinder = define(0x150, "UltrasonicRangefinder");
            }
        }

        //////////////////////////////////////////////////////////////////////////////

        public final static class MicrowaveLightTypes {
            private static int define(int idx, String sample) {
                return DeviceTypes.register(15, idx, sample);
            }

            static {
                // Group 15 holds microwave light variants at 0 to 4 and a Microwaver at 8. The
                // same name is also used in group 12, which is allowed because register rejects
                // only duplicate codes, not duplicate names.
                define(0, "MicrowaveLightRGBCW");
                define(1, "MicrowaveLightRGBW");
                define(2, "MicrowaveLightRGB");
                define(3, "MicrowaveLightCW");
                define(4, "MicrowaveLightW");

                define(8, "Microwaver");
            }

            public static boolean isMicrowaveLight(int iot) {
                // Tests the group alone, so every group-15 code counts, including the Microwaver
                // at index 8.
                return DeviceTypes.groupOf(iot) == 15;
            }
        }
        //////////////////////////////////////////////////////////////////////////////

        public final static int lightType = LightTypes.rgbcw;
        /**
         * Representative codes that categoryOf returns, one per category: rgbcw for lights,
         * fourSlot for switches, handyLast for remotes, and so on.
         */
        public final static int switchType = SwitchTypes.fourSlot;
        public final static int remoteType = RemoteTypes.handyLast;
        public final static int curtainType = AccessTypes.curtain;
        public final static int doorLockType = AccessTypes.doorLock;
        public final static int applianceType = ApplianceTypes.sweeper;
        public final static int sensorType = SensorTypes.light;

        static {
            // Creating an instance of each nested class forces its static initializer to run, so
            // every define executes and typeNames is complete once DeviceTypes has loaded,
            // including classes such as HealthTypes that expose no constants. The instances are
            // discarded.
            new LightTypes();
            new RemoteTypes();
            new SwitchTypes();
            new ClimateTypes();
            new SensorTypes();
            new ApplianceTypes();
            new HealthTypes();
            new KitchenTypes();
            new AccessTypes();
            new AgriTypes();
            new SecurityTypes();

            new DeviceTypeIds();
            new SceneTypes();
            new HostTypes();

            new ControllerTypes();
            new MicrowaveLightTypes();
        }

        /**
         * True only for codes added through register.
         */
        public static boolean isRegistered(int type) {
            return typeNames.containsKey(type);
        }

        public static int groupOf(int type) {
            // Reverses the shift in typeKey and keeps five bits, e.g. 10240 >> 11 is 5 for any
            // light code.
            return (type >> 11) & 0x1f;
        }

        public static String nameOf(int type) {
            // Looks up the sample name and prefixes it with "type" for Translator, so rgbcw
            // becomes the key "typeRgbcw" and an unregistered code becomes "typeUnknown".
            String typeName = typeNames.get(type);
            return UiFeedbackHelper.translate("type" + (typeName == null ? "Unknown" : typeName));
        }

        public static boolean isPlainDevice(BaseDevice proc) {
            // A missing device counts as plain.
            if (proc != null) {
                int type = proc.getClassId();

                // A typed device is plain unless it is a remote, a sensor, an infrared remote
                // within the isInfraRemote range, a gateway, the universal panel, an auth tool, or
                // the bell.
                return !RemoteTypes.isRemote(type)
                        && !SensorTypes.isSensor(type)
                        && !DeviceTypeIds.isInfraRemote(type)
                        && !DeviceTypeIds.isGateway(type)
                        && DeviceTypeIds.universalPanel != type
                        && DeviceTypeIds.authToolRoom != type
                        && AccessTypes.bell != type
                        && DeviceTypeIds.authToolAll != type;
            }
            return true;
        }

        public static int categoryOf(int iotType) {
            // Checks run in order and the first match wins, mapping each family to its
            // representative code; lights are tested before switches, and switches before remotes.
            if (LightTypes.isLight(iotType)) {
                return lightType;
            } else if (SwitchTypes.isSwitch(iotType)) {
                return switchType;
            } else if (RemoteTypes.isRemote(iotType)) {
                return remoteType;
            } else if (iotType == AccessTypes.curtain) {
                return curtainType;
            } else if (iotType == AccessTypes.doorLock) {
                return doorLockType;
            } else if (iotType == ApplianceTypes.sweeper) {
                return applianceType;
            } else if (SensorTypes.isSensor(iotType)) {
                return sensorType;
            } else {
                // Unclassified types return 0, which is also the code of ClimateTypes.condition
                // (group 0, index 0).
                return 0;
            }
        }

        // group in the upper bits, type index in the lower 11 bits
        private static int typeKey(int group, int type) {
            // Shifts the group into bit 11 and above and masks the index to 11 bits, so indices 0
            // to 0x7ff stay distinct, while a larger index wraps into that range. Example:
            // typeKey(5, 0x02) = 10240 | 2 = 10242.
            return group << 11 | type & 0x7ff;
        }

        /**
         * Records the code and returns it. A code that is already present raises
         * IllegalArgumentException, which inside a static initializer surfaces as
         * ExceptionInInitializerError and stops the class from loading. The put runs before the
         * check, so the later name replaces the earlier one in the map.
         */
        private static int register(int group, int type, String sample) {
            int key = typeKey(group, type);
            String oldSample = typeNames.put(key, sample);

            if (oldSample != null)
                throw new IllegalArgumentException("Please check NetworkConfigDB.ST type conflicts in TYPE: " + key + ": " + oldSample + " != " + sample + "!");
            else
                return key;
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
        public ChildMapper<DeviceGroupIndex, DeviceBaseConfig> getKeyName() {
            // The mapper builds each record as a child of a DeviceBaseConfig, so these columns
            // live beside the base row's keys rather than carrying their own.
            return new ChildMapper<DeviceGroupIndex, DeviceBaseConfig>(mainEntity) {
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
                    putTagged(builder, DeviceGroupIndex.this.serialNumber, "SN", mainEntity.lastUpdateUtc);
                    putTagged(builder, DeviceGroupIndex.this.mainFwVer, "mainFwVer", mainEntity.lastUpdateUtc);
                    putTagged(builder, DeviceGroupIndex.this.latestFwVer, "latestFwVer", mainEntity.lastUpdateUtc);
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
        public EntityMapper<ActionRecord> getKeyName() {
            return new EntityMapper<ActionRecord>() {
                @Override
                public ActionRecord read(CursorReader reader) {
                    ActionRecord record = new ActionRecord();
                    // The wrapped config is read from the same row through the template config's
                    // mapper, so base columns and deleteUtc share one row.
                    record.config = ActionRecord.this.config.getKeyName().read(reader);
                    record.deleteTime = reader.getValue("deleteUtc", record.deleteTime);
                    return record;
                }

                @Override
                public void write(ColumnBuilder builder, boolean b, boolean withExtra) {
                    // The config columns are written first, with the same keyOnly and withExtra
                    // flags.
                    ActionRecord.this.config.getKeyName().write(builder, b, withExtra);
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

    /**Device base configs stored in a separate table*/
    public static class PreDeviceConfig extends DeviceBaseConfig {
        /**
         * Same fields and columns as DeviceBaseConfig; only the table differs.
         */
        public PreDeviceConfig(UniId networkId) {
            super(networkId);
        }

        @Override
        public EntityMapper<DeviceBaseConfig> getKeyName() {
            return new EntityMapper<DeviceBaseConfig>() {
                @Override
                public DeviceBaseConfig read(CursorReader reader) {
                    // Reading goes through the base mapper, so the result is a plain
                    // DeviceBaseConfig, not a PreDeviceConfig.
                    return PreDeviceConfig.super.getKeyName().read(reader);
                }

                @Override
                public void write(ColumnBuilder builder, boolean keyOnly, boolean withExtra) {
                    // Writes exactly the base columns, keeping both tables column-compatible.
                    PreDeviceConfig.super.getKeyName().write(builder, keyOnly, withExtra);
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

        public List<DeviceBaseConfig> query(ColumnBuilder builder) {
            // Rows from the base query carry no extension, so each one is routed through selectExt
            // before the list is returned.
            List<DeviceBaseConfig> confList = super.forEach(builder);
            for (DeviceBaseConfig conf : confList) {
                conf.setExt(this.selectExt(conf));
            }
            return confList;
        }

        @Override
        public void add2(UniId key, DeviceBaseConfig value) {
            // The base row goes in first; its extension follows only when one is attached, filed
            // under the same key.
            super.add2(key, value);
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
            index.add2(key, value);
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

        public void reset() {
            // Clears the base relation and all three role indexes together, so no extension
            // outlives its base.
            super.getValue();
            this.thirdRoleIndex.getValue();
            this.defaultRoleIndex.getValue();
            this.secondRoleIndex.getValue();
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
            return isCoreType(type) || DeviceTypes.LightTypes.isLight(type)
                    || DeviceTypes.SwitchTypes.isAnySwitch(type) || DeviceTypes.SensorTypes.pyroelectric == type
                    || DeviceTypes.AccessTypes.doorLock == type || DeviceTypes.SensorTypes.tempHumidity == type
                    || DeviceTypes.SensorTypes.coalGas == type || DeviceTypes.SensorTypes.pollution == type
                    || DeviceTypes.SensorTypes.light == type || DeviceTypes.SensorTypes.smog == type
                    || DeviceTypes.SensorTypes.door == type
                    || DeviceTypes.SensorTypes.flooding == type
                    || DeviceTypes.RemoteTypes.isRemote(type)
                    || DeviceTypes.AccessTypes.curtain == type
                    || DeviceTypes.ClimateTypes.warmer == type || DeviceTypes.ClimateTypes.condition == type
                    || DeviceTypes.ClimateTypes.fan == type
                    || DeviceTypes.DeviceTypeIds.isGateway(type)
                    || DeviceTypes.SensorTypes.isSensor(type) || DeviceTypes.SecurityTypes.ipCamera == type
                    || DeviceTypes.SecurityTypes.ipCameraEz == type;
        }

        public static boolean isGenericType(int type) {
            // True only for types outside the known set that are also not sensors, phones, generic
            // appliances or virtual gateways.
            return !isKnownType(type) && !DeviceTypes.SensorTypes.isSensor(type);
        }

        public static boolean isCoreType(int type) {
            // Core types are lights, switches, bridge, repeater and hub gateways, the listed panel
            // kinds and remotes; hasMultiFirmwareOnType checks against this set.
            return DeviceTypes.LightTypes.isLight(type)
                    || DeviceTypes.SwitchTypes.isAnySwitch(type)
                    || DeviceTypes.DeviceTypeIds.isGateway(type)
                    || DeviceTypes.DeviceTypeIds.universalPanel == type
                    || DeviceTypes.RemoteTypes.isPanel(type)
                    || DeviceTypes.RemoteTypes.isRemote(type);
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
                    mapper = new DeviceGroupConfig(this).getKeyName();
                    break;
                case 2:
                    mapper = new DeviceGroupList(this).getKeyName();
                    break;
                case 3:
                    mapper = new DeviceGroupIndex(this).getKeyName();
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
        public EntityMapper<DeviceBaseConfig> getKeyName() {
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
                    conf.linkConfig = conf.linkConfig.setValue(
                            reader.getValue("linkConfig",
                                    conf.linkConfig != null ? conf.linkConfig.getValue() : "{}"));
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
            // Reads pId as a UniId (a synced one is stored as text), null when absent.
            Object pId = this.prop.getOrDefault("pId", (Object) null);
            return pId instanceof String ? this.prop.getUniId("pId", null) : (UniId) pId;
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

    /**
     * One device's membership in a group, keyed by networkId, devId and groupIdx, with the shortId
     * and publish payload attached to that membership.
     */
    static public class ColorRecord extends OrmManager.Model<ColorRecord> {
        public UniId networkId;
        public UniId devId = new UniId(0L, 0L);
        public int groupIdx;
        public int shortId;
        public long lastUpdateUtc = System.currentTimeMillis();
        /**
         * Type code of publishBytes as set by the setters: -1 none, 0 on/off pair, 1 scene, 3
         * RGBCW; getSceneExec decodes only type 1.
         */
        int publishType = -1;
        private byte[] publishBytes = new byte[0];


        public ColorRecord(UniId networkId) {
            this.networkId = networkId;
        }


        public void setRgbcwPublish(BaseProt.ModeProt.RgbcwProt
                                            rgbcw) {
            this.publishType = 3;
            // The payload is serialised into a 256-byte scratch buffer and then trimmed to the
            // written length, so publishBytes never keeps the unused tail.
            byte[] buf = new byte[256];
            BufProcessor bin = new BufProcessor(buf, 0);
            rgbcw.writeFields(bin);
            // The first written byte is not stored
            this.publishBytes = Arrays.copyOfRange(buf, 1, bin.getWritePos());
        }

        /**
         * Stores exactly two bytes, state then option, with no scratch buffer.
         */
        public void setOnOffPublish(BaseProt.ModeProt.OnOffProt on) {
            this.publishType = 0;
            this.publishBytes = new byte[]{on.c, on.d};
        }

        /**
         * Picks an encoder by the message's runtime class; null clears the payload back to type -1
         * and an empty array, and any other class throws without changing the stored payload.
         */
        public void setPublish(BaseProt publishMsg) {
            if (publishMsg == null) {
                this.publishBytes = new byte[0];
                this.publishType = -1;
            } else if (publishMsg instanceof BaseProt.ModeProt.OnOffProt)
                this.setOnOffPublish((BaseProt.ModeProt.OnOffProt)publishMsg);
            else if (publishMsg instanceof BaseProt.ModeProt.RgbcwProt)
                this.setRgbcwPublish((BaseProt.ModeProt.RgbcwProt) publishMsg);
            else if (publishMsg instanceof ShortTag)
                this.setScenePublish((ShortTag)publishMsg);
            else
                throw new IllegalArgumentException("Only SimpleOnOff/RGBCW/SimpleScene.Exec are supported, publish: " + publishMsg);
        }

        public void setScenePublish(ShortTag scenePublish) {
            this.publishType = 1;
            byte[] buf = new byte[256];
            BufProcessor bin = new BufProcessor(buf, 0);
            scenePublish.writeFields(bin);
            // Unlike RGBCW, the scene encoding is kept from offset 0, so getSceneExec can read it
            // back directly; for example, 5 written bytes give a 5-byte publishBytes.
            publishBytes = Arrays.copyOfRange(buf, 0, bin.getWritePos());
        }

        /**
         * Identity uses networkId, devId and shortId only; two records that differ only in
         * groupIdx, timestamp or payload compare equal, and hashCode combines the same three
         * fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ColorRecord that = (ColorRecord) o;

            if (shortId != that.shortId) return false;
            if (networkId != null ? !networkId.equals(that.networkId) : that.networkId != null)
                return false;
            return devId != null ? devId.equals(that.devId) : that.devId == null;

        }

        @Override
        public EntityMapper<ColorRecord> getKeyName() {
            return new EntityMapper<ColorRecord>() {
                @Override
                public ColorRecord read(CursorReader cursor) {
                    // The new instance starts with a clone of this record's networkId, and each
                    // column falls back to the current value when the cursor has none; publishType
                    // and publishBytes fall back to this mapper owner's values rather than the new
                    // instance's.
                    ColorRecord result = new ColorRecord(networkId.clone());

                    result.networkId = cursor.getValue("networkId", result.networkId);
                    result.devId = cursor.getValue("devId", result.devId);
                    result.groupIdx = cursor.getValue("groupIdx", result.groupIdx);
                    result.shortId = cursor.getValue("shortId", result.shortId);
                    result.publishType = cursor.getValue("publishType", publishType);
                    result.publishBytes = cursor.getValue("publishBytes", publishBytes);
                    result.lastUpdateUtc = cursor.getValue("lastUpdateUtc", result.lastUpdateUtc);
                    return result;
                }

                @Override
                public void write(ColumnBuilder builder, boolean primaryOnly, boolean updateOnly) {
                    // networkId is always written; primaryOnly adds devId and groupIdx, matching
                    // the key columns in buildTableInfo; updateOnly adds those plus every data
                    // column; with neither flag only networkId is put.
                    builder.put(networkId, "networkId");
                    if (primaryOnly || updateOnly) {
                        builder.put(devId, "devId");
                        builder.put(groupIdx, "groupIdx");
                    }
                    if (updateOnly) {
                        builder.put(shortId, "shortId");
                        builder.put(lastUpdateUtc, "lastUpdateUtc");
                        builder.put(publishType, "publishType");
                        builder.put(publishBytes, "publishBytes");
                    }
                }

                @Override
                public TableInfo buildTableInfo() {
                    // Key columns are networkId, devId and groupIdx, so a device can hold one row
                    // per group index within a network.
                    return new TableInfo("device.group.map", new String[]{"networkId", "devId", "groupIdx"});
                }
            };
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier hash over the same fields equals compares, treating a null
            // UniId as 0.
            int result = networkId != null ? networkId.hashCode() : 0;
            result = 31 * result + (devId != null ? devId.hashCode() : 0);
            result = 31 * result + shortId;
            return result;
        }

        public byte[] getPublishBytes() {
            return publishBytes;
        }

        /**
         * Rebuilds a ShortTag from the stored bytes, or returns null for any other publish type.
         * The bytes are copied into a zeroed 24-byte buffer: a 3-byte payload leaves bytes 3 to 23
         * at zero, and a payload longer than 24 bytes is cut to its first 24.
         */
        public ShortTag getSceneExec() {
            if (publishType != 1) {
                return null;
            }
            ShortTag result = new ShortTag();
            byte[] buf = new byte[24];
            if (publishBytes.length > 0) {
                System.arraycopy(publishBytes, 0, buf, 0, Math.min(publishBytes.length, buf.length));
            }
            result.readFields(new BufProcessor(buf, 0));
            return result;
        }

        public int getPublishType() {
            return publishType;
        }

        @Override
        public String toString() {
            // The label text in this string does not match the class name; anything matching on
            // logged output sees that label.
            return "GroupItemConf{" +
                    "networkId=" + networkId +
                    ", devId=" + devId +
                    ", groupIdx=" + groupIdx +
                    ", shortId=" + shortId +
                    ", lastUpdateUtc=" + lastUpdateUtc +
                    ", publishType=" + publishType +
                    ", publishBytes=" + Arrays.toString(publishBytes) +
                    '}';
        }
    }

    /**
     * Queries ColorRecord rows through the devId and groupIdx pair, with shortId added as an extra
     * column filter by each helper.
     */
    public static class GroupItemStore extends OrmManager.ManyToManyRelation<UniId, Integer, ColorRecord> {

        public GroupItemStore(ColorRecord mainEntity) {
            super("devId", "groupIdx", mainEntity);
        }

        /**
         * Passes null as the group index, so only devId and shortId are supplied to the lookup.
         */
        public ColorRecord getGroupItem(UniId devId, int shortId) {
            return findFirstGroupItem(devId, null, shortId);
        }

        /**
         * Returns the first row of findByPair, or null when the call returns null or an empty
         * list; with several matches the choice is whatever order findByPair yields.
         */
        public ColorRecord findFirstGroupItem(UniId devId, Integer groupIdx, int shortId) {
            ColumnBuilder builder = new ColumnBuilder();
            builder.put("shortId", shortId);
            List<ColorRecord> result = findByPair(devId, groupIdx, builder);
            if (result != null && result.size() > 0) {
                return result.get(0);
            }
            return null;
        }

        /**
         * Maps each matching row to its devId column, defaulting to a new UniId(0L, 0L) when the
         * column reads empty.
         */
        public List<UniId> listDevIds(int shortId) {
            ColumnBuilder builder = new ColumnBuilder();
            builder.put("shortId", shortId);
            return findColumns(null, null, builder, "devId",
                    cursor -> cursor.getValue("devId", new UniId(0L, 0L)), true);
        }

        /**
         * Counts rows carrying this shortId, passing devId as the counted column.
         */
        public int countGroupItems(int shortId) {
            ColumnBuilder builder = new ColumnBuilder();
            builder.put("shortId", shortId);
            return count(builder, null, "devId");
        }

        /**
         * Passes null for both pair keys, leaving shortId as the only criterion given.
         */
        public List<ColorRecord> listGroupItems(int shortId) {
            ColumnBuilder builder = new ColumnBuilder();
            builder.put("shortId", shortId);
            return findByPair(null, null, builder);
        }
    }

    /**
     * Per-device record in the device.unitConf table, keyed by networkId and devId; supportedCount
     * starts at 10 until a stored value is read.
     */
    public static class DeviceRoster extends OrmManager.Model<DeviceRoster> {
        public UniId networkId;
        public UniId devId = new UniId(0L, 0L);
        public int supportedCount = 10;
        public long lastUpdateUtc = System.currentTimeMillis();

        DeviceRoster(UniId ownerId) {
            networkId = ownerId;
        }

        /**
         * Deep-copies both UniId fields so edits to the clone's ids do not change the original; a
         * null networkId makes this throw.
         */
        @Override
        public DeviceRoster clone() {
            DeviceRoster result = super.clone();
            result.networkId = this.networkId.clone();
            result.devId = this.devId.clone();
            return result;
        }

        @Override
        public EntityMapper<DeviceRoster> getKeyName() {
            return new EntityMapper<DeviceRoster>() {
                @Override
                public DeviceRoster read(CursorReader cursor) {
                    // Defaults for absent columns come from the new instance, which starts with a
                    // clone of this template's networkId.
                    DeviceRoster result = new DeviceRoster(networkId.clone());
                    result.networkId = cursor.getValue("networkId", result.networkId);
                    result.devId = cursor.getValue("devId", result.devId);
                    result.supportedCount = (cursor.getValue("supportedCount", result.supportedCount));
                    result.lastUpdateUtc = cursor.getValue("lastUpdateUtc", result.lastUpdateUtc);
                    return result;
                }

                @Override
                public void write(ColumnBuilder builder, boolean primaryOnly, boolean updateOnly) {
                    builder.put(networkId, "networkId");
                    if (primaryOnly || updateOnly) {
                        builder.put(devId, "devId");
                    }
                    if (updateOnly) {
                        builder.put(supportedCount, "supportedCount");
                        builder.put(lastUpdateUtc, "lastUpdateUtc");
                    }
                }

                @Override
                public TableInfo buildTableInfo() {
                    return new TableInfo("device.unitConf", new String[]{"networkId", "devId"});
                }
            };
        }
    }

    /**
     * Same layout as DeviceRoster, stored in device.groupConf with supportedGroups in place of
     * supportedCount.
     */
    public static class DeviceGroupConf extends OrmManager.Model<DeviceGroupConf> {
        public UniId networkId;
        public UniId devId = new UniId(0L, 0L);
        public int supportedGroups = 10;
        public long lastUpdateUtc = System.currentTimeMillis();

        DeviceGroupConf(UniId ownerId) {
            networkId = ownerId;
        }

        /**
         * Deep copy of both ids, as in DeviceRoster.clone.
         */
        @Override
        public DeviceGroupConf clone() {
            DeviceGroupConf result = super.clone();
            result.networkId = this.networkId.clone();
            result.devId = this.devId.clone();
            return result;
        }

        @Override
        public EntityMapper<DeviceGroupConf> getKeyName() {
            return new EntityMapper<DeviceGroupConf>() {
                @Override
                public DeviceGroupConf read(CursorReader cursor) {
                    DeviceGroupConf result = new DeviceGroupConf(networkId.clone());
                    result.networkId = cursor.getValue("networkId", result.networkId);
                    result.devId = cursor.getValue("devId", result.devId);
                    result.supportedGroups = (cursor.getValue("supportedGroups", result.supportedGroups));
                    result.lastUpdateUtc = cursor.getValue("lastUpdateUtc", result.lastUpdateUtc);
                    return result;
                }

                @Override
                public void write(ColumnBuilder builder, boolean primaryOnly, boolean updateOnly) {
                    builder.put(networkId, "networkId");
                    if (primaryOnly || updateOnly) {
                        builder.put(devId, "devId");
                    }
                    if (updateOnly) {
                        builder.put(supportedGroups, "supportedGroups");
                        builder.put(lastUpdateUtc, "lastUpdateUtc");
                    }
                }

                @Override
                public TableInfo buildTableInfo() {
                    return new TableInfo("device.groupConf", new String[]{"networkId", "devId"});
                }
            };
        }
    }

    /**
     * Holds one user's two lookups, permissions and network roles, each built around a template
     * model made from the given userId.
     */
    public static class DeviceRootConfig {
        // Both models are touched once when the class is loaded
        static {
            // Runs once per class load, before any constructor of this class, so both saves happen
            // before the first index is built.
            new UserRole(new UniId(0, 0)).save();
            new UserPermission(new UniId(0, 0)).save();
        }

        public UserPermissionIndex permissionIndex;
        public NetworkUserIndex userIndex;

        public UniId userId;

        public DeviceRootConfig(UniId userId) {
            this.userId = userId;
            permissionIndex = new UserPermissionIndex(new UserPermission(userId));
            userIndex = new NetworkUserIndex(new UserRole(userId));
        }

        /**
         * One grant in userAuth.permissions, keyed by networkId, userId and authId; targetType and
         * permission are plain data columns.
         */
        public static class UserPermission extends OrmManager.Model<UserPermission> {

            public UniId networkId;
            public UniId userId = new UniId(0L, 0L);
            public UniId authId = new UniId(0L, 0L);
            public String targetType = "";
            /**
             * Default permission text used when nothing has been read or set.
             */
            public String permission = "network.user.permission.none";

            public UserPermission(UniId networkId) {
                this.networkId = networkId;
            }

            @Override
            public EntityMapper<UserPermission> getKeyName() {
                return new EntityMapper<UserPermission>() {
                    @Override
                    public UserPermission read(CursorReader cursor) {
                        UserPermission result = new UserPermission(networkId.clone());
                        result.networkId = cursor.getValue("networkId", result.networkId);
                        result.userId = cursor.getValue("userId", result.userId);
                        result.authId = cursor.getValue("authId", result.authId);
                        result.targetType = cursor.getValue("targetType", result.targetType);
                        result.permission = cursor.getValue("permission", result.permission);
                        return result;
                    }

                    @Override
                    public void write(ColumnBuilder builder, boolean primaryOnly, boolean updateOnly) {
                        // Same flag scheme as the other models: primaryOnly adds the key ids,
                        // updateOnly adds the string columns too.
                        builder.put(networkId, "networkId");
                        if (primaryOnly || updateOnly) {
                            builder.put(userId, "userId");
                            builder.put(authId, "authId");
                        }
                        if (updateOnly) {
                            builder.put((Object) targetType, "targetType");
                            builder.put((Object) permission, "permission");
                        }
                    }

                    @Override
                    public TableInfo buildTableInfo() {
                        return new TableInfo("userAuth.permissions", new String[]{"networkId", "userId", "authId"});
                    }
                };
            }
        }

        /**
         * A user's role in a network, with free-form JSON kept in userInfo for share settings and
         * profile fields.
         */
        public static class UserRole extends OrmManager.Model<UserRole> {

            public UniId networkId = null;
            public UniId userId = new UniId(0L, 0L);
            public String role = "network.user.role.guest";
            /**
             * Negative values mean no quit time, so getShareEndUtc falls through to userInfo; the
             * default -2 keeps that path.
             */
            public long quitUtc = -2;
            public String userInfo = "{}";

            UserRole(UniId networkId) {
                this.networkId = networkId;
            }

            UserRole(UniId userId, UniId networkId, String role) {
                this.networkId = networkId;
                this.userId = userId;
                this.role = role;
            }

            @Override
            public EntityMapper<UserRole> getKeyName() {
                return new EntityMapper<UserRole>() {
                    @Override
                    public UserRole read(CursorReader cursor) {
                        UserRole result = new UserRole(networkId.clone());
                        result.networkId = cursor.getValue("networkId", result.networkId);
                        result.userId = cursor.getValue("userId", result.userId);
                        result.role = cursor.getValue("role", result.role);
                        result.quitUtc = cursor.getValue("quitUtc", result.quitUtc);
                        result.userInfo = cursor.getValue("userInfo", result.userInfo);
                        return result;
                    }

                    @Override
                    public void write(ColumnBuilder builder, boolean primaryOnly, boolean updateOnly) {
                        builder.put(networkId, "networkId");
                        if (primaryOnly || updateOnly) {
                            builder.put(userId, "userId");
                        }
                        if (updateOnly) {
                            builder.put((Object) role, "role");
                            builder.put(quitUtc, "quitUtc");
                            builder.put((Object) userInfo, "userInfo");
                        }
                    }

                    @Override
                    public TableInfo buildTableInfo() {
                        return new TableInfo("userAuth.users", new String[]{"networkId", "userId"});
                    }
                };
            }

            // A non-negative quitUtc takes precedence over the share config end time
            public long getShareEndUtc() {
                // Example: quitUtc 0 returns 0, which isShareValid and isShareUnset both treat as
                // no end time.
                if (quitUtc >= 0) return quitUtc;
                try {
                    JSONObject userJson = new JSONObject(userInfo);
                    // shareConfig is expected as a string holding JSON, so it is parsed a second
                    // time; a missing key gives 0.
                    String shareConf = userJson.optString("shareConfig", null);
                    if (shareConf == null) return 0L;
                    JSONObject shareConfigJson = new JSONObject(shareConf);
                    return shareConfigJson.optLong("endUtc", 0);
                } catch (JSONException e) {
                }
                // Malformed JSON at either level also ends here with 0.
                return 0L;
            }

            /**
             * True when no end time is set (0 or less) or the end time is still ahead; for
             * example, an endUtc one second in the past gives false.
             */
            public boolean isShareValid() {
                long endUtc = getShareEndUtc();
                return endUtc <= 0 || endUtc > System.currentTimeMillis();
            }

            public boolean isShareUnset() {
                return getShareEndUtc() <= 0;
            }

            public String getNickName() {
                try {
                    JSONObject userJson = new JSONObject(userInfo);
                    // getString throws when nickName is missing, so a missing name returns null
                    // just as malformed JSON does.
                    return userJson.getString("nickName");
                } catch (JSONException e) {
                }
                return null;
            }

            /**
             * Email wins over phone when both keys exist; a null userInfo returns null before any
             * parsing.
             */
            public String getEmailOrPhone() {
                if (userInfo == null) {
                    return null;
                }
                try {
                    JSONObject collectionFields = new JSONObject(userInfo);
                    if (collectionFields.has("email")) {
                        return collectionFields.getString("email");
                    } else if (collectionFields.has("phone")) {
                        return collectionFields.getString("phone");
                    }
                } catch (JSONException e) {
                }
                return null;
            }

            public String getAvatarUri() {
                try {
                    JSONObject userJson = new JSONObject(userInfo);
                    // Uses optString, so a missing avatarUri gives null without an exception.
                    return userJson.optString("avatarUri", null);
                } catch (JSONException e) {
                }
                return null;
            }
        }

        /**
         * Many-to-many lookup of permission rows through userId and authId.
         */
        public class UserPermissionIndex extends ManyToManyRelation<UniId, UniId, UserPermission> {

            public UserPermissionIndex(UserPermission mainEntity) {
                super("userId", "authId", mainEntity);
            }
        }

        /**
         * One network owning many users: rows grouped by networkId and distinguished by userId.
         */
        public static class NetworkUserIndex extends OneToManyRelation<UniId, UniId, UserRole> {

            public NetworkUserIndex(UserRole mainEntity) {
                super("networkId", "userId", mainEntity, mainEntity.networkId);
            }
        }
    }

  /** 客户端公共属性, 以Json串存储; 弹性扩展 */
  public static class CommProperty implements ValueWrapper, Cloneable {
    /**
     * Only source of the property values; every setter rewrites this string, and cache is only a
     * parsed copy of it.
     */
    private String json = "{}"; // 属性的Json值
    /**
     * Filled by parseJson, and by getOrDefault when cacheEnable is set; setJsonMap and removeKeys
     * set it back to null.
     */
    private JSONObject cache = null; // 属性集合缓存
    /**
     * When false, getOrDefault parses json again on every read instead of using cache.
     */
    private boolean cacheEnable = false; // 是否启用缓存

    public CommProperty(String json) {
      this(json, false);
    }

    public CommProperty(String json, boolean cacheEnable) {
      this.json = json;
      // A null or empty string becomes an empty object, so later parses do not fail on it.
      if (this.json == null || this.json.length() < 1) this.json = "{}";
      this.cacheEnable = cacheEnable;
    }

    /** {@link #mapToJson}辅助函数: 转换工具 */
    private static Object encodeValue(String key, Object value) {
      // Null is passed through here, and mapToJson later turns it into JSONObject.NULL.
      if (value == null) return null;
      // A byte array is stored as Base64 text; decodeBase64 turns it back into bytes.
      if (value instanceof byte[]) return new String(Base64.encode((byte[]) value, Base64.DEFAULT));
      // A Long is stored as a hex string, for example 255L becomes "ff" and -1L becomes "-1"; this
      // is why toLong reads any String with radix 16.
      if (value instanceof Long) return Long.toString((Long) value, 16);
      // These types are returned unchanged; mapToJson then encodes the entries of a Map or List
      // one level deep.
      if (value instanceof String
          || value instanceof Double
          || value instanceof Integer
          || value instanceof Short
          || value instanceof Byte
          || value instanceof Map
          || value instanceof List
          || value instanceof JSONObject
          || value instanceof JSONArray) return value;
      // A wrapper is replaced by the result of its getValue.
      if (value instanceof ValueWrapper) return ((ValueWrapper) value).getValue();
      // A config object becomes its toMap result, which mapToJson then encodes like any other map.
      if (value instanceof MapConvertible) return ((MapConvertible) value).toMap();
      return value;
    }

    /** 公共函数: Integer类型转换 */
    public static Integer toInt(Object value, Integer dVal) {
      // All values go through toLong, so a stored "1f" gives 31; intValue then keeps the low 32
      // bits.
      Long l = toLong(value, null);
      return l != null ? l.intValue() : dVal.intValue();
    }

    /** 公共函数: Long类型转换 */
    public static Long toLong(Object value, Long dVal) {
      if (value instanceof Integer) return ((Integer) value).longValue();
      if (value instanceof Long) return (Long) value;
      // A Double is cut toward zero, for example 2.9 gives 2.
      if (value instanceof Double) return ((Double) value).longValue();
      // Strings are read as hex to match encodeValue; a string that is not hex makes Long.valueOf
      // throw NumberFormatException.
      if (value instanceof String) return Long.valueOf((String) value, 16);
      // Any other type, including null, gives dVal.
      return dVal;
    }

    /** 公共函数: String类型转换 */
    public static String toStringValue(Object value, String dVal) {
      // Only a real String is returned; numbers and other types are not converted and give dVal.
      if (value instanceof String) return (String) value;
      return dVal;
    }

    /** 公共函数: Map<String, Object>合并到json串 */
    public static String mapToJson(Map<String, Object> map, String jsonVal) {
      // A string shorter than 2 characters cannot hold a JSON object, so "{}" is used instead.
      String json = jsonVal != null && jsonVal.length() >= 2 ? jsonVal : "{}";
      if (map != null) {
        // Created first so that, when jsonVal does not parse, the map is written into an empty
        // object and the old content is dropped.
        JSONObject jsonObj = new JSONObject();
        try {
          jsonObj = new JSONObject(json);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        try {
          // Keys from the map replace the same keys in the stored object; all other stored keys
          // stay.
          for (String key : map.keySet()) {
            Object value = encodeValue(key, map.get(key));
            // The nested map is changed in place, so the caller's map ends up holding encoded
            // values.
            if (value instanceof Map) {
              for (String mapKey : ((Map<String, Object>) value).keySet()) {
                ((Map<String, Object>) value).put(mapKey, encodeValue(mapKey, ((Map<String, Object>) value).get(mapKey)));
              }
              value = new JSONObject((Map<String, Object>) value);
            } else if (value instanceof List) {
              // List items are encoded in place in the same way, with the index used as the key
              // argument.
              for (int i = 0; i < ((List) value).size(); i++) {
                ((List<Object>) value).set(i, encodeValue("" + i, ((List<Object>) value).get(i)));
              }
              value = new JSONArray((List<Object>) value);
            }
            // Null is written as JSON null so the key stays present; org.json removes a key when
            // put is given null.
            if (value == null) value = JSONObject.NULL;
            jsonObj.put(key, value);
          }
          // Returns the merged string; if a put throws JSONException, the code falls through and
          // returns the input unchanged.
          return jsonObj.toString();
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      // Reached when map is null or a put failed; returns the input, or "{}" if the input was too
      // short.
      return json;
    }

    /** 公共函数: 去除指定的key的json值 */
    public static String removeKeysFrom(Set<String> keys, String jsonVal) {
      String json = jsonVal != null && jsonVal.length() >= 2 ? jsonVal : "{}";
      if (keys != null) {
        // If the input does not parse, the result is "{}".
        JSONObject obj = new JSONObject();
        try {
          obj = new JSONObject(json);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        for (String key : keys) {
          // Keys that are not present are ignored by remove.
          obj.remove(key);
        }
        return obj.toString();
      }
      return json;
    }

    /** 公共函数: 字节数组的Base64编码转换 */
    public static byte[] decodeBase64(Object value, byte[] dVal) {
      // Only String input is decoded; bad Base64 throws IllegalArgumentException, which is caught,
      // and dVal is returned.
      try {
        if (value instanceof String) {
          return Base64.decode((String) value, Base64.DEFAULT);
        }
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
      return dVal;
    }

    /** 设置属性: json串 */
    public CommProperty setJson(String json) {
      // instanceof is false for null, so setJson(null) keeps the current string.
      if (json instanceof String) this.json = json;
      return this;
    }

    /** 读取属性: json串 */
    @Override
    public String getValue() {
      return json;
    }

    /**
     * Always parses again and stores the result in cache, whatever cacheEnable is; invalid JSON
     * gives an empty object.
     */
    public JSONObject parseJson() {
      try {
        cache = new JSONObject(json);
      } catch (JSONException e) {
        e.printStackTrace();
        cache = new JSONObject(); // 无效json串置为空json串
      }
      return cache;
    }

    /** 读取属性集合 */
    public Map<String, Object> getJsonMap() {
      JSONObject jsonObj = parseJson();
      if (jsonObj != null) {
        return Util.jsonToMap(jsonObj);
      }
      // parseJson never gives null, so this is a fallback only; callers always get a map.
      return new HashMap<>();
    }

    /** 设置属性集合 */
    public void setJsonMap(Map<String, Object> map) {
      // Clears cache before json changes, so a cached read cannot return the old values.
      cache = null;
      json = mapToJson(map, json);
    }

    /** 删除属性集合中指定的key */
    public void removeKeys(Set<String> keys) {
      cache = null;
      json = removeKeysFrom(keys, json);
    }

    /** 设置属性值 */
    @Override
    public Object setValue(Object value) {
      // Expects a String; any other type makes the cast throw ClassCastException.
      return setJson((String) value);
    }

    /** 设置属性值 */
    public CommProperty setProperty(final String key, final Object value) {
      // The value is encoded once here and again inside mapToJson; for a byte array the first pass
      // gives a Base64 String, which the second pass keeps unchanged.
      setJsonMap(
          new HashMap<String, Object>() {
            {
              put(key, encodeValue(key, value));
            }
          });
      return this;
    }

    // 克隆函数, 拷贝属性参数
    @Override
    protected CommProperty clone() {
      // Copies only json and the cache flag; the clone builds its own cache when it is first read.
      return new CommProperty(this.json, this.cacheEnable);
    }

    /** 获取属性 */
    protected <TYPE> TYPE getOrDefault(String key, TYPE dft) {
      // A string of 2 characters or fewer, such as "{}", holds no keys, so dft is returned without
      // parsing.
      if (json != null && json.length() > 2) {
        // Builds the cache lazily on the first read when caching is on.
        if (cacheEnable && cache == null) {
          try {
            cache = new JSONObject(json);
          } catch (JSONException e) {
            e.printStackTrace();
            cache = new JSONObject(); // 无效json串置为空json串
          }
        }
        try {
          JSONObject jsonObj = cacheEnable ? cache : (new JSONObject(json));
          if (jsonObj.has(key)) {
            // A non-null default picks the conversion: Double, Long and Integer go through the
            // JSONObject getters, and any other type is an unchecked cast.
            if (dft != null) {
              return dft instanceof Double ? (TYPE) Double.valueOf(jsonObj.getDouble(key))
                  : dft instanceof Long ? (TYPE) Long.valueOf(jsonObj.getLong(key))
                  : dft instanceof Integer ? (TYPE) Integer.valueOf(jsonObj.getInt(key))
                  : (TYPE) jsonObj.get(key);
            } else {
              // With a null default the raw stored value is returned, such as an Integer, String,
              // JSONObject or JSONObject.NULL, and the caller converts it.
              Object obj = jsonObj.has(key) ? jsonObj.get(key) : null;
              if (obj != null) return (TYPE) obj;
            }
          }
        } catch (Exception e) {
          // Any failure to convert or parse falls through and returns dft.
          e.printStackTrace();
        }
      }
      return dft;
    }

    /** 获取属性: int值 */
    public int getInt(String key, int dft) {
      // Passes the raw value to toInt, so a value stored as hex by encodeValue is read back
      // correctly, for example "1f" gives 31.
      return toInt(getOrDefault(key, (Object) null), Integer.valueOf(dft));
    }

    /** 获取属性: UniId值 */
    public UniId getUniId(String key, UniId dft) {
      try {
        // The stored value must be a non-empty String; otherwise, or if the UniId constructor
        // throws, dft is returned.
        String value = (String) getOrDefault(key, (Object) null);
        if (value != null && value.length() > 0) {
          return new UniId(value);
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
      return dft;
    }

    /** 获取属性: Map对象 */
    public final Map<String, Object> getMap(String key, Map<String, Object> dft) {
      // A nested object can come back as a JSONObject or as a JSON string; both are turned into a
      // new map.
      Object obj = getOrDefault(key, null);
      if (obj != null) {
        try {
          if (obj instanceof String) {
            return Util.parseJsonMap((String) obj, "UTF-8");
          } else if (obj instanceof JSONObject) {
            Map<String, Object> result = new HashMap<>();
            Util.fillMap(result, (JSONObject) obj);
            return result;
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      return dft;
    }

    /** 获取属性: Map<String, TYPE>对象 */
    public final <TYPE> Map<String, TYPE> getTypedMap(String key, Map<String, TYPE> dft) {
      Object obj = getOrDefault(key, null);
      if (obj != null) {
        try {
          Map<String, TYPE> map = new HashMap<>();
          // Values are put into the map as their stored JSON types with an unchecked cast to TYPE.
          if (obj instanceof String) obj = new JSONObject((String) obj);
          if (obj instanceof JSONObject) {
            JSONObject jsonObj = (JSONObject) obj;
            Iterator<String> iterator = jsonObj.keys();
            while (iterator.hasNext()) {
              String k = iterator.next();
              map.put(k, (TYPE) jsonObj.get(k));
            }
          }
          // If the stored value is neither a String nor a JSONObject, this returns an empty map,
          // not dft.
          return map;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return dft;
    }

    /** 设置属性: Map对象 */
    public final CommProperty setMap(String key, Map<String, Object> value) {
      return setProperty(key, value);
    }

    /** 获取属性: byte[]值(Base64解码) */
    public byte[] getBase64(String key, byte[] defValue) {
      Object obj = getOrDefault(key, null);
      return decodeBase64(obj, defValue);
    }

    // ////////////////////////////////////////////////////////////
    // 属性函数

    /** 获取属性: 功率 */
    public final double getPower(double dft) {
      // The Double default makes getOrDefault use getDouble, so a stored integer is widened.
      return getOrDefault("power", Double.valueOf(dft)).doubleValue();
    }

    /** 设置属性: 功率 */
    public final CommProperty setPower(double power) {
      setProperty("power", power);
      return this;
    }

    /** 获取属性: AC空调参数信息; 参数不参与取值, 缺省时返回内置默认值 */
    public final byte[] getAcArgs(byte[] dft) {
      return getBase64("acArgs", new byte[] {0x19, 0x02, 0x02, 0x00, 0x01, (byte) 0xFF, (byte) 0x02});
    }

    /** 设置属性: AC空调参数信息 */
    public final CommProperty setAcArgs(byte[] args) {
      setProperty("acArgs", args);
      return this;
    }

    /** 设置属性: TLV信息 */
    public final CommProperty setTlvs(TlvMap tlvs) {
      // Stored as Base64 of the TLV bytes; tlvs must not be null.
      setProperty("tlv", tlvs.toBytes());
      return this;
    }

    /** 设置属性: 通道配置 */
    public final CommProperty setChannels(Map<String, Integer> channels) {
      setProperty("channels", channels);
      return this;
    }

    /** 获取属性: 通道配置 */
    public final Map<String, Integer> getChannels() {
      return getTypedMap("channels", new HashMap<String, Integer>());
    }

    /** 获取属性: 红外遥控器键值对应表 */
    public final Map<String, IrKeyEntry> getIrKeyMap() {
      Map<String, JSONObject> map = getTypedMap("irKeyMap", new HashMap<String, JSONObject>());
      Map<String, IrKeyEntry> result = new HashMap<>();
      // Each entry's fields are copied into a plain map and passed to IrKeyEntry.fromMap, which
      // applies the hex and number conversions.
      for (String key : map.keySet()) {
        JSONObject item = map.get(key);
        Map<String, Object> aux = new HashMap<>();
        Iterator<String> iterator = item.keys();
        while (iterator.hasNext()) {
          String k = iterator.next();
          aux.put(k, item.opt(k));
        }
        IrKeyEntry entry = new IrKeyEntry();
        entry.fromMap(aux);
        result.put(key, entry);
      }
      return result;
    }

    /** 设置属性: 红外遥控器键值对应表 */
    public final CommProperty setIrKeyMap(Map<String, IrKeyEntry> keyMap) {
      // Null is rejected here, while the other map setters store JSON null instead.
      if (keyMap == null) throw new IllegalArgumentException("keyMap == null");
      return setProperty("irKeyMap", keyMap);
    }

    /** 设置属性: 遥控器配置 */
    public final CommProperty setRmConfig(RemoteConfig rmConfig) {
      // A null config stores JSON null; getOrDefault then returns JSONObject.NULL, which is
      // neither a String nor a JSONObject, so getMap gives null and loadRmConfig returns its dft.
      return setMap("rmConf", rmConfig != null ? rmConfig.toMap() : null);
    }

    /** 获取属性: 遥控器配置 */
    public final RemoteConfig loadRmConfig(RemoteConfig dft) {
      Map<String, Object> map = getMap("rmConf", null);
      if (map != null) {
        RemoteConfig result = new RemoteConfig();
        result.fromMap(map);
        dft = result;
      }
      return dft;
    }

    /** 设置属性: 红外遥控器Payload生成配置 */
    public final CommProperty setRmPayloadConfig(RemoteConfig rmConfig) {
      return setMap("rmPayloadConf", rmConfig != null ? rmConfig.toMap() : null);
    }

    /** 获取属性: 红外遥控器Payload生成配置 */
    public final RemoteConfig loadRmPayloadConfig(RemoteConfig dft) {
      Map<String, Object> map = getMap("rmPayloadConf", null);
      if (map != null) {
        RemoteConfig result = new RemoteConfig();
        result.fromMap(map);
        dft = result;
      }
      return dft;
    }

    /** 获取属性: 场景槽配置 */
    public final SlotConfig loadSlotConfig(int index, SlotConfig dft) {
      // Each slot is stored under "slot" plus the index, for example index 3 reads the key
      // "slot3".
      Map<String, Object> map = getMap("slot" + index, null);
      if (map != null) {
        SlotConfig result = new SlotConfig();
        result.fromMap(map);
        dft = result;
      }
      return dft;
    }

    /** 设置属性: 红外遥控器键值对应表支持配置 */
    public final void setIrKeySupport(int support) {
      // The int is boxed to an Integer and stored as a JSON number.
      setProperty("irKeySupport", support);
    }

    /** 获取属性: 红外遥控器键值对应表支持配置, 默认-1 */
    public final int getIrKeySupport() {
      // The Integer default makes getOrDefault use getInt.
      return getOrDefault("irKeySupport", -1);
    }

    /** 设置属性: 触发传感器配置 */
    public final CommProperty setTrigSensorConfig(TrigSensorConfig trigSensor) {
      return setMap("trigSensorConf", trigSensor != null ? trigSensor.toMap() : null);
    }

    /** 获取属性: 触发传感器配置 */
    public final TrigSensorConfig loadTrigSensorConfig(TrigSensorConfig dft) {
      Map<String, Object> map = getMap("trigSensorConf", null);
      if (map != null) {
        TrigSensorConfig result = new TrigSensorConfig();
        result.fromMap(map);
        dft = result;
      }
      return dft;
    }

    @Override
    public String toString() {
      return json;
    }

    /**
     * 红外遥控器按键配置
     */
    public static class IrKeyEntry extends MapConvertible<IrKeyEntry> {
      public long learnTime = 0; // 学习时间
      public int position = -1; // 显示位置
      public String name = ""; // 按键名字
      public String key = ""; // 按键映射值

      public IrKeyEntry fromMap(Map<String, Object> map) {
        // toMap stores learnTime under the key "learnUtc"; toLong accepts the number read back,
        // whether Integer or Long, or a hex string.
        this.learnTime = toLong(map.get("learnUtc"), 0L);
        this.position = toInt(map.get("position"), -1);
        this.name = toStringValue(map.get("name"), "");
        this.key = toStringValue(map.get("key"), "");
        return this;
      }

      @Override
      public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("learnUtc", this.learnTime);
        map.put("position", this.position);
        map.put("name", this.name);
        map.put("key", this.key);
        return map;
      }
    }

    /**
     * 遥控器配置
     */
    public static class RemoteConfig extends MapConvertible<RemoteConfig> {
      public int type = -1; // 遥控器类型
      public String brand = null; // 遥控器品牌
      public String model = null; // 设备型号
      public String manu = "HXD";
      public int index = -1;

      public byte[] code = null; // 遥控器Code
      public int ver = -1; // 版本

      public RemoteConfig fromMap(Map<String, Object> map) {
        // type keeps its current value when the key is missing, while the other fields are reset;
        // manu becomes null when missing, replacing its starting value.
        this.type = toInt(map.get("type"), this.type);
        this.brand = toStringValue(map.get("brand"), null);
        this.model = toStringValue(map.get("model"), null);
        this.manu = toStringValue(map.get("manu"), null);
        this.index = toInt(map.get("index"), -1);
        // code is expected to be a Base64 string, as written by mapToJson from the byte array in
        // toMap.
        this.code = decodeBase64(map.get("code"), null);
        this.ver = toInt(map.get("ver"), -1);
        return this;
      }

      @Override
      public Map<String, Object> toMap() {
        return new HashMap<String, Object>() {
          {
            // A negative type is left out, so reading it back keeps type at its starting value of
            // -1.
            if (type >= 0) put("type", type);
            put("brand", brand);
            put("model", model);
            put("manu", manu);
            put("index", index);
            put("code", code);
            put("ver", ver);
          }
        };
      }

      @Override
      public String toString() {
        return "RemoteConfig{" +
            "type=" + type +
            ", brand='" + brand + '\'' +
            ", model='" + model + '\'' +
            ", manu='" + manu + '\'' +
            ", index=" + index +
            ", code=" + Arrays.toString(code) +
            ", ver=" + ver +
            '}';
      }
    }

    /**
     * 场景槽配置
     */
    public static class SlotConfig extends MapConvertible<SlotConfig> {
      public String slotName = null;
      public long icon = -1;
      public int slotType = -1;

      public SlotConfig fromMap(Map<String, Object> map) {
        this.slotName = toStringValue(map.get("name"), null);
        // icon accepts a number or a hex string.
        this.icon = toLong(map.get("icon"), -1L);
        this.slotType = toInt(map.get("type"), -1);
        return this;
      }

      @Override
      public Map<String, Object> toMap() {
        return new HashMap<String, Object>() {
          {
            put("name", slotName);
            put("icon", icon);
            put("type", slotType);
          }
        };
      }

      @Override
      public String toString() {
        return "SlotConfig{" +
            "name='" + slotName + '\'' +
            ", icon=" + icon +
            ", type=" + slotType +
            '}';
      }
    }

    /**
     * 触发传感器配置
     */
    public static class TrigSensorConfig extends MapConvertible<TrigSensorConfig> {
      public byte type = 0; // 类型
      public byte oCmd = 0; // 开控制指令
      public byte oPara = 0; // 开控制参数
      public byte cCmd = 0; // 关控制指令
      public byte cPara = 0; // 关控制参数
      public byte delay = 0; // 延迟

      public TrigSensorConfig fromMap(Map<String, Object> map) {
        // Each value is cut to a byte by byteValue, for example 300 gives 44.
        this.type = toInt(map.get("type"), 0).byteValue();
        this.oCmd = toInt(map.get("oCmd"), 0).byteValue();
        this.oPara = toInt(map.get("oPara"), 0).byteValue();
        this.cCmd = toInt(map.get("cCmd"), 0).byteValue();
        this.cPara = toInt(map.get("cPara"), 0).byteValue();
        this.delay = toInt(map.get("delay"), 0).byteValue();
        return this;
      }

      @Override
      public Map<String, Object> toMap() {
        return new HashMap<String, Object>() {
          {
            // The byte fields are boxed as Byte, which encodeValue passes through unchanged.
            put("type", type);
            put("oCmd", oCmd);
            put("oPara", oPara);
            put("cCmd", cCmd);
            put("cPara", cPara);
            put("delay", delay);
          }
        };
      }
    }

    /**
     * 可转换为Map的配置
     */
    public static abstract class MapConvertible<TYPE> {
      /**
       * encodeValue replaces any subclass with the map returned here, which is how config objects
       * become nested JSON objects.
       */
      public abstract Map<String, Object> toMap();
    }
  }
}
