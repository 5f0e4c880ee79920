/*
 * Stand-in for the account server (ApiUrls: /v2/user/... and /v2/environment/owner/...), which
 * can't be had here. It keeps users (salted password hashes and profile), verification codes,
 * sessions and tokens in memory and checks them as the app's requests arrive: registering and
 * changing a password need the code sent for that login id, logging in needs the right password,
 * and every user request needs that session's current access or refresh token. Verification codes
 * are not mailed: they are printed on standard output. Token lifetimes are in milliseconds, as
 * AccountManager reads them. Replies are HTTP 200 with rspCode 0 or the account error code.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountRoutes {
    static final long TOKEN_MILLIS = 7L * 24 * 60 * 60 * 1000;
    static final long CODE_SECONDS = 300;

    private static final Map<String, User> usersByLoginId = new HashMap<>();
    private static final Map<String, User> usersById = new HashMap<>();
    /** Keyed by userId + "/" + termId: one session per user and terminal. */
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, Long> codeExpiry = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private static final class User {
        final String loginId;
        final String userId = UUID.randomUUID().toString();
        final String salt = UUID.randomUUID().toString();
        String passwordHash;
        final JSONObject baseInfo = new JSONObject();
        final JSONObject extendInfo = new JSONObject();
        final JSONObject loginInfo = new JSONObject();
        byte[] avatar;
        String avatarMime;
        int avatarVersion;

        User(String loginId) {
            this.loginId = loginId;
        }
    }

    private static final class Session {
        String accessToken;
        String refreshToken;
        long expiresAt;
    }

    private AccountRoutes() {
    }

    static void install(HttpServer s) {
        StandInServer.route(s, "/v2/user/", AccountRoutes::user);
        StandInServer.route(s, "/v2/environment/owner/", AccountRoutes::owner);
    }

    /** The last verification code sent to a login id, as a user would read it from the message. */
    public static synchronized String lastCode(String loginId) {
        return codes.get(loginId);
    }

    /** The user whose live session holds this access token, or null (the push channel's account). */
    public static synchronized String userOf(String accessToken) {
        for (Map.Entry<String, Session> e : sessions.entrySet()) {
            if (e.getValue().accessToken.equals(accessToken)) return e.getKey().substring(0, e.getKey().indexOf('/'));
        }
        return null;
    }

    private static synchronized void user(HttpExchange ex) throws IOException {
        // e.g. /v2/user/loginIds/{id}/sessions/{term} -> ["", "v2", "user", "loginIds", id, "sessions", term]
        String[] p = ex.getRequestURI().getPath().split("/");
        String method = ex.getRequestMethod();
        JSONObject body;
        try {
            String text = StandInServer.body(ex);
            body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            reply(ex, error(10000));
            return;
        }
        JSONObject result;
        try {
            if (p.length >= 5 && p[3].equals("loginIds")) {
                String loginId = p[4];
                if (p.length == 5 && method.equals("PUT")) {
                    result = register(loginId, body);
                } else if (p.length == 6 && p[5].equals("verifyCode") && method.equals("POST")) {
                    result = sendCode(loginId);
                } else if (p.length == 6 && p[5].equals("password") && method.equals("POST")) {
                    result = setPassword(loginId, body);
                } else if (p.length == 7 && p[5].equals("sessions") && method.equals("PUT")) {
                    result = login(loginId, p[6], body);
                } else {
                    result = null;
                }
            } else if (p.length >= 6 && p[3].equals("users") && usersById.containsKey(p[4])) {
                User u = usersById.get(p[4]);
                if (p.length == 7 && p[5].equals("sessions") && method.equals("DELETE")) {
                    result = logout(u, p[6], body);
                } else if (p.length == 8 && p[5].equals("sessions") && p[7].equals("tokens") && method.equals("POST")) {
                    result = refresh(u, p[6], body);
                } else if (p.length == 6 && p[5].equals("info")) {
                    result = info(u, method, ex, body);
                } else if (p.length == 6 && p[5].equals("avatar") && method.equals("POST")) {
                    result = uploadAvatar(u, body);
                } else if (p.length == 6 && p[5].equals("avatar") && method.equals("GET") && u.avatar != null) {
                    ex.getResponseHeaders().set("Content-Type", u.avatarMime);
                    ex.sendResponseHeaders(200, u.avatar.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(u.avatar);
                    }
                    return;
                } else {
                    result = null;
                }
            } else if (p.length >= 5 && p[3].equals("users")) {
                result = error(31003);
            } else {
                result = null;
            }
        } catch (JSONException e) {
            result = error(10000);
        }
        if (result == null) {
            StandInServer.send(ex, 404, error(31000).toString());
        } else {
            reply(ex, result);
        }
    }

    private static JSONObject sendCode(String loginId) throws JSONException {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(loginId, code);
        codeExpiry.put(loginId, System.currentTimeMillis() + CODE_SECONDS * 1000);
        System.out.println("[stand-in account server] verification code for " + loginId + ": " + code);
        return ok().put("expiresIn", CODE_SECONDS);
    }

    /** Checks and uses up the code sent to the login id; the body carries it as env.result. */
    private static boolean takeCode(String loginId, JSONObject body) {
        JSONObject env = body.optJSONObject("env");
        String given = env == null ? null : env.optString("result", null);
        Long expiry = codeExpiry.get(loginId);
        if (given == null || !given.equals(codes.get(loginId)) || expiry < System.currentTimeMillis()) {
            return false;
        }
        codes.remove(loginId);
        codeExpiry.remove(loginId);
        return true;
    }

    private static JSONObject register(String loginId, JSONObject body) throws JSONException {
        boolean email = loginId.contains("@");
        if (usersByLoginId.containsKey(loginId)) {
            return error(email ? 31004 : 31005);
        }
        JSONObject info = body.optJSONObject("newUserInfo");
        String password = info == null ? "" : info.optString("password");
        if (password.length() < 6 || password.length() > 31) {
            return error(11001);
        }
        if (!takeCode(loginId, body)) {
            return error(21001);
        }
        User u = new User(loginId);
        u.passwordHash = hash(u.salt, password);
        copy(info.optJSONObject("baseInfo"), u.baseInfo, "nickName", "gender", "birthday");
        copy(info.optJSONObject("extendInfo"), u.extendInfo, "lang", "region", "province", "city", "location");
        u.loginInfo.put("status", "normal").put(email ? "email" : "phone", loginId)
                .put("createUtc", System.currentTimeMillis());
        usersByLoginId.put(loginId, u);
        usersById.put(u.userId, u);
        return ok();
    }

    private static JSONObject setPassword(String loginId, JSONObject body) {
        User u = usersByLoginId.get(loginId);
        if (u == null) {
            return error(31002);
        }
        String password = body.optString("password");
        if (password.length() < 6 || password.length() > 31) {
            return error(11001);
        }
        if (!takeCode(loginId, body)) {
            return error(21001);
        }
        u.passwordHash = hash(u.salt, password);
        return ok();
    }

    private static JSONObject login(String loginId, String termId, JSONObject body) throws JSONException {
        User u = usersByLoginId.get(loginId);
        if (u == null) {
            return error(31002);
        }
        if (!u.passwordHash.equals(hash(u.salt, body.optString("password")))) {
            return error(33001);
        }
        Session s = new Session();
        sessions.put(u.userId + "/" + termId, s);
        return profile(u).put("userId", u.userId).put("tokens", issue(s));
    }

    private static JSONObject logout(User u, String termId, JSONObject body) {
        Session s = sessions.get(u.userId + "/" + termId);
        if (s == null || !s.accessToken.equals(body.optString("accessToken"))) {
            return error(32001);
        }
        sessions.remove(u.userId + "/" + termId);
        return ok();
    }

    private static JSONObject refresh(User u, String termId, JSONObject body) throws JSONException {
        Session s = sessions.get(u.userId + "/" + termId);
        if (s == null || !s.refreshToken.equals(body.optString("refreshToken"))) {
            return error(32007);
        }
        return ok().put("userId", u.userId).put("tokens", issue(s));
    }

    private static JSONObject info(User u, String method, HttpExchange ex, JSONObject body) throws JSONException {
        String token = method.equals("GET") ? StandInServer.query(ex, "accessToken") : body.optString("accessToken");
        if (!authorized(u, token)) {
            return error(32001);
        }
        if (method.equals("POST")) {
            copy(body.optJSONObject("baseInfo"), u.baseInfo, "nickName", "gender", "birthday");
            copy(body.optJSONObject("extendInfo"), u.extendInfo, "lang", "region", "province", "city", "location");
        }
        return profile(u);
    }

    private static JSONObject uploadAvatar(User u, JSONObject body) throws JSONException {
        if (!authorized(u, body.optString("accessToken"))) {
            return error(32001);
        }
        try {
            u.avatar = Base64.getDecoder().decode(body.optString("data"));
        } catch (IllegalArgumentException e) {
            return error(10000);
        }
        u.avatarMime = body.optString("mime", "image/png");
        String uri = StandInServer.baseUrl() + "/v2/user/users/" + u.userId + "/avatar?v=" + (++u.avatarVersion);
        u.baseInfo.put("avatarUri", uri);
        return ok().put("avatarUri", uri);
    }

    private static synchronized void owner(HttpExchange ex) throws IOException {
        String authTo = StandInServer.query(ex, "authTo");
        boolean known = authTo != null && (usersByLoginId.containsKey(authTo) || usersById.containsKey(authTo));
        try {
            reply(ex, known ? ok().put("expiresIn", TOKEN_MILLIS) : error(31002));
        } catch (JSONException e) {
            reply(ex, error(10000));
        }
    }

    private static boolean authorized(User u, String accessToken) {
        for (Map.Entry<String, Session> e : sessions.entrySet()) {
            Session s = e.getValue();
            if (e.getKey().startsWith(u.userId + "/") && s.accessToken.equals(accessToken)
                    && s.expiresAt > System.currentTimeMillis()) {
                return true;
            }
        }
        return false;
    }

    /** Gives the session new tokens, so the previous access and refresh tokens stop working. */
    private static JSONObject issue(Session s) throws JSONException {
        s.accessToken = UUID.randomUUID().toString();
        s.refreshToken = UUID.randomUUID().toString();
        s.expiresAt = System.currentTimeMillis() + TOKEN_MILLIS;
        return new JSONObject().put("accessToken", s.accessToken).put("refreshToken", s.refreshToken)
                .put("permissions", "user").put("expiresIn", TOKEN_MILLIS);
    }

    private static JSONObject profile(User u) throws JSONException {
        return ok().put("baseInfo", new JSONObject(u.baseInfo.toString()))
                .put("extendInfo", new JSONObject(u.extendInfo.toString()))
                .put("loginInfo", new JSONObject(u.loginInfo.toString()));
    }

    private static void copy(JSONObject from, JSONObject to, String... keys) throws JSONException {
        if (from == null) {
            return;
        }
        for (String key : keys) {
            if (from.has(key)) {
                to.put(key, from.get(key));
            }
        }
    }

    private static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok() {
        return error(0);
    }

    private static JSONObject error(int rspCode) {
        try {
            return new JSONObject().put("rspCode", rspCode);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange ex, JSONObject json) throws IOException {
        StandInServer.send(ex, 200, json.toString());
    }
}
