/*
 * Holds device and network settings in two forms: a TLV message that parses protocol bytes and
 * serializes them again, and a property bag whose whole state is one JSON string. Writes to the
 * property bag go through setProperty. It encodes each value with encodeValue and merges the
 * result into the stored string with mapToJson. Reads go through getOrDefault, which parses the
 * string (or reuses a cached JSONObject) and converts the value to the type of the default. The
 * nested config classes convert to and from maps, so they can be stored as JSON objects under
 * fixed keys and read back with the same hex and Base64 rules.
 */
package com.ws.up.frame.network;

import android.util.Base64;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.TlvMap;
import com.ws.up.frame.UniId;
import com.ws.utils.Util;
import com.ws.utils.ValueWrapper;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkConfig {

  /** TLV协议数据的包装 */
  public static class ProtocolMessage implements ValueWrapper {
    /** TLV协议映射表 */
    public TlvMap protocol = new TlvMap();

    /**
     * Looks up the value for the tag in the current TLV map and returns dft when the tag is not
     * there.
     */
    public long readLong(int tag, long dft) {
      return protocol.getLongValue(tag, dft);
    }

    /**
     * Indexes the parsed TLV list in its stored order; an index outside the list makes List.get
     * throw.
     */
    public BaseProt.TlvHeader getEntry(int index) {
      return protocol.tlvs.get(index);
    }

    /**
     * Replaces the whole map with one decoded from data, so all earlier entries are dropped;
     * returns this so calls can be chained.
     */
    public ProtocolMessage parse(byte[] data) {
      protocol = TlvMap.fromBytes(data);
      return this;
    }

    @Override
    public Object setValue(Object value) {
      // This ValueWrapper entry point expects a byte array; any other type throws
      // ClassCastException.
      return parse((byte[]) value);
    }

    @Override
    public byte[] getValue() {
      // Serializes the current map, so calling getValue after parse gives the byte form again.
      return protocol.toBytes();
    }

    @Override
    public String toString() {
      // Checks for null because protocol is a public field that callers may reassign.
      return protocol != null ? protocol.toString() : "";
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
        try {
          return Util.jsonToMap(jsonObj);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      // Returned when the conversion throws, so callers always get a map and never null.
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
