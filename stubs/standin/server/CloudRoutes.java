/*
 * Stand-in for the network cloud (SysConfig.apiUrl: network/..., share/..., social/...,
 * /processor/..., /mdms/...), which can't be had here. It keeps networks in memory and does the
 * work the app's requests ask for: creating, listing and deleting networks; storing the
 * transactions members upload (each applied to the network's state, then handed to the other
 * members when they pull); building the configInfo/routeInfo/users/status snapshots from that
 * state; shares, join requests and their answers, temporary joins (through a share that ends);
 * device status, reachability and trigger history for /processor; product records and their icons
 * for /mdms. The app puts the user id in the "accessToken" field (ApiRequestHelper.buildRequest);
 * GET and DELETE carry the body as ?body=<json>.
 * Conflicts: a transaction older (occurUtc, then ver) than what is stored for its uri is not
 * applied and answered with rspCode 2 (superseded). The server's pushes (join requests, answers,
 * "new transactions") are kept per user; takePushes hands them to whatever delivers them to
 * CoreData.handleMessage.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each route goes to one synchronized handle. Icon paths are answered straight away with a PNG.
 * For other paths, handle trims and splits the path and reads the JSON body, taken from ?body= for
 * GET and DELETE. It takes the caller from accessToken and lets dispatch choose the operation by
 * first segment, segment count and method. A result that has no rspCode gets 0, and a null result
 * becomes HTTP 404 with NOT_FOUND. Uploaded transactions are applied to each network's state,
 * keyed by the trimmed uri, and logged with a strictly increasing serverUtc. A users/{id}
 * transaction adds, changes or removes a member, and a device runStatus fires matching online
 * triggers. Downloads return log entries from other users within the asked range. The configInfo,
 * routeInfo, status and processor answers are rebuilt from that state on every request. Member
 * changes, network deletes and join answers queue push messages per user until takePushes takes
 * them.
 */
public final class CloudRoutes {
    static final int OK = 0, BAD_DATA = 10000, NOT_FOUND = 31000, NET_NOT_EXIST = 231001, NET_EXISTS = 231002,
            USER_NOT_FOUND = 231003, USER_EXISTS = 231004, SHARE_NOT_EXIST = 231005, NO_ACCESS = 532001;
    /** The colour of every product icon the stand-in serves (ARGB). */
    public static final int ICON_COLOUR = 0xFF8E24AA;
    static final String OWNER = "network.user.role.owner", ADMIN = "network.user.role.admin",
            USER = "network.user.role.user";

    /** One stored resource of a network (a transaction's uri); value null = deleted. */
    private static final class Res {
        JSONObject value;
        long occurUtc, ver;
    }

    private static final class Network {
        final String id;
        JSONObject info = new JSONObject();
        final List<JSONObject> keys = new ArrayList<>();
        final Map<String, JSONObject> members = new LinkedHashMap<>();
        final Map<String, Res> state = new LinkedHashMap<>();
        final List<JSONObject> log = new ArrayList<>();
        final Map<String, JSONObject> joinRequests = new LinkedHashMap<>();
        final List<JSONObject> triggerHistory = new ArrayList<>();
        /** Joins through a share that ends, by share token: {tokenId, userId, joiner, permissions, start, expires, times}. */
        final Map<String, JSONObject> tempJoins = new LinkedHashMap<>();

        Network(String id) {
            this.id = id;
        }

        String owner() {
            return info.optString("ownerID");
        }

        boolean canManage(String user) {
            JSONObject m = members.get(user);
            return m != null && (OWNER.equals(m.optString("role")) || ADMIN.equals(m.optString("role")));
        }
    }

    private static final Map<String, Network> networks = new LinkedHashMap<>();
    private static final Map<String, JSONObject> shares = new HashMap<>();
    private static final Map<String, List<JSONObject>> pushes = new HashMap<>();
    private static long lastServerUtc;

    private CloudRoutes() {
    }

