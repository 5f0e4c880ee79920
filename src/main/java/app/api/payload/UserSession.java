/*
 * Stores a user's id and token set and converts between that state and JSON, with TokenInfo nested
 * under "tokens". fromJson reads the same keys that toJson writes, so the two must change
 * together.
 */
package app.api.payload;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSession implements JsonSerializable {
    public String  userId   = "00000000-0000-0000-0000-000000000000";
    public TokenInfo tokens = new TokenInfo();

    /**
     * A null input gives a fresh default session. A present object with no "userId" sets userId to
     * "" via optString, replacing the field default.
     */
    public static UserSession fromJson(JSONObject json) {
        if (null == json) {
            return new UserSession();
        }

        UserSession session = new UserSession();
        session.userId = json.optString("userId");

        JSONObject tokenJson = json.optJSONObject("tokens");
        // Token fields are filled only when "tokens" is an object; otherwise the session keeps a
        // default TokenInfo whose loginUtc is its creation time. Missing strings become "", and a
        // missing expiresIn becomes 0.
        if (null != tokenJson) {
            session.tokens.accessToken = tokenJson.optString("accessToken");
            session.tokens.refreshToken = tokenJson.optString("refreshToken");
            session.tokens.permissions = tokenJson.optString("permissions");
            session.tokens.expiresIn = tokenJson.optLong("expiresIn");
            // A stored session lacking loginUtc is stamped with the parse time, in epoch
            // milliseconds.
            session.tokens.loginUtc = tokenJson.optLong("loginUtc", System.currentTimeMillis());
        }

        return session;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // userId
        if (null != this.userId) {
            json.put("userId", this.userId);
        }

        // tokens
        if (null != this.tokens) {
            json.put("tokens", this.tokens.toJson());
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

    public static class TokenInfo implements JsonSerializable {
        public String  accessToken;
        public String  refreshToken;
        public String  permissions;
        public long    expiresIn;
        /**
         * Defaults to construction time in epoch milliseconds.
         */
        public long    loginUtc   = System.currentTimeMillis();

        /**
         * String tokens are omitted when null. expiresIn and loginUtc are primitives and are
         * always written, so an empty TokenInfo still yields both keys, for example expiresIn 0.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();

            // accessToken
            if (null != this.accessToken) {
                json.put("accessToken", this.accessToken);
            }

            // refreshToken
            if (null != this.refreshToken) {
                json.put("refreshToken", this.refreshToken);
            }

            // permissions
            if (null != this.permissions) {
                json.put("permissions", this.permissions);
            }

            // expiresIn
            json.put("expiresIn", this.expiresIn);

            // loginUtc
            json.put("loginUtc", this.loginUtc);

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
