/*
 * Carries an envId and result pair as JSON, leaving out either key when its field is null;
 * RegisterRequest and ChangePasswordRequest nest it under "env".
 */
package app.api.payload;

import org.json.JSONException;
import org.json.JSONObject;

public class EnvResult implements JsonSerializable {

    public String envId;
    public String result;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        if (null != this.envId) {
            json.put("envId", this.envId);
        }

        if (null != this.result) {
            json.put("result", this.result);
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

        // Falls back to an empty JSON object text if toJson throws.
        return "{}";
    }

}
