/*
 * Defines the persistable records for per-network configuration: scene configs with their items,
 * tags, tag-to-target relations, groups, and a password extension bound to a device entry. Each
 * Model subclass supplies an EntityMapper whose write puts columns in one of three modes (network
 * only, plus key columns, plus value columns), whose read rebuilds an instance from a row starting
 * from constructor defaults, and whose TableInfo names the table and its key columns. The relation
 * classes pair a parent's networkID with a child key column so that the ids under one network can
 * be listed. ProtocolMessage wraps a TlvMap so it can be stored as a byte value.
 */
package com.ws.up.frame.network;

import static com.ws.utils.CopyUtil.copyOf;

import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.TlvMap;
import com.ws.up.frame.UniId;
import com.ws.utils.OrmManager;
import com.ws.utils.OrmManager.BoundEntity;
import com.ws.utils.OrmManager.ChildMapper;
import com.ws.utils.OrmManager.EntityMapper;
import com.ws.utils.OrmManager.EntityMapper.ColumnBuilder;
import com.ws.utils.OrmManager.EntityMapper.CursorReader;
import com.ws.utils.OrmManager.EntityMapper.TableInfo;
import com.ws.utils.OrmManager.ManyToManyRelation;
import com.ws.utils.OrmManager.Model;
import com.ws.utils.OrmManager.OneToManyRelation;
import com.ws.utils.OrmManager.RowMapper;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the record types only as static nested classes; no instance state lives here.
 */
public class NetworkConfig
{
    /**
     * A ConfigBase bound to a device id, built only through its package-private constructor.
     */
    public static class ConfigItem extends ConfigBase
    {
        ConfigItem(UniId deviceId)
        {
            super(deviceId);
        }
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
        }

    }

    /**
     * Stores a TLV map as a single byte value: getValue serializes the map and setValue rebuilds
     * it from bytes.
     */
    public static class ProtocolMessage implements OrmManager.ValueWrapper
    {
        /**
         * Starts as an empty TlvMap and is swapped for a new map on every parse.
         */
        public TlvMap protocol;

        public ProtocolMessage()
        {
            protocol = new TlvMap();
        }

        public long readLong(int tag, long def)
        {
            return protocol.getLong(tag, def);
        }

        public BaseProt.TlvHeader getEntry(int tag)
        {
            return protocol.tlvs.get(tag);
        }

        /**
         * Replaces the whole map with the one decoded from src rather than merging, so tags read
         * earlier are gone after this call.
         */
        public ProtocolMessage parse(byte[] src)
        {
            protocol = TlvMap.fromBytes(src);
            return this;
        }

        @Override
        public Object setValue(Object obj)
        {
            // The stored value must be a byte array; any other type fails the cast with
            // ClassCastException.
            parse((byte[]) obj);
            return this;
        }

        /**
         * Serializes the current map, so the bytes reflect any tags changed after the last parse.
         */
        @Override
        public byte[] getValue()
        {
            return protocol.toBytes();
        }

        @Override
        public String toString()
        {
            // Yields an empty string rather than failing when no map is held.
            return protocol != null ? protocol.toString() : "";
        }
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
                    result.act = ActionConfig.parse(reader.getValue("act", "{}"));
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
     * Links one network to its scene ids through the "networkID" and "sceneID" columns, scoped by
     * the given config's networkID.
     */
    public static class NetworkSceneCache extends OneToManyRelation<UniId, UniId, NetworkStatusConfig>
    {
        public NetworkSceneCache(NetworkStatusConfig net)
        {
            super("networkID", "sceneID", net, net.networkID);
        }

        /**
         * Maps each found row to the UniId in the column getKeyName() names, with a zero UniId
         * when that column is absent.
         */
        public List<UniId> getIds()
        {
            return super.findKeys(new RowMapper<UniId>()
            {
                @Override
                public UniId read(CursorReader in)
                {
                    return in.getValue(getKeyName(), new UniId(0, 0));
                }
            }, null);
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
                        builder.put(name, "name");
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
     * Links one network to its tag ids through the "networkID" and "tagID" columns of the given
     * tag's network.
     */
    public static class NetworkIdIndex extends OneToManyRelation<UniId, UniId, NetworkAddressConfig>
    {
        public NetworkIdIndex(NetworkAddressConfig ref)
        {
            super("networkID", "tagID", ref, ref.networkID);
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
                public UniId read(CursorReader in)
                {
                    return in.getValue(getKeyName(), new UniId(0, 0));
                }
            }, null);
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
                        builder.put(name, "name");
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
     * Links one network to its group ids; the column names "networkId" and "groupId" match the
     * spelling the group mapper writes.
     */
    public static class GroupList extends OneToManyRelation<UniId, UniId, ContentTrans>
    {

        public GroupList(ContentTrans ref)
        {
            super("networkId", "groupId", ref, ref.networkID);
        }

        /**
         * Returns one UniId per group row, zero when the key column is absent.
         */
        public List<UniId> getIds()
        {
            return super.findKeys(new RowMapper<UniId>()
            {
                @Override
                public UniId read(CursorReader in)
                {
                    return in.getValue(getKeyName(), new UniId(0, 0));
                }

            }, null);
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
            newObj.password = copyOf(password);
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
}
