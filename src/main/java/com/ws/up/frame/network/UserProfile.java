/*
 * Maps a user profile between org.json objects and public fields. fromJson reads every field with
 * optString and toJson writes them back, converting the user type through UserType. toString
 * returns the JSON text.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.UniId;
import android.text.TextUtils;

import org.json.JSONObject;

public class UserProfile {
    public static enum UserType {
        Official,
        Weixin,
        H5,
        Web,
        ;

        /**
         * Matching is case-insensitive: "WX" and "weixin" give Weixin, input that
         * TextUtils.isEmpty reports as empty also gives Weixin, and any other text such as "app"
         * gives Official.
         */
        public static UserType fromString(String str) {
            if (TextUtils.isEmpty(str))
                return Weixin;

            switch (str.toLowerCase()) {
                case "official":
                    return Official;
                case "weixin":
                case "wx":
                    return Weixin;
                case "h5":
                    return H5;
                case "web":
                    return Web;
            }

            return Official;
        }
    }

    public UniId id;
    public UserType type;
    public String name;
    public String account;
    public String greetings;
    public String avatarUrl;
    public String gender;
    public String country;
    public String province;
    public String city;
    public String role;

    public UniId uniId;

    public static UserProfile fromJson(JSONObject json) {
        if (json == null)
            return null;

        UserProfile ret = new UserProfile();
        // The id is parsed first; if the UniId constructor throws, the error is printed and a
        // profile with every field still null is returned.
        try {
            ret.id = new UniId(json.optString("id", "00000000-0000-0000-0000-000000000000"));
            ret.type = UserType.fromString(json.optString("type"));
            ret.name = json.optString("name");
            ret.account = json.optString("account");

            ret.greetings = json.optString("greetings");
            ret.avatarUrl = json.optString("avatarUrl");

            ret.gender = json.optString("gender");
            ret.country = json.optString("country");
            ret.province = json.optString("province");
            ret.city = json.optString("city");
            ret.role = json.optString("role");
        } catch (Throwable e) {
            e.printStackTrace();
        }


        return ret;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The id is written only when isNonZero holds.
            if (id != null && id.isNonZero())
                json.put("id", id.toString());

            json.put("name", this.name);
            // A null type throws here; the catch prints it and the returned JSON then holds only
            // what was put before this line.
            json.put("type", this.type.name());

            // Null fields are left out, since JSONObject.put with a null value removes the key.
            json.put("account", account);
            json.put("greetings", greetings);
            json.put("avatarUrl", avatarUrl);

            json.put("gender", gender);
            json.put("country", country);
            json.put("province", province);
            json.put("city", city);
            json.put("role", role);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
