/*
 * Holds a role with its permission table, expiry and use count, and turns them into the JSON
 * object that RespondShareRequest sends as its permit.
 */
package com.ws.up.frame.network;

import org.json.JSONException;
import org.json.JSONObject;

public class RoleGrant {
    public String role;
    public PermissionTable permissions = new PermissionTable();
    /**
     * These defaults are sent unless the caller overwrites them; toJson writes them as they stand.
     */
    public long expires = 1800000L;
    public int times = -1;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("role", role);
            json.put("expires", expires);
            json.put("times", times);
            json.put("permissions", permissions.toJson());
        } catch (JSONException e) {
            // A failing put is printed and the partly filled object is still returned.
            e.printStackTrace();
        }

        return json;
    }
}
