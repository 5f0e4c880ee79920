/*
 * Defines the network-configuration data objects that are stored through EntityMapper and
 * serialized to JSON or TLV bytes. CreateRunItem is a scheduled task: setWeekly converts a local
 * weekday set and time of day into UTC, and getLocalTime, getWeeklyDays, getHour and getMinute
 * convert them back using the same zone offset from SysConfig. MethodItem is one network sync
 * record, and its tableName and orderByUserId choose which id column leads each row it writes. The
 * relation classes (DeviceGroupConfRef, NetworkLoader, NetworkMethodCache) link these models by
 * UniId or method-signature keys. ProtocolMessage wraps a TlvMap so it can be stored as raw bytes.
 */
package com.ws.up.frame.network;
import com.ws.up.base.protocol.Tlv;
import com.ws.up.base.protocol.TlvMap;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.UniId;
import com.ws.utils.BoundEntity;
import com.ws.utils.EntityMapper;
import com.ws.utils.EntityMapper.ColumnBuilder;
import com.ws.utils.EntityMapper.CursorReader;
import com.ws.utils.EntityMapper.TableInfo;
import com.ws.utils.ManyToManyRelation;
import com.ws.utils.Model;
import com.ws.utils.OneToManyRelation;
import com.ws.utils.ValueWrapper;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 组网配置
 */
public class NetworkConfig {

    /**
     * The constructor is package-private, so only code in this package can create one; it passes
     * the id straight to ConfigBase.
     */
    public static class ConfigItem extends ConfigBase {

        ConfigItem(UniId id) {
            super(id);
        }
    }

    /**
     * Base for entities bound to a DeviceEntry; getConf casts the inherited mainEntity back to the
     * DeviceEntry given to the constructor.
     */
    public abstract static class ConfBase<SUBCLASS extends Model> extends BoundEntity<DeviceEntry,SUBCLASS> {

        ConfBase(DeviceEntry config) {
            super(config);
        }

        public DeviceEntry getConf() {
            return (DeviceEntry) mainEntity;
        }
    }

    /**
     * Holds a TLV map as its value: setValue and getValue convert between the map and its byte
     * encoding, so a stored message round-trips through TlvMap.fromBytes and toBytes.
     */
    public static class ProtocolMessage implements ValueWrapper {

        public TlvMap protocol = new TlvMap();

        public long readLong(int type, long defaultVal) {
            return protocol.getLong(type, defaultVal);
        }

        /**
         * Reads the raw header map directly, so a type that is not present gives whatever the map
         * returns for a missing key instead of a default.
         */
        public Tlv.TlvHeader getEntry(int type) {
            return protocol.tlvs.get(type);
        }

        /**
         * Replaces the whole map rather than merging, so entries parsed earlier are dropped.
         */
        public ProtocolMessage parse(byte[] bytes) {
            protocol = TlvMap.fromBytes(bytes);
            return this;
        }

        /**
         * The value must be a byte array; any other type fails at the cast before parsing starts.
         */
        @Override
        public Object setValue(Object value) {
            parse(((byte[])value));
            return this;
        }

        @Override
        public byte[] getValue() {
            return protocol.toBytes();
        }

        @Override
        public String toString() {
            return null != protocol ? protocol.toString() : "";
        }
    }

    /** 加入的设备ID */
    public static class DeviceGroupConfRef extends OneToManyRelation<UniId,UniId,DeviceGroupConf> {

        /**
         * Links the group's networkId to member devId values, seeded with the network id of the
         * conf passed in.
         */
        public DeviceGroupConfRef(DeviceGroupConf deviceGroupConf) {
            super("networkId", "devId", deviceGroupConf, deviceGroupConf.networkId);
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
            final boolean bool = weekly[0];
            for (int i = 0; i < weekly.length - 1; ++i) {
                weekly[i] = weekly[i+1];
            }
            weekly[weekly.length - 1] = bool;
        }

        /**
         * Shifts each day one index later and wraps the last day to index 0; the inverse of
         * rotateLeft.
         */
        private void rotateRight(boolean[] weekly) {
            final boolean bool = weekly[weekly.length-1];
            for (int i = weekly.length - 1; i > 0; --i) {
                weekly[i] = weekly[i-1];
            }
            weekly[0] = bool;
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
        public EntityMapper<CreateRunItem> getMapper() {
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

    public static class NetworkLoader extends ManyToManyRelation<UniId,UniId,DeviceRecord> {

        /**
         * Sets ownerInitialized on the inherited template record, so the records this relation
         * handles start with that flag set.
         */
        public NetworkLoader(DeviceRecord fromParentField) {
            super("ownerId", "networkId", fromParentField);
            ((DeviceRecord) template).ownerInitialized = true;
        }

        /**
         * Calls resetSync on the record that unlink returns for the owner and network pair; a null
         * result is returned unchanged.
         */
        public DeviceRecord findByOwner(UniId ownerId, UniId networkId) {
            final DeviceRecord ret = super.unlink(ownerId, networkId);
            if (null != ret)
                ret.resetSync();
            return ret;
        }
    }

    public static class NetworkMethodCache extends ManyToManyRelation<UniId,String,MethodItem> {

        /**
         * Keys methods by networkId and the "methodSig" column, which write fills from
         * methodSignature().
         */
        public NetworkMethodCache(MethodItem fromParentField) {
            super("networkId", "methodSig", fromParentField);
        }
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
        public EntityMapper<MethodItem> getMapper() {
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

}
