/*
 * Maps a network's persisted data onto OrmManager: triggers (CreateItem with its TriggerInfo
 * condition), tag history rows (TagItem) and TLV protocol payloads (ProtocolMessage) become table
 * rows or column values, and the relation classes tie devices and triggers to a network. Each
 * Model supplies an EntityMapper. Its read rebuilds an instance from a cursor and uses field
 * defaults for missing columns. Its write emits the key columns when either flag is set, and the
 * other columns only with writeValue. JSON-backed values are stored as strings and rebuilt with
 * org.json opt* readers, so absent keys turn into library defaults rather than errors.
 */
package com.ws.up.frame.network;

import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.TlvMap;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.UniId;
import com.ws.utils.OrmManager;
import java.util.HashMap;
import java.util.TimeZone;
import lombok.SneakyThrows;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>描述: 网络配置/网络描述(持久化) </p>
 */
public class NetworkConfig {

    /**
     * <p>说明: 默认配置项</p>
     */
    public static class ConfigItem extends ConfigBase {

        /**
         * <p>构造: 默认配置项</p>
         * @param networkId 无符号全局ID
         */
        ConfigItem(UniId networkId) {
            // The network ID is handed to ConfigBase unchanged; this subclass adds no state of its
            // own.
            super(networkId);
        }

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
            mainEntity.ownerInitialized = true;
        }

        /**
         * <p>说明: 通过设备查找</p>
         * @param deviceId 无符号全局ID
         * @param networkId 无符号全局ID
         * @return 设备
         */
        public DeviceRecord findByOwner(UniId deviceId, UniId networkId) {
            // Removes the device–network link through unlink and takes the record that comes back.
            // When unlink yields null, null is returned and no sync reset happens.
            DeviceRecord device = super.unlink(deviceId, networkId);
            // A record detached from its network has its sync state reset before it reaches the
            // caller.
            if (device != null) device.resetSync();
            return device;
        }

    }

    /**
     * <p>描述: 设备配置基类 </p>
     */
    public static abstract class ConfBase<SUBCLASS extends OrmManager.Model> extends OrmManager.BoundEntity<DeviceEntry, SUBCLASS> {

        /**
         * <p>构造: 设备配置基类</p>
         * @param initBound 绑定的外部实体
         */
        ConfBase(DeviceEntry initBound) {
            // The bound DeviceEntry becomes mainEntity, which getConf later returns as is.
            super(initBound);
        }

        /**
         * <p>获取: 设备项</p>
         * @return DeviceEntry
         */
        public DeviceEntry getConf() {
            return mainEntity;
        };

    }

    /**
     * <p>描述: 协议消息 </p>
     */
    public static class ProtocolMessage implements OrmManager.ValueWrapper {

        /**
         * Starts as an empty TLV map, so readLong and getValue work before any parse. parse
         * replaces the whole map instead of merging into it.
         */
        public TlvMap protocol = new TlvMap();

        /**
         * <p>读取: 长整型数据</p>
         * @param type 数据类型
         * @param defValue 默认值
         * @return long 类型
         */
        public long readLong(int type, long defValue) {
            // Falls back to defValue when the map has no long for this type.
            return protocol.getLong(type, defValue);
        }

        /**
         * <p>获取: 项</p>
         * @param type 数据类型
         * @return BaseProt.TlvHeader
         */
        public BaseProt.TlvHeader getEntry(int type) {
            // Reads the raw header stored under this type key straight from the map's tlvs table.
            return protocol.tlvs.get(type);
        }

        /**
         * <p>说明: 状态解析</p>
         * @param values 协议字节
         * @return ProtocolMessage 自身
         */
        public ProtocolMessage parse(byte[] values) {
            // Builds a fresh map from the bytes, so entries from an earlier parse are dropped.
            protocol = TlvMap.fromBytes(values);
            return this;
        }

        @Override
        public Object setValue(Object values) {
            // The stored value must be a byte array; any other type fails the cast with
            // ClassCastException.
            return parse((byte[]) values);
        }

        @Override
        public byte[] getValue() {
            // Serializes the current map, which is the form the ORM persists.
            return protocol.toBytes();
        }

        @Override
        public String toString() {
            // Gives an empty string when the map reference has been set to null.
            return protocol != null ? protocol.toString() : "";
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
     * <p>描述: 网络-触发器关联</p>
     */
    public static class NetworkCreateCache extends OrmManager.OneToManyRelation<UniId, Long, CreateItem> {

        /**
         * <p>构造: 网络-触发器关联</p>
         * @param owner 触发器
         */
        public NetworkCreateCache(CreateItem owner) {
            super("networkId", "createUtc", owner, owner.networkId);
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

    /**
     * <p>描述: 网络关联表 </p>
     */
    public static class NetworkCreateRunCache extends OrmManager.OneToManyRelation<UniId, Long, CreateRunItem> {

        /**
         * <p>构造: 网络关联表</p>
         * @param owner 关联项
         */
        public NetworkCreateRunCache(CreateRunItem owner) {
            // Same key layout as NetworkCreateCache: items are grouped under the owner's networkId
            // and addressed by createUtc.
            super("networkId", "createUtc", owner, owner.networkId);
        }

    }

}
