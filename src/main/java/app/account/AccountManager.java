/*
 * Holds the single process-wide account state (terminal id, display name, user info, token session
 * and login flag) and converts it to and from a JSON string. restoreFromCallback parses a saved
 * string in either the versioned format or the flat legacy one. It logs out when the saved flag is
 * false, the token has expired or the user id is missing; otherwise it reports 0 and asks the
 * AccountClient to refresh when expiry is within a day. setSession and updateLoginInfo fill state
 * after login, logout resets it, and serialize writes the versioned format back.
 */
package app.account;

import android.text.TextUtils;

import app.account.callback.RestoreCallback;
import app.api.payload.NewUserInfo;
import app.api.payload.UserSession;

import java.util.UUID;

import org.json.JSONObject;

public class AccountManager {
	/**
	 * Created eagerly at class load; getInstance never returns null.
	 */
	private static AccountManager INSTANCE = new AccountManager();

	String loginId;
	/**
	 * Random per process unless a restore supplies a saved value.
	 */
	private String termId = UUID.randomUUID().toString();
	@Deprecated
	public String userName = "";
	NewUserInfo userInfo = new NewUserInfo();
	UserSession tokenInfo = new UserSession();
	private boolean loggedIn = false;

	private AccountClient refresher = new AccountClient(this);

	private AccountManager() {
		loggedIn = false;
	}


	public static AccountManager getInstance() {
		return INSTANCE;
	}

	public static String getGlobalTermId() {
		return getInstance().termId;
	}

	public String getAccessToken() {
		return tokenInfo.tokens.accessToken;
	}

	/**
	 * Reads userId from the session being replaced, because getUserId still sees the old field, so
	 * the id survives a token update that lacks it.
	 */
	void setTokenInfo(UserSession tokenInfo) {
		tokenInfo.userId = getUserId();
		this.tokenInfo = tokenInfo;
	}

	public void restoreFrom(String from) {
		restoreFromCallback(from, null);
	}

	void setSession(String id, UserSession tokenInfo, NewUserInfo userInfo) {
		this.tokenInfo = tokenInfo;
		this.userInfo = userInfo;
		loginId = id;
		// Falls back to the login id when the profile name is empty.
		userName = TextUtils.isEmpty(userInfo.baseInfo.nickName) ? id : userInfo.baseInfo.nickName;
		loggedIn = true;
	}

	/**
	 * Callback codes: 0 for nothing saved or restored logged in, -2 for logged out, -1 when
	 * parsing or restoring throws; a no-op callback is substituted for null.
	 */
	public void restoreFromCallback(String from, RestoreCallback callback) {
		String msg = "Restore account from " + from;

		if (callback == null) {
			callback = new RestoreCallback() {
				@Override
				public void onRestored(int errorCode) {}
			};
		}
		// "{}" is what serialize returns on failure, so it restores as an empty state.
		if ("{}".equalsIgnoreCase(from) || TextUtils.isEmpty(from)) {
			callback.onRestored(0);
			return;
		}

		try {
			JSONObject accountJson = new JSONObject(from);

			// optString keeps the in-memory value when a key is missing.
			termId = accountJson.optString("termId", termId);
			userName = accountJson.optString("userName", userName);

			loggedIn = accountJson.optBoolean("isLogin", loggedIn);
			if (! loggedIn) {
				callback.onRestored(-2);
				logout();
				return;
			}

			// Only strings with a version key use the nested format.
			if (accountJson.has("version")) {
				readCurrentFormat(accountJson);
			} else {
				readLegacyFormat(accountJson);
			}

			// Both values are in milliseconds, e.g. loginUtc 1000 and expiresIn 3600000 expire
			// once the clock reaches 3601000.
			if (tokenInfo.tokens.loginUtc + tokenInfo.tokens.expiresIn <= System.currentTimeMillis()) {
				String warning = "Token from restore is expired"
						+ ", token info: " + tokenInfo
						+ ", timestamp: " + System.currentTimeMillis();
				loggedIn = false;
				logout();
			}

			if (tokenInfo.userId == null || "".equals(tokenInfo.userId)) {
				loggedIn = false;
				logout();
			}

			if (! loggedIn) {
				callback.onRestored(-2);

			} else {

				// refresh the session when the token expires within a day
				if (tokenInfo.tokens.loginUtc + tokenInfo.tokens.expiresIn <= System.currentTimeMillis() + 1000 * 60 * 60 * 24) {
					refresher.refreshSession(false, null);
				}
				callback.onRestored(0);
			}


		} catch (Throwable ex) {
			// Any Throwable, including malformed JSON, reports -1 and clears the login flag.
			callback.onRestored(-1);
			loggedIn = false;
			String errMsg = "restoreFrom() account failed"
					+ ", from: " + from
					+ ", error: " + ex;

			ex.printStackTrace();
		}

	}

