/*
 * Builds a registration body that nests an EnvResult under "env" and a NewUserInfo under
 * "newUserInfo", plus an optional packageId.
 */
package app.api.payload;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterRequest implements JsonSerializable {

    public String packageId;
    /**
     * Both nested objects start non-null, so a bare request still serializes "env":{}. It also
     * serializes a newUserInfo whose loginInfo carries status "normal" and createUtc 0.
     */
    public EnvResult env = new EnvResult();
    public NewUserInfo newUserInfo = new NewUserInfo();

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // env
        if (null != this.env) {
            json.put("env", this.env.toJson());
        }

        // newUserInfo
        if (null != this.newUserInfo) {
            json.put("newUserInfo", this.newUserInfo.toJson());
        }

        // packageId
        if (null != this.packageId) {
            json.put("packageId", this.packageId);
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
