/*
 * Sends account requests (login, logout, token refresh, profile, avatar, password, login-id
 * binding, authorization) to the server and applies the results to a shared AccountManager. Each
 * operation builds a JSON body, formats an ApiUrls template, and sends it asynchronously through
 * HttpManager. Each response handler follows the same order: pick a status code, update the
 * AccountManager only on success, call the caller's ResultCallback, then notify sessionEvents
 * listeners on success. onRemoteLogout links a server-reported invalid token to refreshSession and
 * to a forced local logout.
 */
package app.account;

import android.text.TextUtils;

import app.account.listener.ResultCallback;
import app.account.listener.SessionEvent;
import app.api.payload.AvatarUpdateInfo;
import app.api.payload.ChangePasswordRequest;
import app.api.payload.LoginRequest;
import app.api.payload.NewUserInfo;
import app.api.payload.RegisterRequest;
import app.api.payload.ResponseStatus;
import app.api.payload.UserProfile;
import app.api.payload.UserSession;

import com.ws.utils.DeviceInfo;
import com.ws.utils.ErrorCodes.CommonCodes;
import com.ws.utils.ListenerList;
import com.ws.utils.http.HttpClient;
import com.ws.utils.http.HttpManager;
import com.ws.utils.http.HttpMethod;
import com.ws.utils.http.HttpRequest;
import com.ws.utils.http.HttpResponse;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountClient {
    /**
     * Shared state read for tokens, user id and terminal id, and written by the response handlers;
     * every handler runs after the request returns, so it sees the state as it is at that time,
     * not as it was when the request was sent.
     */
    private final AccountManager session;
    /**
     * Listeners are notified only after the per-call ResultCallback has run, so a callback sees
     * the result before any listener does.
     */
    public final ListenerList<SessionEvent> sessionEvents = new ListenerList<>();

    AccountClient(AccountManager session) {
        this.session = session;
    }

    /**
     * Returns null when the key is absent; otherwise the value is lowercased and cut to 17
     * characters, e.g. a 20-character value keeps its first 17 and a 17-character value is
     * unchanged.
     */
    private String readDeviceField(final Map<String, String> map, final String key) {
        String value = map.get(key);
        if (value != null) {
            value = value.toLowerCase();
            if (value.length() > 16) {
                value = value.substring(0, 17);
            }
        }
        return value;
    }

    /**
     * A new map on every call, so a request can't change the headers of another request.
     */
    private HashMap<String, String> buildHeaders() {
        final HashMap<String, String> hdrs = new HashMap<>();
        hdrs.put("Accept-Language", Locale.getDefault().toString());
        hdrs.put("content-type", "application/json");
        return hdrs;
    }

    /**
     * Acts only on CommonCodes.invalidToken and never for the identifier that loginAsGuest
     * installs, since that session has no server token to refresh; the user id is read from
     * AccountManager.getInstance(), not from the injected session.
     */
    public void onRemoteLogout(int stateCode, String code, String message){
        if (CommonCodes.invalidToken == stateCode){
            if(!"00000000-7F00-0000-0000-000100000000".equalsIgnoreCase(AccountManager.getInstance().getUserId())){
                // Passing false leaves the onSessionRefreshFailed dispatch to this callback,
                // which sends it after the local logout.
                refreshSession(false, new ResultCallback() {
                    @Override
                    public void onSessionRefreshed(final int statusCode, final UserSession result, final ResponseStatus error) {
                        if(statusCode != CommonCodes.ok){
                            session.logout();
                            sessionEvents.dispatch(SessionEvent::onSessionRefreshFailed);
                        }
                    }
                });
            }
        }
    }

    //region Operations
    public void uploadAvatar(final AvatarUpdateInfo avatar, final ResultCallback callback) {
        // Validation runs before anything is sent, so an invalid avatar never reaches the network.
        AvatarUpdateInfo.validate(avatar);
        avatar.accessToken = session.getAccessToken();

        final String uri = String.format(ApiUrls.avatarUrl, avatar.userId);

        // If toJson throws, the stack trace is printed and nothing is sent, and the callback is
        // never called.
        try {
            final HttpRequest req = new HttpRequest(HttpMethod.POST, uri, buildHeaders(), avatar.toJson());
            HttpManager.getInstance().send(req, (HttpResponse response) -> {
                String avatarUri = null;
                ResponseStatus error = null;
                int code;
                if (response.isSuccess()) {
                    // A success response without rspCode is treated as STATUS_TIMEOUT, not as ok;
                    // every handler here except requestAuthorization uses the same fallback.
                    code = response.body.optInt("rspCode", HttpClient.STATUS_TIMEOUT);
                    if(code == CommonCodes.ok) {
                        avatarUri = response.body.optString("avatarUri");
                        // The cached avatar is updated before the callback runs, so the callback
                        // and listeners read the new value.
                        session.userInfo.baseInfo.avatarUri = avatarUri;
                    }
                    else {
                        error = ResponseStatus.fromJson(response.body);
                    }
                } else {
                    code = response.statusCode;
                }
                if (callback != null) {
                    callback.onAvatarUploaded(code, avatarUri, error);
                }
                if(code == CommonCodes.ok) {
                    sessionEvents.dispatch(SessionEvent::onAvatarChanged);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logout(final ResultCallback callback) {
        final String uri;

        // The guest identifier has no server session, so logout is completed locally. The callback
        // runs before session.logout here, but after it on the network path.
        if ("00000000-7F00-0000-0000-000100000000".equalsIgnoreCase(session.getUserId())) {
            if (callback != null) {
                callback.onLoggedOut(CommonCodes.ok, null);
            }
            session.logout();
            sessionEvents.dispatch(SessionEvent::onLoggedOut);
            return;
        }
        final JSONObject param = new JSONObject();
        // A JSONException here is printed and the DELETE is still sent, possibly with a partial
        // body.
        try {
            param.put("accessToken", session.tokenInfo.tokens.accessToken);
            param.put("refreshToken", session.tokenInfo.tokens.refreshToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        uri = String.format(ApiUrls.userSessionUrl, session.getUserId(), session.getTermId());
        final HttpRequest req = new HttpRequest(HttpMethod.DELETE, uri, buildHeaders(), param);
        HttpManager.getInstance().send(req, (HttpResponse response) -> {
            ResponseStatus error = null;
            int code;
            if (response.isSuccess()) {
                code = response.body.optInt("rspCode", HttpClient.STATUS_TIMEOUT);
                if(code != CommonCodes.ok) {
                    error = ResponseStatus.fromJson(response.body);
                }
            } else {
                code = response.statusCode;
            }
            // Local state is cleared only when the server confirms; on any failure the user stays
            // logged in.
            if(code == CommonCodes.ok) {
                session.logout();
            }
            if (callback != null) {
                callback.onLoggedOut(code, error);
            }
            if(code == CommonCodes.ok) {
                sessionEvents.dispatch(SessionEvent::onLoggedOut);
            }
        });
    }

    public void login(final String loginId, final LoginRequest request, final ResultCallback callback) {
        // This identifier skips the network and goes to loginAsGuest.
        if ("00000000-7F00-0000-0000-000100000000".equalsIgnoreCase(loginId)) {
            loginAsGuest(loginId, callback);
            return;
        }
        final String uri;

        request.clientId = session.getPlaceholderId();
        final Map<String, String> deviceMap = DeviceInfo.getDeviceInfo();
        request.termInfo = new LoginRequest.TermInfo();
        request.termInfo.manufacturer = readDeviceField(deviceMap, "brand");
        request.termInfo.deviceId = readDeviceField(deviceMap, "id");
        request.termInfo.model = readDeviceField(deviceMap, "model");
        request.termInfo.name = readDeviceField(deviceMap, "name");
        // readDeviceField returns null for a missing "os" key, and toLowerCase is then called on that
        // result.
        request.termInfo.os = readDeviceField(deviceMap, "os").toLowerCase();
        request.termInfo.version = readDeviceField(deviceMap, "version");
        request.termInfo.rom = readDeviceField(deviceMap, "rom");

        request.prefer = new LoginRequest.PreferInfo();
        request.prefer.lang = Locale.getDefault().toString();
        request.prefer.timezone = TimeZone.getDefault().getID();
        request.clientInfo.app.platform = "2";
        JSONObject param = null;
        try {
            param = request.toJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A body that could not be serialized ends the call without running the callback.
        if(param == null) {
            return;
        }

        uri = String.format(ApiUrls.loginIdSessionUrl, loginId, session.getTermId());
        final HttpRequest req = new HttpRequest(HttpMethod.PUT, uri, buildHeaders(), param);
        // The time is taken before sending, so loginUtc records when the request left, not when
        // the reply came back.
        final long utc = System.currentTimeMillis();
        HttpManager.getInstance().send(req, (HttpResponse response) -> {
            int code;
            // Shadows the AccountManager field inside this lambda; the stored state is reached as
            // this.session below.
            UserSession session = null;
            ResponseStatus error = null;
            if (response.isSuccess()) {
                code = response.body.optInt("rspCode", HttpClient.STATUS_TIMEOUT);
                if (code == CommonCodes.ok) {
                    session = UserSession.fromJson(response.body);
                    session.tokens.loginUtc = utc;
                    // An ok rspCode with no access token becomes STATUS_CANCELLED, and one with no
                    // user id becomes STATUS_SERVER_ERROR. In both cases nothing is stored and no
                    // event fires, but the callback still gets the parsed session.
                    if (TextUtils.isEmpty(session.tokens.accessToken)) {
                        code = HttpClient.STATUS_CANCELLED;
                    } else if (TextUtils.isEmpty(session.userId)) {
                        code = HttpClient.STATUS_SERVER_ERROR;
                    } else {
                        // The body is parsed again for storage, so setSession gets objects that
                        // are not the ones passed to the callback.
                        final NewUserInfo newInfo = NewUserInfo.fromJson(response.body);
                        final UserSession newSession = UserSession.fromJson(response.body);
                        newSession.tokens.loginUtc = utc;
                        this.session.setSession(loginId, newSession, newInfo);
                    }
                } else {
                    error = ResponseStatus.fromJson(response.body);
                }
            } else {
                code = response.statusCode;
            }
            if (callback != null) {
                callback.onLoggedIn(code, session, error);
            }
            if(code == CommonCodes.ok) {
                sessionEvents.dispatch(SessionEvent::onLoggedIn);
            }
        });
    }

    public void bindLoginId(final String loginId, final RegisterRequest request, final ResultCallback callback) {
        final String uri;

        // Without an explicit envId, the current terminal id is sent.
        if (request.env.envId == null) {
            request.env.envId = session.getTermId();
        }
        JSONObject param = null;
        try {
            param = request.toJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If serialization fails, the call returns and the callback is never invoked.
        if(param == null) {
            return;
        }

        uri = String.format(ApiUrls.loginIdUrl, loginId);

        final HttpRequest req = new HttpRequest(HttpMethod.PUT, uri, buildHeaders(), param);
        HttpManager.getInstance().send(req, (HttpResponse response) -> {
            int code;
            ResponseStatus error = null;
            if (response.isSuccess()) {
                code = response.body.optInt("rspCode", HttpClient.STATUS_TIMEOUT);
                if (code != CommonCodes.ok) {
                    error = ResponseStatus.fromJson(response.body);
                }
            } else {
                code = response.statusCode;
            }
            // Binding changes no local state and fires no event; only the callback reports it.
            if (callback != null) {
                callback.onBindResult(code, error);
            }
        });
    }

    /**
     * Asks the server to send a verification code to the login id (a phone number or an e-mail);
     * bindLoginId and changePassword then carry it as env.result. The callback gets the status code
     * and the code's lifetime in seconds, -1 when the reply has none.
     */
    public void requestVerifyCode(final String loginId, final ResultCallback callback) {
        final String uri = String.format(ApiUrls.verifyCodeUrl, loginId);
        final HttpRequest req = new HttpRequest(HttpMethod.POST, uri, buildHeaders(), new JSONObject());
        HttpManager.getInstance().send(req, (HttpResponse response) -> {
            int code;
            long expires = -1;
            if (response.isSuccess()) {
                code = response.body.optInt("rspCode", HttpClient.STATUS_TIMEOUT);
                expires = response.body.optLong("expiresIn", -1);
            } else {
                code = response.statusCode;
            }
            if (callback != null) {
                callback.onCodeResult(code, expires);
            }
        });
    }

    public void changePassword(final String userId, final ChangePasswordRequest request, final ResultCallback callback) {
        final String uri;
        uri = String.format(ApiUrls.passwordUrl, userId);

        // Same envId default as in bindLoginId.
        if (request.env.envId == null) {
            request.env.envId = session.getTermId();
        }

        final JSONObject param;
        try {
            param = request.toJson();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        final HttpRequest req = new HttpRequest(HttpMethod.POST, uri, buildHeaders(), param);
        HttpManager.getInstance().send(req, (HttpResponse response) -> {
            int code;
            ResponseStatus error = null;
            if (response.isSuccess()) {
                code = response.body.optInt("rspCode", HttpClient.STATUS_TIMEOUT);
                if (code != CommonCodes.ok) {
                    error = ResponseStatus.fromJson(response.body);
                }
            } else {
                code = response.statusCode;
            }
            if (callback != null) {
                callback.onPasswordChanged(code, error);
            }
        });
    }

    public void updateUserInfo(String userId, final UserProfile request, final ResultCallback callback) {
        final String uri;
        // The current token is added to the body, so the caller does not have to provide it.
        request.accessToken = session.getAccessToken();
        uri = String.format(ApiUrls.userInfoUrl, userId);

        final JSONObject param;
        try {
            param = request.toJson();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        final HttpRequest req = new HttpRequest(HttpMethod.POST, uri, buildHeaders(), param);
        HttpManager.getInstance().send(req, (HttpResponse response) -> {
            int code;
            NewUserInfo info = null;
            ResponseStatus error = null;

            // The locally held password is read when the reply arrives and copied onto both new
            // info objects, so replacing session.userInfo does not lose it.
            String password = session.userInfo.password;
            if (response.isSuccess()) {
                code = response.body.optInt("rspCode", HttpClient.STATUS_TIMEOUT);
                if (code != CommonCodes.ok) {
                    error = ResponseStatus.fromJson(response.body);
                } else {
                    info = NewUserInfo.fromJson(response.body);
                    // Replaces the whole cached userInfo with a second parse, kept separate from
                    // the object given to the callback.
                    session.userInfo = NewUserInfo.fromJson(response.body);

                    info.password = password;
                    session.userInfo.password = password;
                }
            } else {
                code = response.statusCode;
            }

            if (callback != null) {
                callback.onUserInfoUpdated(code, info, error);
            }
            if(code == CommonCodes.ok) {
                sessionEvents.dispatch(SessionEvent::onUserInfoChanged);
            }
        });
    }

    // Stores a local guest session without contacting the server.
    public void loginAsGuest(final String userId, final ResultCallback callback) {
        // Integer.MAX_VALUE is passed as the last argument. The callback always receives
        // CommonCodes.ok and a null error, and onLoggedIn always fires.
        session.updateLoginInfo(userId, "--", "00000000-7F00-0000-0000-000100000000", "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", Integer.MAX_VALUE);
        if (callback != null) {
            // The session handed back is session.tokenInfo as updateLoginInfo left it.
            callback.onLoggedIn(CommonCodes.ok, session.tokenInfo, null);
        }
        sessionEvents.dispatch(SessionEvent::onLoggedIn);
    }

    public void requestAuthorization(String authTo, String packageId, final ResultCallback callback) {
        final JSONObject param;
        final String uri;

        param = new JSONObject();
        try {
            param.put("type", "owner");
            param.put("authTo", authTo);
            // A null packageId leaves the key out of the body instead of writing a JSON null.
            if(packageId != null) {
                param.put("packageId", packageId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        uri = String.format(ApiUrls.ownerUrl, session.getTermId());
        // The JSON body goes with a GET request; how it is encoded is up to HttpRequest.
        final HttpRequest req = new HttpRequest(HttpMethod.GET, uri, buildHeaders(), param);
        HttpManager.getInstance().send(req, (HttpResponse response) -> {
            int code;
            long expires = -1;
            if (response.isSuccess()) {
                // No fallback here, so a missing rspCode reads as 0 and a missing expiresIn as 0.
                // When the HTTP call fails, expires stays -1.
                code = response.body.optInt("rspCode");
                expires = response.body.optLong("expiresIn");
            } else {
                code = response.statusCode;
            }

            if(callback != null) {
                callback.onAuthorizationGranted(code, expires);
            }
        });
    }

    /**
     * dispatchCallback only controls whether listeners hear about a failure; success always
     * dispatches onSessionRefreshed.
     */
    public void refreshSession(final boolean dispatchCallback, final ResultCallback callback) {
        final JSONObject param;

        param = new JSONObject();
        try {
            param.put("refreshToken", session.tokenInfo.tokens.refreshToken);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        final String uri;
        uri = String.format(ApiUrls.refreshTokenUrl, session.getUserId(), session.getTermId());
        final HttpRequest req = new HttpRequest(HttpMethod.POST, uri, buildHeaders(), param);
        HttpManager.getInstance().send(req, (HttpResponse response) -> {
            int code;
            UserSession session = null;
            ResponseStatus error = null;
            // Unlike login, the login time is taken when the response arrives.
            final long utc = System.currentTimeMillis();
            if (response.isSuccess()) {
                code = response.body.optInt("rspCode", HttpClient.STATUS_TIMEOUT);
                if (code == CommonCodes.ok) {
                    session = UserSession.fromJson(response.body);
                    // The stored user id is copied onto the parsed session, so the refreshed
                    // session stays tied to the current user.
                    session.userId = this.session.getUserId();
                    session.tokens.loginUtc = utc;
                    // An ok reply with an empty access token is downgraded to STATUS_CANCELLED and
                    // leaves the stored tokens unchanged.
                    if (TextUtils.isEmpty(session.tokens.accessToken)) {
                        code = HttpClient.STATUS_CANCELLED;
                    } else {
                        final UserSession newSession = UserSession.fromJson(response.body);
                        newSession.userId = this.session.getUserId();
                        newSession.tokens.loginUtc = utc;
                        // Only the token info is replaced; the user info is left as it was.
                        this.session.setTokenInfo(newSession);
                    }
                } else {
                    error = ResponseStatus.fromJson(response.body);
                }
            } else {
                code = response.statusCode;
            }
            if (callback != null) {
                callback.onSessionRefreshed(code, session, error);
            }
            if (code == CommonCodes.ok) {
                sessionEvents.dispatch(SessionEvent::onSessionRefreshed);
            }
            else if(dispatchCallback){
                sessionEvents.dispatch(SessionEvent::onSessionRefreshFailed);
            }
        });
    }
    //endregion

    public void grantOwnership(String loginId, ResultCallback callback) {
        // Passing null for packageId leaves that key out of the request body.
        requestAuthorization(loginId, null, callback);
    }

    public void fetchUserInfo(final String loginId, final ResultCallback callback) {
        final String uri;
        uri = String.format(ApiUrls.userInfoUrl, loginId);

        final JSONObject param;
        param = new JSONObject();
        try {
            param.put("accessToken", session.tokenInfo.tokens.accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        final HttpRequest req = new HttpRequest(HttpMethod.GET, uri, buildHeaders(), param);
        HttpManager.getInstance().send(req, (HttpResponse response) -> {
            int code;
            NewUserInfo info = null;
            ResponseStatus error = null;

            // Worked out when the reply arrives. Only a fetch for the current user updates the
            // cached userInfo and fires onUserInfoChanged; for other ids the info only goes to the
            // callback.
            final boolean echo = loginId.equals(session.getUserId());
            if (response.isSuccess()) {
                code = response.body.optInt("rspCode", HttpClient.STATUS_TIMEOUT);
                if (code == CommonCodes.ok) {
                    info = NewUserInfo.fromJson(response.body);
                    if(echo) {
                        session.userInfo = NewUserInfo.fromJson(response.body);
                    }
                } else {
                    error = ResponseStatus.fromJson(response.body);
                }
            } else {
                code = response.statusCode;
            }

            if (callback != null) {
                callback.onUserInfoFetched(code, info, error);
            }

            if(echo && code == CommonCodes.ok) {
                sessionEvents.dispatch(SessionEvent::onUserInfoChanged);
            }
        });
    }
}
