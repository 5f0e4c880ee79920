/*
 * Packages an access token with the three NewUserInfo sections into one JSON object; unlike the
 * other payloads it does not implement JsonSerializable.
 */
package app.api.payload;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
    /**
     * All four fields start null, unlike in NewUserInfo, so toJson emits only the sections a
     * caller assigned. With just accessToken set, the result has only the "accessToken" key.
     */
    public String accessToken;
    public NewUserInfo.BaseInfo baseInfo;
    public NewUserInfo.ExtendInfo extendInfo;
    public NewUserInfo.LoginInfo loginInfo;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        if (null != this.accessToken) {
            json.put("accessToken", this.accessToken);
        }

        if (null != this.baseInfo) {
            json.put("baseInfo", this.baseInfo.toJson());
        }

        if (null != this.extendInfo) {
            json.put("extendInfo", this.extendInfo.toJson());
        }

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

        // Falls back to Object.toString, not "{}" as most payloads here do.
        return super.toString();
    }
}
