/*
 * Builds a password-change body from a password, an optional packageId and a nested EnvResult,
 * writing each key only when its field is non-null.
 */
package app.api.payload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordRequest implements JsonSerializable {

    public String password;
    public String packageId;
    /**
     * env starts non-null, so the body always contains "env", written as {} when neither envId nor
     * result is set.
     */
    public EnvResult env = new EnvResult();

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        if (null != this.password) {
            json.put("password", this.password);
        }

        if (null != this.packageId) {
            json.put("packageId", this.packageId);
        }

        // env
        if (null != this.env) {
            json.put("env", this.env.toJson());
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
