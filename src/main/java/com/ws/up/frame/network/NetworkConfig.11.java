/*
 * Persistence models and query helpers for a device network's configuration, built on OrmManager.
 * Each model supplies an EntityMapper that reads a fresh instance from a cursor, writes its
 * columns under the primaryOnly and updateOnly flags, and names its table and key columns. The
 * relation classes wrap one model as a template and look up rows by a pair of key columns plus
 * extra column filters. Group item records also carry a small publish payload, encoded from a
 * protocol message and tagged with a type code that later decides how the bytes are decoded.
 */
package com.ws.up.frame.network;

import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.base.protocol.ShortTag;
import com.ws.up.base.protocol.TlvMap;
import com.ws.up.frame.UniId;
import com.ws.utils.OrmManager;
import com.ws.utils.OrmManager.EntityMapper;
import com.ws.utils.OrmManager.EntityMapper.ColumnBuilder;
import com.ws.utils.OrmManager.EntityMapper.CursorReader;
import com.ws.utils.OrmManager.EntityMapper.TableInfo;
import com.ws.utils.OrmManager.ManyToManyRelation;
import com.ws.utils.OrmManager.OneToManyRelation;
import com.ws.utils.OrmManager.ValueWrapper;
import java.util.Arrays;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkConfig {

    /**
     * Many-to-many relation keyed on ownerId and networkId over DeviceRecord rows; its constructor
     * also sets ownerInitialized on the template entity it is given.
     */
    static public class NetworkLoader extends OrmManager.ManyToManyRelation<UniId, UniId, DeviceRecord> {
        /**
         * @param mainEntity reference to main bean instance
         */
        public NetworkLoader(DeviceRecord mainEntity) {
            super("ownerId", "networkId", mainEntity);
            this.mainEntity.ownerInitialized = true;
        }

        /**
         * Returns the cached record for the owner and related pair, calling resetSync on it first;
         * a cache miss returns null with no further action.
         */
        public DeviceRecord findByOwner(UniId owner, UniId related) {
            DeviceRecord result = super.getCached(owner, related);
            if (result != null)
                result.resetSync();
            return result;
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
        private int publishType = -1;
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
        public void setOnOffPublish(BaseProt.ModeProt.PairTag on) {
            this.publishType = 0;
            this.publishBytes = new byte[]{on.state, on.option};
        }

        /**
         * Picks an encoder by the message's runtime class; null clears the payload back to type -1
         * and an empty array, and any other class throws without changing the stored payload.
         */
        public void setPublish(BaseProt publishMsg) {
            if (publishMsg == null) {
                this.publishBytes = new byte[0];
                this.publishType = -1;
            } else if (publishMsg instanceof BaseProt.ModeProt.PairTag)
                this.setOnOffPublish((BaseProt.ModeProt.PairTag)publishMsg);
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
        public EntityMapper<ColorRecord> getMapper() {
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
            return queryMapped(null, null, builder, "devId",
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
     * Same columns as {@link ColorRecord}, kept in the "pre." table.
     */
    public static class BrightnessRecord extends ColorRecord {
        /**
         * Only the mapper is overridden; fields, setters, equals and hashCode come unchanged from
         * ColorRecord.
         */
        public BrightnessRecord(UniId networkId) {
            super(networkId);
        }

        @Override
        public EntityMapper<ColorRecord> getMapper() {
            return new EntityMapper<ColorRecord>() {
                @Override
                public ColorRecord read(CursorReader cursor) {
                    // Reading delegates to the parent mapper, so rows read from this table come
                    // back as ColorRecord instances, not BrightnessRecord.
                    return BrightnessRecord.super.getMapper().read(cursor);
                }

                @Override
                public void write(ColumnBuilder builder, boolean primaryOnly, boolean updateOnly) {
                    BrightnessRecord.super.getMapper().write(builder, primaryOnly, updateOnly);
                }

                @Override
                public TableInfo buildTableInfo() {
                    // Same key columns as the parent table; only the table name differs.
                    return new TableInfo("pre.device.group.map",
                            new String[] {"networkId", "devId", "groupIdx"});
                }
            };
        }
    }

    /**
     * Column value wrapper holding a {@link TlvMap}, stored as its raw bytes.
     */
    public static class ProtocolMessage implements ValueWrapper {
        /**
         * Starts as an empty TlvMap, so getValue can serialise before any parse call.
         */
        public TlvMap protocol = new TlvMap();

        public long readLong(int type, long defaultValue) {
            return protocol.getLong(type, defaultValue);
        }

        /**
         * Returns the header stored under this type in the map's tlvs, as that map's get returns
         * it.
         */
        public BaseProt.TlvHeader getEntry(int type) {
            return protocol.tlvs.get(type);
        }

        /**
         * Replaces the whole map with the parsed one; nothing from the previous map is kept.
         */
        public ProtocolMessage parse(byte[] raw) {
            protocol = TlvMap.fromBytes(raw);
            return this;
        }

        /**
         * The ORM hands in the raw column value; anything but a byte array fails the cast with
         * ClassCastException.
         */
        @Override
        public Object setValue(Object value) {
            return this.parse((byte[]) value);
        }

        @Override
        public byte[] getValue() {
            return protocol.toBytes();
        }

        @Override
        public String toString() {
            if (protocol != null)
                return protocol.toString();
            return "";
        }
    }

    /**
     * Entity bound to a DeviceBaseConfig; getBaseConfig just exposes the bound main entity under
     * its concrete type.
     */
    public abstract static class DeviceExtBase<SUBCLASS extends OrmManager.Model> extends OrmManager.BoundEntity<DeviceBaseConfig, SUBCLASS> {

        DeviceExtBase(DeviceBaseConfig baseConfig) {
            super(baseConfig);
        }


        public DeviceBaseConfig getBaseConfig() {
            return mainEntity;
        }
    }

    /**
     * Same pattern as DeviceExtBase, bound to a DeviceEntry instead.
     */
    public abstract static class ConfBase<SUBCLASS extends OrmManager.Model> extends OrmManager.BoundEntity<DeviceEntry, SUBCLASS> {

        ConfBase(DeviceEntry conf) {
            super(conf);
        }

        public DeviceEntry getConf() {
            return mainEntity;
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
        public EntityMapper<DeviceRoster> getMapper() {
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
     * One network owning many devices: rows are grouped by networkId and told apart by devId, with
     * the template's networkId as the owning key.
     */
    public static class DeviceUnitConfRef extends OneToManyRelation<UniId, UniId, DeviceRoster> {

        public DeviceUnitConfRef(DeviceRoster mainEntity) {
            super("networkId", "devId", mainEntity, mainEntity.networkId);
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
        public EntityMapper<DeviceGroupConf> getMapper() {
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
     * One-to-many view over DeviceGroupConf rows, owned by the template's networkId.
     */
    public static class DeviceGroupConfRef extends OneToManyRelation<UniId, UniId, DeviceGroupConf> {

        public DeviceGroupConfRef(DeviceGroupConf mainEntity) {
            super("networkId", "devId", mainEntity, mainEntity.networkId);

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
            public EntityMapper<UserPermission> getMapper() {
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
            public EntityMapper<UserRole> getMapper() {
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

}
