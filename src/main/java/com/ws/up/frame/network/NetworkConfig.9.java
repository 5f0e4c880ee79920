/*
 * Gathers the network-layer data types: link payloads that round-trip through small JSON strings,
 * device extension records whose ChildMapper reads and writes extra columns for a DeviceBaseConfig
 * host, relation indexes keyed by network id, a TLV-backed protocol message, and a registry of
 * integer device type codes. Every type code is built by DeviceTypes.register from a group number
 * and an index. The nested type classes call register during their own class initialization, so
 * DeviceTypes.typeNames is filled as a side effect of loading them. Most classification helpers
 * (isLight, combine, categoryOf) then work by comparing codes against the first and last
 * registered members of a family, which relies on each family's indices being contiguous.
 */
package com.ws.up.frame.network;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.TlvMap;
import com.ws.up.frame.UniId;
import com.ws.up.frame.device.TypedDevice;
import com.ws.up.frame.device.core.DeviceNode;
import com.ws.up.frame.virtual.VirtualNode;
import com.ws.up.ui.config.Translator;
import com.ws.utils.BoundEntity;
import com.ws.utils.ChildMapper;
import com.ws.utils.orm.CursorFunction;
import com.ws.utils.EntityMapper;
import com.ws.utils.Model;
import com.ws.utils.OneToManyRelation;
import com.ws.utils.ValueWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as a namespace of static nested types, none of which needs an enclosing NetworkConfig
 * instance.
 */
public class NetworkConfig {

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
        public ActionPayload parse(String cfgJson) {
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
                        cfg.parse(cfgJson);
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
        public String serialize() {
            return "{ \"type\": \"" + type + "\"}";
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ActionPayload) {
                // Equality looks only at type and compares the two strings with ==, so it holds
                // when both sides carry the same String instance, as with the literal tags
                // assigned in this file.
                return ((ActionPayload) obj).type == this.type;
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
        public ActionPayload parse(String cfgJson) {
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
        public String serialize() {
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
            return serialize();
        }
    }

    /**
     * Only passes its UniId up to ConfigBase; the constructor is package-private, so instances are
     * created by code in this package.
     */
    public static class ConfigItem extends ConfigBase {
        ConfigItem(UniId id) {
            super(id);
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public abstract static class DeviceExtBase<SUBCLASS extends Model> extends BoundEntity<DeviceBaseConfig, SUBCLASS> {

        /**
         * Package-private; subclasses pass the DeviceBaseConfig they extend straight to
         * BoundEntity.
         */
        DeviceExtBase(DeviceBaseConfig host) {
            super(host);
        }

        /**
         * Casts the inherited mainEntity to DeviceBaseConfig, the host type this class is declared
         * over.
         */
        public DeviceBaseConfig getHost() {
            return (DeviceBaseConfig) mainEntity;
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
        public ChildMapper<DeviceGroupConfig, DeviceBaseConfig> createMapper() {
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
        public ChildMapper<DeviceGroupList, DeviceBaseConfig> createMapper() {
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
                    String cfgStr = reader.getValue("linkConfig", linkConfig.serialize());
                    obj.linkConfig = obj.linkConfig.parse(cfgStr);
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
     * Relation from one network id to many tag ids, using the column names "networkID" and "tagID"
     * and keyed by the given node's networkID.
     */
    public static class NetworkIdIndex extends OneToManyRelation<UniId, UniId, NetworkAddressConfig> {
        public NetworkIdIndex(NetworkAddressConfig node) {
            super("networkID", "tagID", node, node.networkID);
        }

        /**
         * Collects the related tag ids by mapping the column named by getKeyName() in each row to
         * a UniId, with UniId(0, 0) when the value is missing; the casts give the lambda and the
         * null ColumnBuilder their target types.
         */
        public List<UniId> listTagIds() {
            return super.findKeys((CursorFunction<UniId>) r -> r.getValue(getKeyName(), new UniId(0L, 0L)),
                    (EntityMapper.ColumnBuilder) null);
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

            static {
                define(0x00, "BinaryServer");
                define(0x20, "UserAgent");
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
            return Translator.translate("type" + (typeName == null ? "Unknown" : typeName));
        }

        public static boolean isPlainDevice(DeviceNode proc) {
            // Virtual nodes, and nodes that are not TypedDevice, always count as plain.
            if (proc instanceof VirtualNode) return true;

            if (proc instanceof TypedDevice) {
                int type = ((TypedDevice) proc).getDeviceType();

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

    public static class DeviceGroupConfRef extends OneToManyRelation<UniId, UniId, DeviceGroupConf> {
        /**
         * Relation from one network id to many device ids, using the columns "networkId" and
         * "devId" and keyed by the child's networkId.
         */
        public DeviceGroupConfRef(DeviceGroupConf child) {
            super("networkId", "devId", child, child.networkId);
        }
    }

    /**
     * Wraps a TlvMap so protocol bytes can be passed through the raw ValueWrapper interface; it
     * starts with an empty map.
     */
    public static class ProtocolMessage implements ValueWrapper {
        public TlvMap protocol = new TlvMap();

        /**
         * Reads the entry for key i as a long through the TlvMap, with defVal as the fallback.
         */
        public long readLong(int i, long defVal) {
            return protocol.readLong(i, defVal);
        }

        /**
         * Returns the raw TLV header for keyCode straight from the map's entries, with no default.
         */
        public BaseProt.TlvHeader getEntry(int keyCode) {
            return protocol.entries.get(keyCode);
        }

        public ProtocolMessage parse(byte[] bytes) {
            // Replaces the whole map with the one decoded from bytes; nothing from the previous
            // map is kept.
            protocol = TlvMap.fromBytes(bytes);
            return this;
        }

        @Override
        public Object parse(Object o) {
            // Entry point for the raw interface; the argument must be a byte[], or the cast throws
            // ClassCastException.
            parse((byte[]) o);
            return this;
        }

        /**
         * Encodes the current map back to bytes, the inverse of parse(byte[]).
         */
        @Override
        public byte[] serialize() {
            return protocol.toBytes();
        }

        @Override
        public String toString() {
            // Returns an empty string when protocol has been set to null, otherwise the map's own
            // text form.
            TlvMap map = protocol;
            return map != null ? map.toString() : "";
        }
    }
}
