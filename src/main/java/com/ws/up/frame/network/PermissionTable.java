/*
 * Maps role names to PermissionTargets and keeps each target id under at most one role per target
 * type. addPermission clears the target from every role before adding it. fromJson rebuilds the
 * map from a JSON object, and toJson writes back only non-empty roles. The add and remove methods
 * and isEmpty are synchronized on the table; fromJson and toJson are not.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.UniId;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PermissionTable {
    public HashMap<String, PermissionTargets> permsByRole = new HashMap<>();
    /**
     * Cached emptiness flag that isEmpty returns as is; it starts true, is recomputed from the
     * roles' targets by fromJson and removePermission, and addPermission sets it false.
     */
    private boolean empty = true;

    public static PermissionTable fromJson(JSONObject json) {
        if (json == null)
            return null;

        PermissionTable ret = new PermissionTable();
        try {
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // Keys whose value is not a JSON object are skipped.
                JSONObject obj = json.optJSONObject(key);
                if (obj != null) {
                    ret.permsByRole.put(key, PermissionTargets.fromJson(obj));
                }
            }

            ret.empty = ret.computeEmpty();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return ret;
    }

    public synchronized void removePermission(UniId targetId, String targetType) {
        if (targetId == null || targetType == null) {
            throw new IllegalArgumentException("Cannot add perm: { targetId: " + targetId + ", targetType: " + targetType + " }");
        }

        // targetType must be devices, groups or tags. Any other value throws, but only once the
        // loop reaches a role, so on an empty map it passes silently.
        for (PermissionTargets p : permsByRole.values()) {
            List<UniId> ids = null;
            switch (targetType) {
                case "devices":
                    ids = p.devices;
                    break;
                case "groups":
                    ids = p.groups;
                    break;
                case "tags":
                    ids = p.tags;
                    break;
                default:
                    throw new IllegalArgumentException("Cannot clear permission for target type: " + targetType);
            }

            // List.remove drops only the first entry equal to targetId in each role.
            ids.remove(targetId);
        }

        empty = computeEmpty();
    }

    public synchronized void addPermission(String perm, UniId targetId, String targetType) {
        if (perm == null || targetId == null || targetType == null) {
            throw new IllegalArgumentException("Cannot add perm: { perm: " + perm + ", targetId: " + targetId + ", targetType: " + targetType + " }");
        }

        // avoid duplication permission between same targetId.
        removePermission(targetId, targetType);

        // Example: adding device D under role viewer while D sits under role editor first removes
        // D from editor, then creates the viewer entry if it is missing and appends D.
        PermissionTargets targets = permsByRole.get(perm);
        if (targets == null)
            permsByRole.put(perm, targets = new PermissionTargets());

        List<UniId> ids = null;
        switch (targetType) {
            case "devices":
                ids = targets.devices;
                break;
            case "groups":
                ids = targets.groups;
                break;
            case "tags":
                ids = targets.tags;
                break;
            default:
                // Because removePermission ran first, an unknown type throws here even when the
                // map was empty.
                throw new IllegalArgumentException("Cannot add permission for target type: " + targetType);
        }

        ids.add(targetId);
        empty = false;
    }

    public synchronized boolean isEmpty() {
        return empty;
    }

    private boolean computeEmpty() {
        for (PermissionTargets t : permsByRole.values()) {
            if (t != null && !t.isEmpty())
                return false;
        }
        return true;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        for (String key : permsByRole.keySet()) {
            PermissionTargets t = permsByRole.get(key);
            if (t != null) {
                try {
                    // Roles with null or empty targets are omitted; a failing put is printed and
                    // the loop continues.
                    if (!t.isEmpty())
                        json.put(key, t.toJson());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        return json;
    }
}
