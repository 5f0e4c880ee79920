/*
 * Builds JSON request bodies and reads JSON responses for HTTP API calls, and sends them through
 * the shared API pool. A subclass fills a JsonBuilder in withParams; buildRequest puts that body
 * after an accessToken field, and push hands the request to the pool, stores the response and
 * passes it to the callback. ParamsBuilder and JsonBuilder convert between the ORM column form and
 * the JSON form. JsonRecord reads typed values out of a JSONObject, using the default value's type
 * to choose the conversion. The target, the extra params and the last response are per-instance
 * state, so one helper serves one call at a time.
 */
package com.ws.up.frame;

import android.util.Base64;

import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.ErrorCodes;
import com.ws.utils.HttpApiPool;
import com.ws.utils.OrmManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理网络请求/响应的接口.
 */
public class ApiRequestHelper {
    public static class Request extends HttpApiPool.ApiMessage.ApiTarget {
        public Request(int iMethod, String sUrl) {
            super(1, sUrl, iMethod);
        }
    }

    /**
     * Column builder that can be converted into a JsonBuilder.
     */
    public static class ParamsBuilder extends OrmManager.EntityMapper.ColumnBuilder {
        public ParamsBuilder() {
        }
        /**
         * Copies entries in the JsonBuilder's HashMap key order, so column order is not
         * predictable; a null builder gives an empty one.
         */
        public ParamsBuilder(JsonBuilder map) {
            if (map != null) {
                for (String name : map.keys()) {
                    put(name, map.get(name));
                }
            }
        }

        public static ParamsBuilder of(JsonBuilder map) {
            return new ParamsBuilder(map);
        }

        /**
         * Pairs getKeys()[i] with args.get(i), so it depends on the inherited key and value
         * lists staying index-aligned.
         */
        public JsonBuilder toJsonBuilder(String name) {
            final JsonBuilder ret = new JsonBuilder(name);
            final String[] keys = getKeys();
            for (int i=0; i<keys.length; ++i) {
                final String key = keys[i];
                ret.put(key, args.get(i));
            }
            return ret;
        }

        public JsonBuilder toDefaultParams() {
            return toJsonBuilder(null);
        }
    }


    public static class JsonBuilder {
        /**
         * When null, toString emits only the body without braces; when set, the body is wrapped as
         * "key":{...}.
         */
        String key = null;
        HashMap<String, Object> params = new HashMap<>();

        public JsonBuilder() {
        }
        public JsonBuilder(String key) {
            this.key = key;
        }

        /**
         * The nested builder is stored under its own key; toJsonBody emits it through its
         * toString, so a nested builder with a null key has its fields merged flat into this
         * object.
         */
        public JsonBuilder putObject(JsonBuilder map) {
            params.put(map.key, map);
            return this;
        }
        public JsonBuilder put(String name, Object value) {
            params.put(name, value);
            return this;
        }
        /**
         * The expiry goes under NetworkConfig.toTagKey(name), the same key JsonRecord.getExpiry
         * reads, so values written here can be read back with their expiry.
         */
        public JsonBuilder putWithExpiry(String name, Object value, long utcExpired) {
            params.put(name, value);
            params.put(NetworkConfig.toTagKey(name), utcExpired);
            return this;
        }
        public Object get(String name) {
            return params.get(name);
        }

        private void appendKey(Object key, StringBuilder ret) {
            ret.append("\"").append(key).append("\":");
        }

        /**
         * Numbers, booleans, characters and ValueHolder are written raw, so a Character comes out
         * unquoted; byte arrays become Base64 strings; lists and maps recurse. Example: a List of
         * 1 and "a" gives [1, "a"].
         */
        public static String valueToJson(Object value) {
            if (value instanceof Double || value instanceof Float || value instanceof Integer
                    || value instanceof Long || value instanceof Character || value instanceof Short || value instanceof Byte
                    || value instanceof Boolean || value instanceof ValueHolder) {
                return value.toString();
            } else if (value instanceof byte[]) {
                return "\"" + Base64.encodeToString((byte[])value, Base64.NO_WRAP) + "\"";
            } else if (value instanceof JsonBuilder) {
                return ((JsonBuilder) value).toJsonString();
            } else if (value instanceof List) {
                final StringBuilder json = new StringBuilder();
                json.append("[");
                final Iterator it = ((List) value).iterator();
                if (it.hasNext()) {
                    json.append(valueToJson(it.next()));
                }
                while (it.hasNext()) {
                    json.append(", ");
                    json.append(valueToJson(it.next()));
                }
                json.append("]");
                return json.toString();
            } else if (value instanceof Map) {
                final StringBuilder ret = new StringBuilder();
                ret.append("{");
                final Map map = (Map) value;
                boolean first = true;
                // Keys also pass through valueToJson, so String keys are quoted and numeric keys
                // are not.
                for (Object key : map.keySet()) {
                    if (!first) {
                        ret.append(",");
                    }
                    first = false;
                    ret.append(valueToJson(key));
                    ret.append(":");
                    ret.append(valueToJson(map.get(key)));
                }
                ret.append("}");
                return ret.toString();
            } else if (value instanceof JSONArray || value instanceof JSONObject) {
                return value.toString();
            } else if (value instanceof String) {
                final String str = (String) value;
                // A string already shaped as {...} that parses as a JSON object is inserted as
                // that object; any other string is quoted.
                if (str.startsWith("{") && str.endsWith("}")) {
                    try {
                        return new JSONObject(str).toString();
                    } catch (JSONException e) {
                        // not a JSON object, so it is quoted as text below
                    }
                }
                return JSONObject.quote(str);
            }
            // Any other type, including null, is quoted from its string form, so null becomes
            // "null" as a string.
            return JSONObject.quote("" + value);
        }