	void updateLoginInfo(String displayname, String type, String id, String token, String refreshToken, long expiresIn) {
		userName = displayname;
		tokenInfo.userId = id;
		tokenInfo.tokens.accessToken = token;
		tokenInfo.tokens.refreshToken = refreshToken;
		// Caller gives seconds and the value is stored as milliseconds, e.g. 3600 becomes 3600000;
		// loginUtc is stamped now.
		tokenInfo.tokens.expiresIn = expiresIn * 1000;
		tokenInfo.tokens.loginUtc = System.currentTimeMillis();
		loggedIn = true;
	}

	private void readLegacyFormat(JSONObject accountJson) {
		tokenInfo.userId = accountJson.optString("userID", tokenInfo.userId);
		tokenInfo.tokens.accessToken = accountJson.optString("accessToken", tokenInfo.tokens.accessToken);
		// Legacy stores seconds, so the default divides the current milliseconds back to seconds
		// before the multiply.
		tokenInfo.tokens.expiresIn = 1000 * accountJson.optLong("accessTokenExpiresIn", tokenInfo.tokens.expiresIn / 1000);
		tokenInfo.tokens.refreshToken = accountJson.optString("refreshToken", tokenInfo.tokens.refreshToken);
	}

	private void readCurrentFormat(JSONObject accountJson) {
		// A missing tokenInfo marks the account logged out; a present but non-object value leaves
		// the session unchanged.
		if (accountJson.has("tokenInfo")) {
			JSONObject tokenInfoJson = accountJson.optJSONObject("tokenInfo");
			if (tokenInfoJson != null) {
				tokenInfo = UserSession.fromJson(tokenInfoJson);
			}
		} else {
			loggedIn = false;
		}
		if (accountJson.has("newUserInfo")) {
			JSONObject userInfoJson = accountJson.optJSONObject("newUserInfo");
			if (userInfoJson != null) {
				userInfo = NewUserInfo.fromJson(userInfoJson);
			}
		}
	}

	public String getPlaceholderId() {
		return "12345678-0000-0000-0000-000000000000";
	}

	public String getDisplayName() {
		// Precedence: login id, then the profile's e-mail, then its phone, then userName.
		if (! TextUtils.isEmpty(loginId)) {
			return loginId;
		}
		if (! TextUtils.isEmpty(userInfo.loginInfo.email)) {
			return userInfo.loginInfo.email;

		} else if (! TextUtils.isEmpty(userInfo.loginInfo.phone)) {
			return userInfo.loginInfo.phone;
		}
		return userName;
	}

	public AccountClient getRefresher() {
		return refresher;
	}

	public String getTermId() {
		return termId;
	}

	public UserSession getTokenInfo() {
		return tokenInfo;
	}

	public String getUserId() {
		return tokenInfo.userId;
	}

	public NewUserInfo getUserInfo() {
		return userInfo;
	}

	public boolean isGuest() {
		return "00000000-7F00-0000-0000-000100000000".equals(tokenInfo.userId);
	}

	public boolean isNormalLogin() {
		return loggedIn && "normal".equals(userInfo.loginInfo.status);
	}

	public void logout() {
		// The session objects are replaced with new empty ones rather than null, while userName
		// becomes null.
		userName = null;
		loginId = null;
		userInfo = new NewUserInfo();
		tokenInfo = new UserSession();
		loggedIn = false;
	}

	public String serialize() {
		try {
			JSONObject result = new JSONObject();
			// Version 2 makes a later restore take readCurrentFormat.
			result.put("version",       2);
			result.put("termId",        termId);
			result.put("userName",      userName);
			result.put("isLogin",       loggedIn);
			result.put("tokenInfo",     tokenInfo.toJson());
			result.put("newUserInfo",   userInfo.toJson());
			String str = result.toString();
			String msg = "TO save: " + str;
			return str;

		} catch (Throwable ex) {
			String err = "toSave() account failed"
					+ ", error: " + ex;
			ex.printStackTrace();
		}

		return "{}";
	}

	@Override
	public String toString() {
		return serialize();
	}
}
