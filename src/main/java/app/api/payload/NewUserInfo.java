/*
 * Describes a user account as a password plus three sections: basic profile, regional details and
 * login details. It converts between that form and JSON. fromJson fills a default instance section
 * by section, and toJson writes each section through its nested class's own toJson. The keys read
 * and the keys written must match, so both directions need checking when a field
 * changes.
 */
package app.api.payload;

import org.json.JSONException;
import org.json.JSONObject;

public class NewUserInfo implements JsonSerializable {

    public String password;

    public BaseInfo baseInfo = new BaseInfo();
    public ExtendInfo extendInfo = new ExtendInfo();
    public LoginInfo loginInfo = new LoginInfo();

    /**
     * A null input returns defaults: password null, empty sections, and loginInfo with status
     * "normal" and createUtc 0.
     */
    public static NewUserInfo fromJson(JSONObject json) {

        if (null == json) {
            return new NewUserInfo();
        }

        NewUserInfo info = new NewUserInfo();

        // A missing password becomes "" here, so toJson will then write "password":"" instead of
        // omitting the key.
        info.password = json.optString("password");

        // baseInfo
        JSONObject baseInfoJson = json.optJSONObject("baseInfo");
        // When "baseInfo" is absent, its fields stay null. When it is present, a missing gender
        // becomes "U" and a missing birthday becomes 0.
        if (null != baseInfoJson) {
            info.baseInfo.nickName = baseInfoJson.optString("nickName", "");
            info.baseInfo.gender = baseInfoJson.optString("gender", "U");
            info.baseInfo.avatarUri = baseInfoJson.optString("avatarUri", "");
            info.baseInfo.birthday = baseInfoJson.optLong("birthday");
        }

        // extendInfo
        JSONObject extendInfoJson = json.optJSONObject("extendInfo");
        if (null != extendInfoJson) {
            info.extendInfo.lang = extendInfoJson.optString("lang", "");
            info.extendInfo.region = extendInfoJson.optString("region", "");
            info.extendInfo.province = extendInfoJson.optString("province", "");
            info.extendInfo.city = extendInfoJson.optString("city", "");
            info.extendInfo.location = extendInfoJson.optString("location", "");
        }

        // loginInfo
        JSONObject loginInfoJson = json.optJSONObject("loginInfo");
        if (null != loginInfoJson) {
            // A present "loginInfo" without "status" sets status to "", replacing the "normal"
            // default.
            info.loginInfo.status = loginInfoJson.optString("status", "");
            info.loginInfo.email = loginInfoJson.optString("email", "");
            info.loginInfo.phone = loginInfoJson.optString("phone", "");
            info.loginInfo.createUtc = loginInfoJson.optLong("createUtc", 0L);
        }

        return info;
    }

    /**
     * Each section is written whenever its object is non-null, which is the default. Sections
     * therefore appear at least as {}, and loginInfo also carries status and createUtc.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // password
        if (null != this.password) {
            json.put("password", this.password);
        }

        // baseInfo
        if (null != this.baseInfo) {
            json.put("baseInfo", this.baseInfo.toJson());
        }

        // extendInfo
        if (null != this.extendInfo) {
            json.put("extendInfo", this.extendInfo.toJson());
        }

        // loginInfo
        if (null != this.loginInfo) {
            json.put("loginInfo", this.loginInfo.toJson());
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

    public static class BaseInfo implements JsonSerializable {
        public String  nickName;
        public String  gender;
        public String  avatarUri;
        public long    birthday;

        /**
         * Writes nickName, gender and avatarUri, each when non-null, and birthday when non-zero.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();

            // nickName
            if (null != this.nickName) {
                json.put("nickName", this.nickName);
            }

            // gender
            if (null != this.gender) {
                json.put("gender", this.gender);
            }

            // avatarUri
            if (null != this.avatarUri) {
                json.put("avatarUri", this.avatarUri);
            }

            // birthday
            if (0 != this.birthday) {
                json.put("birthday", this.birthday);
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
     * Regional details, each written only when non-null. fromJson sets missing ones to "" when
     * "extendInfo" is present, so such a parsed instance writes all five keys.
     */
    public static class ExtendInfo implements JsonSerializable {
        public String lang;
        public String region;
        public String province;
        public String city;
        public String location;

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();

            if (null != this.lang) {
                json.put("lang", this.lang);
            }

            if (null != this.region) {
                json.put("region", this.region);
            }

            if (null != this.province) {
                json.put("province", this.province);
            }

            if (null != this.city) {
                json.put("city", this.city);
            }

            if (null != this.location) {
                json.put("location", this.location);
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
     * status starts as "normal" and createUtc as 0. toJson always writes createUtc because it is a
     * primitive, and writes status, email and phone only when non-null.
     */
    public static class LoginInfo implements JsonSerializable {
        public String  status = "normal";
        public String  email;
        public String  phone;
        public long    createUtc  = 0;

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();

            // status
            if (null != this.status) {
                json.put("status", this.status);
            }

            // email
            if (null != this.email) {
                json.put("email", this.email);
            }

            // phone
            if (null != this.phone) {
                json.put("phone", this.phone);
            }

            // createUtc
            json.put("createUtc", this.createUtc);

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