    static void install(HttpServer s) {
        StandInServer.route(s, "/network/", CloudRoutes::handle);
        StandInServer.route(s, "/share/", CloudRoutes::handle);
        StandInServer.route(s, "/social/", CloudRoutes::handle);
        StandInServer.route(s, "/processor/", CloudRoutes::handle);
        StandInServer.route(s, "/mdms/", CloudRoutes::handle);
    }

    /** The push messages ({uri, method, body}) waiting for a user, oldest first; they are removed. */
    public static synchronized List<JSONObject> takePushes(String userId) {
        List<JSONObject> l = pushes.remove(userId);
        return l == null ? new ArrayList<>() : l;
    }

    /** Forgets every network, share and push (between tests). */
    public static synchronized void reset() {
        networks.clear();
        shares.clear();
        pushes.clear();
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/mdms/icons/")) {
            byte[] png = icon();
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(png);
            }
            return;
        }
        // "/network/networks/{id}/users" -> ["network", "networks", id, "users"]
        String[] p = path.replaceAll("^/+|/+$", "").split("/+");
        JSONObject body;
        try {
            String text = method.equals("GET") || method.equals("DELETE")
                    ? StandInServer.query(ex, "body") : StandInServer.body(ex);
            body = text == null || text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            StandInServer.send(ex, 200, error(BAD_DATA).toString());
            return;
        }
        String user = body.optString("accessToken", "");
        JSONObject result;
        try {
            result = dispatch(method, p, body, user);
            if (result != null && !result.has("rspCode")) result.put("rspCode", OK);
        } catch (JSONException e) {
            result = error(BAD_DATA);
        }
        if (result == null) {
            StandInServer.send(ex, 404, error(NOT_FOUND).toString());
        } else {
            StandInServer.send(ex, 200, result.toString());
        }
    }

    private static JSONObject dispatch(String method, String[] p, JSONObject body, String user) throws JSONException {
        int n = p.length;
        if (p[0].equals("network") && n == 4 && p[1].equals("users") && p[3].equals("networks") && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (Network net : networks.values()) {
                if (net.members.containsKey(p[2])) list.put(baseInfo(net));
            }
            return new JSONObject().put("networks", list);
        }
        if (p[0].equals("network") && n >= 3 && p[1].equals("networks")) {
            Network net = networks.get(p[2]);
            if (n == 3 && method.equals("PUT")) return create(p[2], body, user);
            if (net == null) return error(NET_NOT_EXIST);
            if (!net.members.containsKey(user)) return error(NO_ACCESS);
            if (n == 3 && method.equals("DELETE")) return delete(net, user);
            if (n != 4) return null;
            switch (p[3]) {
                case "baseInfo":
                    if (method.equals("POST")) return rename(net, body, user);
                    return new JSONObject().put("networkConfig", baseInfo(net));
                case "configInfo":
                    return new JSONObject().put("networkConfig", configInfo(net));
                case "routeInfo":
                    return new JSONObject().put("networkConfig", new JSONObject().put("lans", lans(net)));
                case "users":
                    return new JSONObject().put("groupMembers", members(net));
                case "status":
                    return new JSONObject().put("networkConfig", new JSONObject().put("runStatus", runStatus(net)));
                case "transactions":
                    return method.equals("PUT") ? upload(net, body, user) : download(net, body, user);
                default:
                    return null;
            }
        }
        if (p[0].equals("network") && n == 3 && p[1].equals("shares")) {
            if (method.equals("PUT")) return putShare(p[2], body, user);
            if (method.equals("DELETE")) return joinByToken(p[2], user);
        }
        if (p[0].equals("share") && n >= 3 && p[1].equals("networks")) {
            Network net = networks.get(p[2]);
            if (net == null) return error(NET_NOT_EXIST);
            if (n == 5 && p[3].equals("shares") && method.equals("PUT")) return putShare(p[4], body, user);
            if (n == 3 && method.equals("GET")) return joinRequest(net, body, user);
            if (n == 5 && p[3].equals("requests") && method.equals("DELETE")) return answer(net, p[4], body, user);
            if (n == 4 && p[3].equals("tempJoins") && method.equals("GET")) return tempJoins(net, user, null);
            if (n == 5 && p[3].equals("tempJoins") && method.equals("DELETE")) return tempJoins(net, user, p[4]);
        }
        if (p[0].equals("social") && n == 5 && p[1].equals("groups") && p[3].equals("members")) {
            return groupMember(p[2], p[4], method, body, user);
        }
        if (p[0].equals("processor") && n == 4 && p[1].equals("networks")) {
            Network net = networks.get(p[2]);
            if (net == null) return error(NET_NOT_EXIST);
            switch (p[3]) {
                case "status":
                    return new JSONObject().put("status", processorStatus(net));
                case "reachable":
                    return new JSONObject().put("reachable", lans(net).length() > 0);
                case "triggerHistory":
                    return new JSONObject().put("triggerHistory", triggerHistory(net, body.optJSONObject("range")));
                default:
                    return null;
            }
        }
        if (p[0].equals("mdms") && n == 7 && p[1].equals("brandsByCode") && p[3].equals("deviceTypes") && p[5].equals("productsByCode")) {
            return product(p[2], p[4], p[6]);
        }
        return null;
    }

    // ---------------------------------------------------------------- networks

    private static JSONObject create(String id, JSONObject body, String user) throws JSONException {
        JSONObject req = body.optJSONObject("networkInfo");
        if (req == null || user.isEmpty()) return error(BAD_DATA);
        Network net = networks.get(id);
        if (net != null) return net.owner().equals(user) ? new JSONObject().put("networkInfo", baseInfo(net)) : error(NET_EXISTS);
        net = new Network(id);
        JSONObject info = net.info;
        info.put("networkID", id);
        info.put("name", req.optString("name", ""));
        info.put("labels", req.optString("labels", ""));
        info.put("ownerID", user);
        info.put("userGroupID", req.optString("userGroupID", id));
        info.put("usingGroup", req.optString("userGroupID", id));
        info.put("anonymousAccess", req.optBoolean("anonymousAccess", false));
        info.put("anonymousPsw", req.optString("anonymousPsw", ""));
        info.put("anonymousAction", req.optString("anonymousAction", "click"));
        info.put("createUtc", System.currentTimeMillis());
        JSONArray keys = req.optJSONArray("keyInfo");
        for (int i = 0; keys != null && i < keys.length(); i++) {
            JSONObject k = keys.getJSONObject(i);
            net.keys.add(new JSONObject().put("keyId", k.optString("keyID", k.optString("keyId")))
                    .put("keyType", k.optString("keyType")).put("key", k.optString("key")));
        }
        net.members.put(user, member(id, user, OWNER, new JSONObject()));
        networks.put(id, net);
        return new JSONObject().put("networkInfo", baseInfo(net));
    }

    private static JSONObject delete(Network net, String user) throws JSONException {
        if (!net.owner().equals(user)) return error(NO_ACCESS);
        networks.remove(net.id);
        shares.values().removeIf(s -> net.id.equals(s.optString("networkID")));
        for (String m : net.members.keySet()) {
            if (!m.equals(user)) push(m, "/share/networks/" + net.id, "DELETE", new JSONObject());
        }
        return new JSONObject();
    }

    private static JSONObject rename(Network net, JSONObject body, String user) throws JSONException {
        if (!net.canManage(user)) return error(NO_ACCESS);
        JSONObject fields = body.optJSONObject("networkInfo");
        for (Iterator<String> it = fields == null ? null : fields.keys(); it != null && it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("networkID") && !k.equals("ownerID")) net.info.put(k, fields.get(k));
        }
        notifyMembers(net, user, "/sync/networks/" + net.id + "/baseConf", "POST", new JSONObject());
        return new JSONObject();
    }

    private static JSONObject baseInfo(Network net) throws JSONException {
        return new JSONObject(net.info.toString());
    }

    private static JSONObject member(String netId, String user, String role, JSONObject permissions) throws JSONException {
        return new JSONObject().put("networkId", netId).put("userId", user).put("role", role)
                .put("permissions", permissions).put("userInfo", AccountRoutes.userInfo(user).toString());
    }

    private static JSONArray members(Network net) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject m : net.members.values()) {
            JSONObject copy = new JSONObject(m.toString());
            // UserRole reads permissions as text ({"permission": [targetIds]}).
            copy.put("permissions", m.optJSONObject("permissions") == null ? "{}" : m.getJSONObject("permissions").toString());
            list.put(copy);
        }
        return list;
    }

    // ---------------------------------------------------------------- transactions

    private static JSONObject upload(Network net, JSONObject body, String user) throws JSONException {
        JSONArray in = body.optJSONArray("transactions");
        JSONArray results = new JSONArray();
        boolean applied = false;
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject t = in.getJSONObject(i);
            int code = apply(net, t, user);
            if (code == OK) {
                JSONObject entry = new JSONObject(t.toString());
                entry.put("userID", user).put("ownerID", net.owner()).put("networkID", net.id)
                        .put("serverUtc", nextServerUtc());
                net.log.add(entry);
                applied = true;
            }
            results.put(new JSONObject().put("ID", t.optLong("ID")).put("rspCode", code));
        }
        if (applied) {
            notifyMembers(net, user, "/network/networks/" + net.id + "/transactions", "POST",
                    new JSONObject().put("token", user).put("pullDelay", 0));
        }
        return new JSONObject().put("transactions", results);
    }

    /** Applies one transaction to the network's state: 0 applied, 2 superseded by a newer change. */
    private static int apply(Network net, JSONObject t, String user) throws JSONException {
        String uri = t.getString("uri").replaceAll("^/+|/+$", "");
        String method = t.getString("method");
        long occur = t.optLong("occurUtc"), ver = t.optLong("ver");
        JSONObject value = t.has("value") ? new JSONObject(t.getString("value")) : new JSONObject();
        Res old = net.state.get(uri);
        if (old != null && (occur < old.occurUtc || (occur == old.occurUtc && ver < old.ver))) return 2;
        Res r = new Res();
        r.occurUtc = occur;
        r.ver = ver;
        switch (method) {
            case "DELETE":
                r.value = null;
                for (Map.Entry<String, Res> e : net.state.entrySet()) {
                    if (e.getKey().startsWith(uri + "/") && e.getValue().occurUtc <= occur) e.getValue().value = null;
                }
                break;
            case "MODIFY":
                r.value = old != null && old.value != null ? new JSONObject(old.value.toString()) : new JSONObject();
                for (Iterator<String> it = value.keys(); it.hasNext(); ) {
                    String k = it.next();
                    r.value.put(k, value.get(k));
                }
                break;
            default:
                r.value = value;
                break;
        }
        net.state.put(uri, r);
        String[] p = uri.split("/");
        if (p[0].equals("users") && p.length == 2 && !p[1].equals(net.owner())) {
            if (r.value == null) {
                net.members.remove(p[1]);
            } else {
                JSONObject perms = r.value.optJSONObject("permissions");
                net.members.put(p[1], member(net.id, p[1], r.value.optString("role", USER), perms == null ? new JSONObject() : perms));
            }
        }
        if (p[0].equals("devices") && p.length >= 3 && p[2].equals("runStatus") && r.value != null) {
            fireTriggers(net, p[1], occur);
        }
        return OK;
    }

    private static JSONObject download(Network net, JSONObject body, String user) throws JSONException {
        JSONObject range = body.optJSONObject("range");
        long from = range == null ? 0 : range.optLong("from"), to = range == null ? Long.MAX_VALUE : range.optLong("to");
        JSONArray out = new JSONArray();
        for (JSONObject e : net.log) {
            long at = e.getLong("serverUtc");
            if (at >= from && at <= to && !user.equals(e.optString("userID"))) out.put(e);
        }
        // the whole log is kept, so every range is answered from it and no full update is asked for
        return new JSONObject().put("transactions", out).put("reqFullUpdate", false);
    }

    private static long nextServerUtc() {
        lastServerUtc = Math.max(lastServerUtc + 1, System.currentTimeMillis());
        return lastServerUtc;
    }

    // ---------------------------------------------------------------- snapshots

    /** The live values of the resources "prefix/{id}" (exactly two segments), with idKey = id added. */
    private static List<JSONObject> resources(Network net, String prefix, String idKey) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (Map.Entry<String, Res> e : net.state.entrySet()) {
            String[] p = e.getKey().split("/");
            if (p.length == 2 && p[0].equals(prefix) && e.getValue().value != null) {
                list.add(new JSONObject(e.getValue().value.toString()).put(idKey, p[1]));
            }
        }
        return list;
    }

    /** The live values under "a/{id}/b/{sub}" for one id, with subKey = sub added. */
    private static JSONArray children(Network net, String a, String id, String b, String subKey) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Res> e : net.state.entrySet()) {
            String[] p = e.getKey().split("/");
            if (p.length == 4 && p[0].equals(a) && p[1].equals(id) && p[2].equals(b) && e.getValue().value != null) {
                list.put(new JSONObject(e.getValue().value.toString()).put(subKey, p[3]));
            }
        }
        return list;
    }

    private static JSONObject configInfo(Network net) throws JSONException {
        JSONObject c = new JSONObject();
        c.put("keyInfo", new JSONArray(net.keys));
        c.put("devices", new JSONArray(resources(net, "devices", "deviceId")));
        JSONArray groups = new JSONArray();
        for (JSONObject g : resources(net, "groups", "groupId")) groups.put(g.has("shortID") ? g.put("shortId", g.remove("shortID")) : g);
        c.put("groups", groups);
        JSONArray groupConfigs = new JSONArray(), timers = new JSONArray();
        for (Map.Entry<String, Res> e : net.state.entrySet()) {
            String[] p = e.getKey().split("/");
            if (p.length != 3 || !p[0].equals("devices") || e.getValue().value == null) continue;
            JSONObject v = new JSONObject(e.getValue().value.toString()).put("deviceId", p[1]);
            if (p[2].equals("groupConfig")) {
                // the sync takes a slot's index from its place in "items": each slot goes at its groupIdx
                JSONArray items = children(net, "devices", p[1], "groupSlots", "groupIdx"), slots = new JSONArray();
                for (int i = 0; i < items.length(); i++) slots.put(items.getJSONObject(i).getInt("groupIdx"), items.get(i));
                groupConfigs.put(v.put("items", slots));
            }
            if (p[2].equals("timerConfig")) timers.put(v.put("timers", children(net, "devices", p[1], "timers", "timerId")));
        }
        c.put("groupConfigs", groupConfigs);
        c.put("timers", timers);
        JSONArray tags = new JSONArray(), scenes = new JSONArray();
        for (JSONObject tag : resources(net, "tags", "tagId")) {
            tags.put(tag.put("items", children(net, "tags", tag.getString("tagId"), "targets", "targetId")));
        }
        for (JSONObject scene : resources(net, "scenes", "sceneId")) {
            scenes.put(scene.put("items", children(net, "scenes", scene.getString("sceneId"), "items", "itemId")));
        }
        c.put("tags", tags);
        c.put("scenes", scenes);
        c.put("onlineTimers", new JSONArray(resources(net, "onlineTimers", "createUtc")));
        c.put("onlineTriggers", new JSONArray(resources(net, "onlineTriggers", "createUtc")));
        return c;
    }

    private static JSONArray lans(Network net) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject lan : resources(net, "lans", "lanId")) {
            JSONArray hosts = new JSONArray();
            for (Map.Entry<String, Res> e : net.state.entrySet()) {
                String[] p = e.getKey().split("/");
                if (p.length == 4 && p[0].equals("routes") && p[3].equals(lan.getString("lanId")) && e.getValue().value != null) {
                    hosts.put(new JSONObject(e.getValue().value.toString()).put("hostId", p[1]));
                }
            }
            list.put(lan.put("hosts", hosts));
        }
        return list;
    }

    private static JSONArray runStatus(Network net) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Res> e : net.state.entrySet()) {
            String[] p = e.getKey().split("/");
            if (p.length >= 3 && p[0].equals("devices") && p[2].equals("runStatus") && e.getValue().value != null) {
                JSONObject v = new JSONObject(e.getValue().value.toString()).put("deviceId", p[1]).put("networkId", net.id);
                if (p.length == 4) v.put("type", p[3]);
                list.put(v);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- sharing

    private static JSONObject putShare(String shareId, JSONObject body, String user) throws JSONException {
        JSONObject info = body.optJSONObject("userRoleInfo");
        Network net = info == null ? null : networks.get(info.optString("networkID"));
        if (net == null) return error(NET_NOT_EXIST);
        if (!net.canManage(user)) return error(NO_ACCESS);
        shares.put(shareId, new JSONObject(info.toString()).put("from", user));
        return new JSONObject();
    }

    private static JSONObject joinByToken(String token, String user) throws JSONException {
        JSONObject share = shares.get(token);
        Network net = share == null ? null : networks.get(share.optString("networkID"));
        JSONObject cfg = share == null ? null : share.optJSONObject("shareConfig");
        long end = cfg == null ? 0 : cfg.optLong("endUtc");
        if (net == null || (end > 0 && System.currentTimeMillis() > end)) return error(SHARE_NOT_EXIST);
        if (!net.members.containsKey(user)) {
            JSONObject perms = share.optJSONObject("permissions");
            net.members.put(user, member(net.id, user, share.optString("role", USER), perms == null ? new JSONObject() : perms));
            notifyMembers(net, user, "/sync/networks/" + net.id + "/user", "POST", new JSONObject());
            if (end > 0) net.tempJoins.put(token, tempJoin(token, user, share, end));
        }
        JSONObject role = new JSONObject().put("role", share.optString("role", USER)).put("networkID", net.id)
                .put("shareConfig", new JSONObject().put("type", cfg == null ? "" : cfg.opt("type")));
        return new JSONObject().put("userRoleInfo", role);
    }

    private static JSONObject joinRequest(Network net, JSONObject body, String user) throws JSONException {
        if (user.isEmpty()) return error(BAD_DATA);
        if (net.members.containsKey(user)) return error(USER_EXISTS);
        JSONObject joiner = body.optJSONObject("joiner");
        joiner = joiner == null ? new JSONObject() : new JSONObject(joiner.toString());
        joiner.put("id", user);
        JSONObject req = new JSONObject().put("joiner", joiner)
                .put("permissions", body.optJSONObject("permissions") == null ? new JSONObject() : body.getJSONObject("permissions"))
                .put("createUtc", System.currentTimeMillis()).put("expiresInMs", 10 * 60 * 1000L);
        net.joinRequests.put(user, req);
        for (String m : net.members.keySet()) {
            if (net.canManage(m)) push(m, "/share/networks/" + net.id + "/requests/" + user, "PUT", req);
        }
        return new JSONObject();
    }

    private static JSONObject answer(Network net, String joinerId, JSONObject body, String user) throws JSONException {
        if (!net.canManage(user)) return error(NO_ACCESS);
        JSONObject req = net.joinRequests.remove(joinerId);
        if (req == null) return error(SHARE_NOT_EXIST);
        JSONObject permit = body.optJSONObject("permit");
        if (body.optBoolean("applied", false) && permit != null) {
            JSONObject perms = permit.optJSONObject("permissions");
            JSONObject m = member(net.id, joinerId, permit.optString("role", USER), perms == null ? new JSONObject() : perms);
            // the grant's term (ms, 0 for long term) is kept as the time the member's role ends
            if (permit.optLong("expires") > 0) m.put("quitUtc", System.currentTimeMillis() + permit.getLong("expires"));
            // a joiner the account server doesn't know is shown by the account its request gave
            String account = req.getJSONObject("joiner").optString("account");
            if (m.getString("userInfo").equals("{}") && !account.isEmpty()) {
                m.put("userInfo", new JSONObject().put(account.contains("@") ? "email" : "phone", account).toString());
            }
            net.members.put(joinerId, m);
            push(joinerId, "/share/networks/" + net.id, "PUT", new JSONObject());
            notifyMembers(net, joinerId, "/sync/networks/" + net.id + "/user", "POST", new JSONObject());
        } else {
            push(joinerId, "/share/networks/" + net.id, "DELETE", new JSONObject());
        }
        return new JSONObject();
    }

    /** A join through a share that ends at end: who joined (as the members list shows users), with what, until when. */
    private static JSONObject tempJoin(String token, String user, JSONObject share, long end) throws JSONException {
        JSONObject info = AccountRoutes.userInfo(user);
        String name = info.optString("nickName", info.optString("email", info.optString("phone", user)));
        long start = share.getJSONObject("shareConfig").optLong("startUtc", System.currentTimeMillis());
        JSONObject perms = share.optJSONObject("permissions");
        return new JSONObject().put("tokenId", token).put("userId", user).put("start", start).put("expires", end - start)
                .put("times", 1).put("permissions", perms == null ? new JSONObject() : perms)
                .put("joiner", new JSONObject().put("name", name).put("role", share.optString("role", USER)).put("avatarUrl", ""));
    }

    /** share/networks/{id}/tempJoins: a manager lists them (revoked null), or revokes one, whose joiner then leaves the network. */
    private static JSONObject tempJoins(Network net, String token, String revoked) throws JSONException {
        // the users page sends the session's access token, where the app's other requests send the user id
        if (!net.canManage(token) && !net.canManage(AccountRoutes.userOf(token))) return error(NO_ACCESS);
        if (revoked == null) return new JSONObject().put("tokens", new JSONArray(net.tempJoins.values()));
        JSONObject join = net.tempJoins.remove(revoked);
        if (join == null) return error(SHARE_NOT_EXIST);
        net.members.remove(join.getString("userId"));
        notifyMembers(net, "", "/sync/networks/" + net.id + "/user", "POST", new JSONObject());
        return new JSONObject();
    }

    /** social/groups/{userGroupID}/members/{uid}: POST changes role/nickName, DELETE removes the member. */
    private static JSONObject groupMember(String groupId, String uid, String method, JSONObject body, String user) throws JSONException {
        Network net = null;
        for (Network n : networks.values()) {
            if (groupId.equals(n.info.optString("userGroupID"))) net = n;
        }
        if (net == null) return error(NET_NOT_EXIST);
        JSONObject m = net.members.get(uid);
        if (m == null) return error(USER_NOT_FOUND);
        if (!net.canManage(user) && !uid.equals(user)) return error(NO_ACCESS);
        if (method.equals("DELETE")) {
            if (uid.equals(net.owner())) return error(NO_ACCESS);
            net.members.remove(uid);
        } else {
            JSONObject info = body.optJSONObject("userInfo");
            if (info != null && info.has("role")) m.put("role", info.getString("role"));
            if (info != null && info.has("nickName")) m.put("userInfo", new JSONObject().put("nickName", info.getString("nickName")).toString());
        }
        notifyMembers(net, user, "/sync/networks/" + net.id + "/user", "POST", new JSONObject());
        return new JSONObject();
    }

    // ---------------------------------------------------------------- processor, mdms

    /** One status row per device that has a run status: its shortId, the time, and the stored fields as tags. */
    private static JSONArray processorStatus(Network net) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Res> e : net.state.entrySet()) {
            String[] p = e.getKey().split("/");
            if (p.length < 3 || !p[0].equals("devices") || !p[2].equals("runStatus") || e.getValue().value == null) continue;
            Res dev = net.state.get("devices/" + p[1]);
            JSONObject row = new JSONObject(e.getValue().value.toString());
            row.put("shortId", dev == null || dev.value == null ? -1 : dev.value.optInt("shortId", -1));
            row.put("utc", e.getValue().occurUtc).put("ltUtc", e.getValue().occurUtc);
            list.put(row);
        }
        return list;
    }

    /** An online trigger whose source is the device fires when the device reports a run status. */
    private static void fireTriggers(Network net, String deviceId, long utc) throws JSONException {
        Res dev = net.state.get("devices/" + deviceId);
        int sid = dev == null || dev.value == null ? -1 : dev.value.optInt("shortId", -1);
        for (JSONObject trig : resources(net, "onlineTriggers", "createUtc")) {
            if (deviceId.equals(trig.optString("srcId")) || (sid >= 0 && sid == trig.optInt("srcSId", -2))) {
                net.triggerHistory.add(new JSONObject().put("sid", sid).put("utc", utc)
                        .put("createUtc", trig.get("createUtc")).put("name", trig.optString("name")).put("type", trig.optString("type")));
            }
        }
    }

    private static JSONArray triggerHistory(Network net, JSONObject range) {
        long start = range == null ? 0 : range.optLong("start"), end = range == null ? Long.MAX_VALUE : range.optLong("end", Long.MAX_VALUE);
        JSONArray list = new JSONArray();
        for (JSONObject h : net.triggerHistory) {
            long at = h.optLong("utc");
            if (at >= start && at <= end) list.put(h);
        }
        return list;
    }

    /** A product's icon (PNG): a disc of ICON_COLOUR on a clear ground. */
    private static byte[] icon() throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(ICON_COLOUR, true));
        g.fillOval(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** The product record for brand/type/product codes; the stand-in names products after their codes, its icon is served here. */
    private static JSONObject product(String brand, String type, String code) throws JSONException {
        int b, t, c;
        try {
            b = Integer.parseInt(brand);
            t = Integer.parseInt(type);
            c = Integer.parseInt(code);
        } catch (NumberFormatException e) {
            return error(BAD_DATA);
        }
        JSONObject brandJson = new JSONObject().put("code", b).put("status", "online")
                .put("name", new JSONObject().put("en", "Brand " + b)).put("company", new JSONObject().put("en", "Stand-in"))
                .put("desc", new JSONObject().put("en", "")).put("icon", new JSONObject());
        JSONObject productJson = new JSONObject().put("code", c).put("type", t).put("status", "online")
                .put("name", new JSONObject().put("en", "Product " + c)).put("desc", new JSONObject().put("en", ""))
                .put("icon", new JSONObject().put("en", StandInServer.baseUrl() + "/mdms/icons/" + t + ".png"));
        return new JSONObject().put("brand", brandJson).put("product", productJson);
    }

    // ---------------------------------------------------------------- helpers

    private static void push(String userId, String uri, String method, JSONObject body) throws JSONException {
        pushes.computeIfAbsent(userId, k -> new ArrayList<>())
                .add(new JSONObject().put("uri", uri).put("method", method).put("body", body));
    }

    private static void notifyMembers(Network net, String except, String uri, String method, JSONObject body) throws JSONException {
        for (String m : net.members.keySet()) {
            if (!m.equals(except)) push(m, uri, method, body);
        }
    }

    static JSONObject error(int code) {
        try {
            return new JSONObject().put("rspCode", code).put("reason", "error " + code).put("errorDispMsg", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
