/*
 * Builds the JSON body of a login request from top-level credentials plus four nested groups:
 * terminal, preferences, push registration and client versions. Each nested class serializes
 * itself, and LoginRequest.toJson places their objects under fixed keys. A JSONException from any
 * level therefore propagates to the outer call. Every toString catches that exception and returns
 * "{}" instead.
 */
package app.api.payload;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest implements JsonSerializable {
    public String  clientId;
    public String  packageId;
    public String  password;

    /**
     * The nested groups start non-null, so even an untouched request serializes them. With only
     * clientId set to "c", toJson yields clientId, plus termInfo, prefer and pushInfo as {}, and
     * clientInfo as {"account":{},"app":{}}.
     */
    public TermInfo  termInfo = new TermInfo();
    public PreferInfo  prefer = new PreferInfo();
    public PushInfo  pushInfo = new PushInfo();
    public LoginClientInfo clientInfo = new LoginClientInfo();

    /**
     * Adds each string key only when its field is non-null. Setting a nested group to null drops
     * its key entirely instead of writing an empty object.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // clientId
        if (null != this.clientId) {
            json.put("clientId", this.clientId);
        }

        // packageId
        if (null != this.packageId) {
            json.put("packageId", this.packageId);
        }

        // password
        if (null != this.password) {
            json.put("password", this.password);
        }

        // termInfo
        if (null != this.termInfo) {
            json.put("termInfo", this.termInfo.toJson());
        }

        // prefer
        if (null != this.prefer) {
            json.put("prefer", this.prefer.toJson());
        }

        // pushInfo
        if (null != this.pushInfo) {
            json.put("pushInfo", this.pushInfo.toJson());
        }

        // clientInfo
        if (null != this.clientInfo) {
            json.put("clientInfo", this.clientInfo.toJson());
        }

        return json;
    }

    /**
     * Returns "{}" rather than a partial object when any nested toJson throws, because the
     * exception escapes before the outer object is returned.
     */
    @Override
    public String toString() {
        try {
            return toJson().toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return "{}";
    }

    /**
     * Device description whose fields are sent under keys that often differ from the field names,
     * so the keys in toJson, not these names, define what is sent.
     */
    public static class TermInfo implements JsonSerializable {

        public String  name;
        public String  version;
        public String  os;
        public String  rom;
        public String  manufacturer;
        public String  model;
        public String  userAgent;
        public String  ip;
        public String  deviceId;

        /**
         * Renamed keys are version as "v", userAgent as "ua", manufacturer as "manu" and deviceId
         * as "id". A null field is left out, so a TermInfo with only os set to "android"
         * serializes as {"os":"android"}.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();

            if (null != this.name) {
                json.put("name", this.name);
            }

            if (null != this.os) {
                json.put("os", this.os);
            }

            if (null != this.userAgent) {
                json.put("ua", this.userAgent);
            }

            if (null != this.version) {
                json.put("v", this.version);
            }

            if (null != this.rom) {
                json.put("rom", this.rom);
            }

            if (null != this.manufacturer) {
                json.put("manu", this.manufacturer);
            }

            if (null != this.model) {
                json.put("model", this.model);
            }

            if (null != this.ip) {
                json.put("ip", this.ip);
            }

            if (null != this.deviceId) {
                json.put("id", this.deviceId);
            }

            return json;
        }

        @Override
        public String toString() {
            try {
                return toJson().toString();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return "{}";
        }
    }

    /**
     * Locale preferences; timezone is written under the key "tz", and null fields are omitted.
     */
    public static class PreferInfo implements JsonSerializable {
        public String lang;
        public String  region;
        public String  timezone;

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();

            if (null != this.lang) {
                json.put("lang", this.lang);
            }

            if (null != this.region) {
                json.put("region", this.region);
            }

            if (null != this.timezone) {
                json.put("tz", this.timezone);
            }

            return json;
        }

        @Override
        public String toString() {
            try {
                return toJson().toString();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return "{}";
        }
    }

    /**
     * Push registration; type and token are each written only when non-null, so a client that
     * never sets them sends "pushInfo":{}.
     */
    public static class PushInfo implements JsonSerializable {
        public String token;
        public String type;

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();

            // type is put before token, but org.json's JSONObject does not keep insertion order,
            // so nothing should rely on key order.
            if (null != this.type) {
                json.put("type", this.type);
            }

            if (null != this.token) {
                json.put("token", this.token);
            }

            return json;
        }

        @Override
        public String toString() {
            try {
                return toJson().toString();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return "{}";
        }
    }

    /**
     * Groups account and app version info. Both start non-null, so the default serialization is
     * {"account":{},"app":{}}.
     */
    public static class LoginClientInfo implements JsonSerializable {
        public AccountInfo  account = new AccountInfo();
        public AppInfo app = new AppInfo();

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();

            if (null != this.account) {
                json.put("account", this.account.toJson());
            }

            if (null != this.app) {
                json.put("app", this.app.toJson());
            }

            return json;
        }

        @Override
        public String toString() {
            try {
                return toJson().toString();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return "{}";
        }

        /**
         * Writes its single version under the key "v", or an empty object when version is null.
         */
        public static class AccountInfo implements JsonSerializable {
            public String  version;

            public JSONObject toJson() throws JSONException {
                JSONObject json = new JSONObject();

                if (null != this.version) {
                    json.put("v", version);
                }

                return json;
            }

            @Override
            public String toString() {
                try {
                    return toJson().toString();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                return "{}";
            }
        }

        /**
         * Writes version as "v", and appId and platform under their own names, each omitted when null.
         */
        public static class AppInfo implements JsonSerializable {
            public String  version;
            public String  appId;
            public String  platform;

            public JSONObject toJson() throws JSONException {
                JSONObject json = new JSONObject();

                if (null != this.version) {
                    json.put("v", this.version);
                }

                if (null != this.appId) {
                    json.put("appId", this.appId);
                }

                if (null != this.platform) {
                    json.put("platform", this.platform);
                }

                return json;
            }

            @Override
            public String toString() {
                try {
                    return toJson().toString();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                return "{}";
            }
        }

    }

}
