/*
 * Exercises how AccountManager restores a saved account from JSON text, and how logout and
 * setSession change what it reports. restoreFromCallback passes each result code to a listener: 0
 * for a session kept, -2 for an expired or logged-out save, -1 for text that is not JSON.
 * restoreFrom reads an older flat layout with no version key. The one-week lifetime and the login
 * timestamp decide whether a saved session still counts.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.api.payload.NewUserInfo;
import app.api.payload.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Restoring the saved account at start: a valid session stays, an expired or unreadable one is dropped. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // App joins the build with the platform part
public class AccountManagerTest {
    /**
     * One week in milliseconds, 604,800,000.
     */
    private static final long WEEK = 7L * 24 * 60 * 60 * 1000;

    @Test
    public void restoreKeepsOnlyAReadableUnexpiredSession() throws Exception {
        AccountManager account = AccountManager.getInstance();
        // Logged in now with a one-week lifetime, so the token is still valid on restore.
        JSONObject tokens = new JSONObject().put("accessToken", "t").put("refreshToken", "r")
                .put("expiresIn", WEEK).put("loginUtc", System.currentTimeMillis());
        JSONObject saved = new JSONObject().put("version", 2).put("isLogin", true)
                .put("tokenInfo", new JSONObject().put("userId", "u1").put("tokens", tokens))
                .put("newUserInfo", new JSONObject().put("loginInfo", new JSONObject().put("status", "normal")));
        List<Integer> codes = new ArrayList<>();

        account.restoreFromCallback(saved.toString(), codes::add);
        assertEquals(Collections.singletonList(0), codes);
        assertTrue(account.isNormalLogin());
        assertEquals("u1", account.getUserId());

        // Changes the nested tokens object in place, which saved still holds; a login two weeks
        // ago plus a one-week lifetime ended a week ago.
        tokens.put("loginUtc", System.currentTimeMillis() - 2 * WEEK);
        codes.clear();
        account.restoreFromCallback(saved.toString(), codes::add);
        // Only the last reported code is checked here, not the whole list.
        assertEquals(-2, (int) codes.get(codes.size() - 1));
        assertFalse(account.isNormalLogin());

        codes.clear();
        account.restoreFromCallback("{not json", codes::add);
        assertEquals(Collections.singletonList(-1), codes);
    }

    @Test
    public void aLoggedOutSaveIsReportedOnceAndNotLoaded() throws Exception {
        AccountManager account = AccountManager.getInstance();
        // The tokens themselves are still valid; only isLogin false should stop the restore.
        JSONObject saved = new JSONObject().put("version", 2).put("isLogin", false)
                .put("tokenInfo", new JSONObject().put("userId", "u3").put("tokens", new JSONObject()
                        .put("accessToken", "t").put("expiresIn", WEEK).put("loginUtc", System.currentTimeMillis())));
        List<Integer> codes = new ArrayList<>();

        account.restoreFromCallback(saved.toString(), codes::add);
        assertEquals(Collections.singletonList(-2), codes);
        // The saved user id must not be taken over.
        assertNotEquals("u3", account.getUserId());
    }

    @Test
    public void logoutForgetsTheLoginId() {
        AccountManager account = AccountManager.getInstance();
        account.setSession("me@example.com", new UserSession(), new NewUserInfo());
        account.logout();
        // After logout the login id passed to setSession must no longer be shown.
        assertNotEquals("me@example.com", account.getDisplayName());
    }

    @Test
    public void legacyFormatGivesTheLifetimeInSeconds() throws Exception {
        AccountManager account = AccountManager.getInstance();
        // Clears any session left by an earlier test, so the restore starts from a logged-out
        // state.
        account.logout();
        // The older layout has no version key, a top-level userID and accessToken, and the
        // lifetime in seconds: WEEK / 1000 = 604,800.
        JSONObject saved = new JSONObject().put("isLogin", true).put("userID", "u2").put("accessToken", "t")
                .put("accessTokenExpiresIn", WEEK / 1000);

        account.restoreFrom(saved.toString());
        assertTrue(account.isNormalLogin());
        // Restoring must turn 604,800 seconds back into 604,800,000 milliseconds.
        assertEquals(WEEK, account.getTokenInfo().tokens.expiresIn);
    }
}
