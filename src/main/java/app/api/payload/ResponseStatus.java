/*
 * Represents a response status of code, reason and display message, which fromJson reads from a
 * JSON object and toJson writes back.
 */
package app.api.payload;

import com.ws.utils.ErrorCodes;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseStatus implements JsonSerializable {

    public int rspCode = 0;
    public String reason = "";
    public String errDispMsg = "";

    /**
     * Returns null for null input, unlike UserSession and NewUserInfo, which return defaults. A
     * missing rspCode becomes ErrorCodes.CommonCodes.ok, and a missing reason or errDispMsg
     * becomes "" through optString.
     */
    public static ResponseStatus fromJson(JSONObject json) {
        if (null == json) {
            return null;
        }

        ResponseStatus response = new ResponseStatus();
        response.rspCode = json.optInt("rspCode", ErrorCodes.CommonCodes.ok);
        response.reason = json.optString("reason");
        response.errDispMsg = json.optString("errDispMsg");

        return response;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("rspCode", this.rspCode);
        if (null != this.reason) {
            json.put("reason", this.reason);
        }

        if (null != this.errDispMsg) {
            json.put("errDispMsg", this.errDispMsg);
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
