/*
 * Holds the persistence and action-configuration types for one network: relation helpers, timer
 * records and their extension rows, a TLV byte wrapper, and a family of action configs. Each
 * ActionConfig subclass stores a small JSON object with an integer "type" code.
 * ActionConfig.fromJson reads that code, builds the matching subclass, and has it re-parse the
 * whole string through setValue. toAction then turns the stored values into a runtime ActionBase.
 * TagKey is the timer row: its mapper writes key or full column sets, and ActionToggle rows hang
 * off a TagKey as child records.
 */
package com.ws.up.frame.network;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext$RGBCWContext;
import com.ws.utils.Util;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkConfig {

  public static class ConfigItem extends ConfigBase {
    ConfigItem(UniId id) { super(id); }
  }

  /**
   * Links owner ids to network ids through DeviceRecord rows, with "ownerId" and "networkId" as
   * the two column names.
   */
  public static class NetworkLoader extends com.ws.utils.OrmManager.ManyToManyRelation<UniId, UniId, DeviceRecord> {
    /**
     * The prototype record is flagged ownerInitialized before any link lookups run through this
     * relation.
     */
    public NetworkLoader(DeviceRecord inst) { super("ownerId", "networkId", inst); prototype.ownerInitialized = true; }

    /**
     * Returns the removed record, or null when no link existed; only a record that was really
     * removed has its sync state reset.
     */
    public DeviceRecord unlink(UniId ownerId, UniId networkId) {
      final DeviceRecord existed = super.removeLink(ownerId, networkId);
      if (null != existed) existed.resetSync();
      return existed;
    }
  }

  /**
   * Base for entities bound to a timer row; the bound TagKey is kept as base and returned by
   * getBaseTimer.
   */
  abstract static class TimerBase<SUBCLASS extends com.ws.utils.OrmManager.Model>
      extends com.ws.utils.OrmManager.BoundEntity<TagKey, SUBCLASS> {

    TimerBase(TagKey baseTimer) { super(baseTimer); }
    public TagKey getBaseTimer() { return base; }
  }

  /**
   * One-to-many index from a network id ("networkID") to tag ids ("tagID"), scoped to the
   * networkID of the given address link.
   */
  public static class NetworkIdIndex extends com.ws.utils.OrmManager.OneToManyRelation<UniId, UniId, NetworkAddressConfig> {
    public NetworkIdIndex(NetworkAddressConfig addrLink) { super("networkID", "tagID", addrLink, addrLink.networkID); }

    /**
     * Reads the key column of each row as a UniId; a row without that value yields the
     * all-zero-parts UniId(0, 0) rather than null.
     */
    public List<UniId> listTagIds() {
      return super.findKeys((com.ws.utils.OrmManager.RowMapper<UniId>) cur -> {
        return (UniId) cur.getValue(getKeyName(), new UniId(0L, 0L));
      }, (com.ws.utils.OrmManager.EntityMapper.ColumnBuilder) null);
    }
  }

  /**
   * Base for device extension entities; the bound DeviceBaseConfig is the base returned by
   * getDeviceConfig.
   */
  public abstract static class DeviceExtBase<SUBCLASS extends com.ws.utils.OrmManager.Model>
      extends com.ws.utils.OrmManager.BoundEntity<DeviceBaseConfig, SUBCLASS> {

    DeviceExtBase(DeviceBaseConfig config) { super(config); }
    public DeviceBaseConfig getDeviceConfig() { return base; }
  }

  /**
   * Wraps a TLV map as a stored value: the ORM writes it as the byte form from getValue and
   * restores it through setValue.
   */
  public static class TlvValue implements com.ws.utils.OrmManager.ValueWrapper {
    public com.ws.up.base.protocol.TlvMap tlvMap = new com.ws.up.base.protocol.TlvMap();

    public long getLong(int tag, long defaultValue) { return tlvMap.getLong(tag, defaultValue); }

    /**
     * Indexes straight into the entry list, so an index outside it throws instead of returning a
     * default.
     */
    public com.ws.up.base.protocol.BaseProt.TlvEntry getEntry(int index) { return tlvMap.entries.get(index); }

    /**
     * Replaces the whole map with one parsed from the bytes; entries held before the call are
     * dropped.
     */
    public TlvValue load(byte[] bytes) {
      tlvMap = com.ws.up.base.protocol.TlvMap.fromBytes(bytes);
      return this;
    }

    /**
     * The ORM hands in raw bytes; any other value type fails the cast.
     */
    @Override public Object setValue(Object value) { load((byte[]) value); return this; }

    @Override public byte[] getValue() { return tlvMap.toBytes(); }

    /**
     * The map is read once into a local so the null check and the toString call see the same
     * reference.
     */
    @Override public String toString() {
      com.ws.up.base.protocol.TlvMap map = tlvMap;
      return map != null ? map.toString() : "";
    }
  }

  /**
   * Base of all action configs; each subclass serializes itself as a JSON string and converts to
   * an ActionBase through toAction.
   */
  public abstract static class ActionConfig extends com.ws.utils.CloneableBase.CopyableBean<ActionConfig>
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
      public ActContext$RGBCWContext rgbcw;

      @Deprecated public RgbcwConfig() { super(); type = 1; rgbcw = new ActContext$RGBCWContext(new Util.UIColor(0)); }

      public RgbcwConfig(final ActContext$RGBCWContext actionBase) { super(); type = 1; rgbcw = new ActContext$RGBCWContext(new Util.UIColor(0)); rgbcw = actionBase; }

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
        this.delta = Long.parseLong(com.ws.utils.HexCodec.toHex(new byte[] { (byte)(inc ? 1 : 0), (byte)id1, (byte)high2, (byte)low }), 16);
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
        ActContext$RGBCWContext rgbcwAction = null;

        switch (typeId) {
          case 0:
            return new com.ws.up.frame.actions.OnOffContext(true);
          case 1:
            return new com.ws.up.frame.actions.OnOffContext(false);
          case 2:
            return new ActContext$RGBCWContext(new Util.CwLevel(0.0, 0.15));
          case 3:
            return new ActContext$RGBCWContext(new Util.CwLevel(0.0, 0.3));
          case 4:
            return new ActContext$RGBCWContext(new Util.CwLevel(0.0, 1.0));
          case 5:
            return new ActContext$RGBCWContext(new Util.CwLevel(1.0, 0.15));
          case 6:
            return new ActContext$RGBCWContext(new Util.CwLevel(1.0, 0.3));
          case 7:
            return new ActContext$RGBCWContext(new Util.CwLevel(1.0, 1.0));
          case 8:
            return new ActContext$RGBCWContext(new Util.UIColor(0.98, 1.0, 1.0));
          case 9:
            return new ActContext$RGBCWContext(new Util.UIColor(0.382, 1.0, 1.0));
          case 10:
            return new ActContext$RGBCWContext(new Util.UIColor(0.6, 1.0, 1.0));
          case 11:
            rgbcwAction = new ActContext$RGBCWContext(new Util.UIColor(0.98, 1.0, 1.0));
            context = rgbcwAction;
            rgbcwAction.addColor(new Util.UIColor(0.98, 1.0, 0.0), 1.5, 0.2);
            break;
          case 12:
            rgbcwAction = new ActContext$RGBCWContext(new Util.UIColor(0.333, 1.0, 1.0));
            context = rgbcwAction;
            rgbcwAction.addColor(new Util.UIColor(0.382, 1.0, 0.0), 1.5, 0.2);
            break;
          case 13:
            rgbcwAction = new ActContext$RGBCWContext(new Util.UIColor(0.58, 1.0, 1.0));
            context = rgbcwAction;
            rgbcwAction.addColor(new Util.UIColor(0.6, 1.0, 0.0), 1.5, 0.2);
            break;
          case 14:
            rgbcwAction = new ActContext$RGBCWContext(new Util.CwLevel(0.0, 1.0));
            rgbcwAction.addWhite(new Util.CwLevel(0.0, 0.3), 1.5, 0.2);
            return rgbcwAction;
          case 15:
            rgbcwAction = new ActContext$RGBCWContext(new Util.UIColor(0.0, 1.0, 1.0));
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
        return new com.ws.up.frame.actions.ActContext$RGBCWContext(new com.ws.up.base.protocol.BaseProt.ModeProt.RgbcwProt(this.isDay, (int) this.lastSeconds));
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
      cast.trigCmd = com.ws.utils.CloneableBase.copyBytes(trigCmd);
      return cast;
    }

    @Override public com.ws.utils.OrmManager.ChildMapper<ActionToggle, TagKey> getMapper() {
      return new com.ws.utils.OrmManager.ChildMapper<NetworkConfig.ActionToggle, NetworkConfig.TagKey>(base) {
        @Override
        public NetworkConfig.ActionToggle readChild(TagKey masterFrom, com.ws.utils.OrmManager.EntityMapper.CursorReader cur) {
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
          // These column names must match the ones readChild reads, or the values will not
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
      setHandler((TimerBase) new DeviceSyncBase(this).getMapper().readChild(this, jsonInfo));
    }

    public void setHandler(TimerBase handler) { this.handler = handler; }

    @Override public com.ws.utils.OrmManager.EntityMapper<TagKey> getMapper() {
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
   * Many-to-many link from scene ids ("sceneID") to item ids ("itemID"), stored through
   * NetworkLinkConfig rows.
   */
  public static class SceneItemCache extends com.ws.utils.OrmManager.ManyToManyRelation<UniId, Long, NetworkLinkConfig> {
    public SceneItemCache(NetworkLinkConfig sceneLink) { super("sceneID", "itemID", sceneLink); }
  }
}
