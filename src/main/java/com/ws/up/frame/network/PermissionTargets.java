/*
 * Lists the tag, device and group ids that one role may act on, parsed from and written to
 * org.json. fromJson and toJson apply parseUniIds and toJsonArray to each list. count and isEmpty
 * add up the three list sizes.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.UniId;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionTargets {
    public List<UniId> tags = new ArrayList<>();
    public List<UniId> devices = new ArrayList<>();
    public List<UniId> groups = new ArrayList<>();

    public static PermissionTargets fromJson(JSONObject json) {
        if (json == null)
            return null;

        PermissionTargets ret = new PermissionTargets();
        try {
            // A missing or non-array key keeps the default empty list, so no list is null after
            // parsing.
            JSONArray arr = json.optJSONArray("tags");
            if (arr != null)
                ret.tags = parseUniIds(arr);

            arr = json.optJSONArray("devices");
            if (arr != null)
                ret.devices = parseUniIds(arr);

            arr = json.optJSONArray("groups");
            if (arr != null)
                ret.groups = parseUniIds(arr);
        } catch (Throwable e) {
            // Caught errors are printed and the lists parsed so far are kept.
            e.printStackTrace();
        }

        return ret;
    }

    public static List<UniId> parseUniIds(JSONArray arr) {
        List<UniId> ids = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            // An entry whose UniId constructor throws is printed and skipped, so the result can be
            // shorter than the array.
            String s = arr.optString(i);
            if (s != null) {
                try {
                    UniId id = new UniId(s);
                    ids.add(id);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        return ids;
    }

    public static JSONArray toJsonArray(List<UniId> list) {
        JSONArray ret = new JSONArray();
        // Null ids are skipped; a null list throws.
        for (UniId id : list) {
            if (id != null)
                ret.put(id.toString());
        }

        return ret;
    }

    public boolean isEmpty() {
        return count() <= 0;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Empty lists are left out. Example: two tags, no devices and one group give only the
            // tags and groups keys, and fromJson turns the missing devices key back into an empty
            // list.
            if (tags.size() > 0)
                json.put("tags", toJsonArray(tags));

            if (devices.size() > 0)
                json.put("devices", toJsonArray(devices));

            if (groups.size() > 0)
                json.put("groups", toJsonArray(groups));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return json;
    }

    public int count() {
        return tags.size() + devices.size() + groups.size();
    }
}
