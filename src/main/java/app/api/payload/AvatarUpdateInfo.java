/*
 * Holds the fields for changing a user's avatar and turns them into a JSON object. validate is a
 * separate static check that callers must run themselves, because neither construction nor toJson
 * enforces it. encoding starts as "base64" and every other field starts null.
 */
package app.api.payload;

import app.account.Strings;

import org.json.JSONException;
import org.json.JSONObject;

public class AvatarUpdateInfo implements JsonSerializable{
    public String userId = null;
    public String data = null;
    public String accessToken = null;
    public String mimeType = null;
    public String encoding = "base64";

    /**
     * Throws IllegalArgumentException for a null payload, or when Strings.isEmpty reports userId,
     * data, mimeType or encoding as empty. accessToken is not checked, so a payload without it
     * passes.
     */
    public static void validate(AvatarUpdateInfo payload) {
        if (null == payload) {
            throw new IllegalArgumentException("AvatarUpdateInfo == null");
        }
        if (Strings.isEmpty(payload.userId)
                || Strings.isEmpty(payload.data)
                || Strings.isEmpty(payload.mimeType)
                || Strings.isEmpty(payload.encoding))
        {
            throw new IllegalArgumentException("Some necessary field is empty. Check it: " + payload.toString());
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        if (null != this.userId) {
            json.put("userId", userId);
        }
        if (null != this.data) {
            json.put("data", data);
        }
        if (null != this.accessToken) {
            json.put("accessToken", accessToken);
        }
        if (null != this.mimeType) {
            // mimeType is written under the key "mime", not under its field name.
            json.put("mime", mimeType);
        }
        if (null != this.encoding) {
            json.put("encoding", encoding);
        }

        return json;
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return super.toString();
    }

}