        /**
         * Returns the fields without surrounding braces; the caller adds them. An empty builder
         * gives "".
         */
        public String toJsonBody() {
            StringBuilder ret = new StringBuilder();
            boolean first = true;
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (!first) {
                    ret.append(",");
                } else {
                    first = false;
                }
                if (value instanceof JsonBuilder) {
                    ret.append(value);
                } else {
                    appendKey(key, ret);
                    ret.append(valueToJson(value));
                }
            }
            return ret.toString();
        }

        public JsonBuilder putAllFrom(JsonBuilder map) {
            for (String key : map.params.keySet()) {
                put(key, map.params.get(key));
            }
            return this;
        }
        public JsonBuilder remove(String name) {
            params.remove(name);
            return this;
        }
        /**
         * Example: new JsonBuilder("user").put("age", 3) gives {"user":{"age":3}}, and the unnamed
         * builder gives {"age":3}.
         */
        public String toJsonString() {
            return "{" + toString() + "}";
        }
        public JsonBuilder setName(String name) {
            this.key = name; return this;
        }
        public Collection<String> keys() {
            return params.keySet();
        }
        public int size() {
            return params.size();
        }
        @Override
        public String toString() {
            if (key == null) {
                return toJsonBody();
            }
            StringBuilder ret = new StringBuilder();
            appendKey(key, ret);
            ret.append("{").append(toJsonBody()).append("}");
            return ret.toString();
        }
    }

    public static class JsonRecord extends OrmManager.EntityMapper.CursorReader {
        private JSONObject json;
        public JsonRecord(JSONObject json) {
            this.json = json;
        }
        /**
         * Reads the expiry value stored by putWithExpiry, not the field called name itself; def is
         * returned if it is absent.
         */
        public long getExpiry(String name, long def) {
            return getValue(NetworkConfig.toTagKey(name), def);
        }

        public JsonBuilder toMap() {
            return toRecord(null);
        }

        /**
         * If name is missing or not an object, jsonIfNull is parsed instead; if that also fails
         * with a JSONException, an empty record is returned.
         */
        public JsonRecord getChild(String name, String jsonIfNull) {
            try {
                return new JsonRecord(json.getJSONObject(name));
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    return new JsonRecord(new JSONObject(jsonIfNull));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            return new JsonRecord(new JSONObject());
        }

        @Override
        public <F_TYPE> F_TYPE getValue(String name, F_TYPE def) {
            if (json != null && json.has(name)) {
                try {
                    Object ret = json.get(name);
                    switch (columnType(name, def)) {
                        case "INTEGER":
                            if (def instanceof Integer) {
                                ret = json.getInt(name);
                            } else if (def instanceof Long) {
                                ret = json.getLong(name);
                            } else if (def instanceof Short) {
                                ret = (short)json.getInt(name);
                            } else if (def instanceof Byte) {
                                ret = (byte)json.getInt(name);
                            } else if (def instanceof Boolean) {
                                ret = json.get(name);
                                if (!(ret instanceof Boolean)) {
                                    ret = json.getInt(name) != 0;
                                }
                            } else {
                                ret = null;
                            }
                            break;
                        case "TEXT":
                            ret = json.getString(name);
                            break;
                        case "REAL":
                            ret = def instanceof Float ? (Object) (float) json.getDouble(name) : json.getDouble(name);
                            break;
                        case "BLOB":
                            ret = json.get(name);
                            if (!(ret instanceof byte[])) {
                                ret = Base64.decode((String) ret, Base64.NO_WRAP);
                            }
                            break;
                        default:
                            ret = null;
                            break;
                    }
                    if (ret != null) {
                        // A ValueWrapper default receives the value and is then returned itself,
                        // instead of the raw value.
                        if (def instanceof OrmManager.ValueWrapper) {
                            ((OrmManager.ValueWrapper)def).setValue(ret);
                        } else {
                            return (F_TYPE)ret;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            return def;
        }

        @Override
        public boolean hasColumn(String name) {
            return json != null && json.has(name);
        }

        /**
         * The result is named tableName, so toString puts it under that key; toMap passes null for
         * an unnamed, flat builder.
         */
        public JsonBuilder toRecord(String tableName) {
            JsonBuilder ret = new JsonBuilder(tableName);
            try {
                Iterator<String> keys = json.keys();
                for (String key = null; keys.hasNext(); ) {
                    key = keys.next();
                    ret.put(key, json.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ret;
        }

        public <F_TYPE> F_TYPE getValueAnyIdCase(String name, F_TYPE def) {
            return getValue(toColumnName(name), def);
        }
        /**
         * Example: "userId" missing becomes "userID", and "deviceID" missing becomes "deviceId";
         * the swapped name is returned even if it is also absent.
         */
        String toColumnName(String name) {
            if (!hasColumn(name)) {
                // Missing column: try the other capitalisation of an "Id"/"ID" suffix
                if (name.endsWith("Id")) {
                    name = name.substring(0, name.length() - 1) + 'D';
                } else if (name.endsWith("ID")) {
                        name = name.substring(0, name.length() - 1) + 'd';
                    }
            }
            return name;
        }

        @Override
        public String toString() {
            return json.toString();
        }
    }

    public static class ValueHolder {
        public Object value;
        public ValueHolder(Object v) {
            value = v;
        }

        @Override
        public String toString() {
            // A null value prints as an empty string, and valueToJson inserts it unquoted.
            return value != null ? value.toString() : "";
        }
    }

    public ApiRequestHelper() {
    }

    /**
     * Replaced by setRequest or setRequestNoParams; the default target is used otherwise.
     */
    protected HttpApiPool.ApiMessage.ApiTarget request = new HttpApiPool.ApiMessage.ApiTarget();
    // null: built from withParams(); "": no extra params
    public String extraParams = null;
    public HttpApiPool.ApiResponse response = null;

    public UniId getUserId() {
        return CoreData.getInstance().account.getUserId();
    }

    /**
     * Subclasses add their fields to params and return it; the result's toString becomes the body
     * fields, so it is normally unnamed.
     */
    public JsonBuilder withParams(JsonBuilder params) {
        return params; // to override
    }

    /**
     * If the pool refuses the request, the callback gets INTERNAL_ERROR with a null response and
     * response is left as it was. Otherwise setResponse runs before the callback, so error
     * listeners are told first.
     */
    public void push(ProcCodes.BiResultCallback<HttpApiPool.ApiRequest, HttpApiPool.ApiResponse> callback) {
        final HttpApiPool.ApiRequest req = buildRequest();
        if (!CoreData.getInstance().httpPool.send(req
                , (target, resp, code) -> {
                    setResponse(resp);
                    if (callback!=null) {callback.onResult(code, resp!=null? resp.reason:null, target, resp);}
                })
        ) {
            if (callback!=null) {callback.onResult(ProcCodes.INTERNAL_ERROR, "TaskPool push failed, retry later and check errors", req, null);}
        }
    }

    public void setRequest(Request req) {
        request = req;
        // Resets to null so getParams builds the body from withParams again.
        extraParams = null;
    }

    public void setResponse(HttpApiPool.ApiResponse resp) {
        response = resp;
        // Every registered error listener is told about any non-ok response; a null response is
        // stored but reported to none.
        if (resp != null && resp.code != ErrorCodes.CommonCodes.ok) {
            CoreData.getInstance().stateListeners.forEach(listener -> listener.onRefreshRequest(resp.code, resp.reason, resp.errorDispMsg));
        }
    }

    public String getParams() {
        if (extraParams != null) {return extraParams;}
        return withParams(new JsonBuilder()).toString();
    }

    public void setRequestNoParams(Request req) {
        request = req;
        // The empty string makes buildRequest send only the accessToken field.
        extraParams = "";
    }

    public HttpApiPool.ApiMessage.ApiTarget getRequest() {
        return request;
    }

    public String getResponseKey() {
        return response != null ? response.getBody() : null;
    }

    /**
     * Example: with withParams adding "a":1 and a user id U, the body is
     * {"accessToken":"U","a":1}; with empty params it is just {"accessToken":"U"}.
     */
    public HttpApiPool.ApiRequest buildRequest() {
        final String paramsJson = getParams();
        return new HttpApiPool.ApiRequest(getRequest()
                , "{"
                        + "\"accessToken\":\"" + getUserId() + "\""
                        + (!paramsJson.equals("") ? ","+ getParams() : "")
                        + "}");
    }
    public UniId getDeviceId() {
        return CoreData.getInstance().account.getDeviceId();
    }
}
