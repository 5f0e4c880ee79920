/*
 * Exercises registering, logging in and out, password change, token refresh, profile and avatar
 * updates and keep-alive through the AccountClient that AccountManager hands out, against the
 * server started by StandInServer. Each test opens a fresh account via newId and register, then
 * calls one client method through call. call blocks on a Reply callback until any of its result
 * methods fires, and hands back the status code. Login state is then read back from
 * AccountManager.getInstance(), which the client's replies are expected to update.
 */
package app.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.account.listener.ResultCallback;
import app.api.payload.AvatarUpdateInfo;
import app.api.payload.ChangePasswordRequest;
import app.api.payload.LoginRequest;
import app.api.payload.NewUserInfo;
import app.api.payload.RegisterRequest;
import app.api.payload.ResponseStatus;
import app.api.payload.UserProfile;
import app.api.payload.UserSession;

import base.common.cloud.session.SessionUtil;

import com.ws.utils.ErrorCodes.CommonCodes;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.AccountRoutes;
import standin.server.StandInServer;

/** The account jobs through AccountClient and AccountManager, against the stand-in account server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // App joins the build with the platform part
public class AccountClientTest {
    /**
     * Success code every step is compared against.
     */
    private static final int OK = CommonCodes.ok;

    /**
     * Runs once before any test and puts the server's URL in the standin.account.url property,
     * since nothing in the tests passes the URL along.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("standin.account.url", StandInServer.start());
    }

    @Test
    public void registerThenLogIn() {
        String id = newId();
        assertEquals(OK, register(id, "secret1"));
        assertEquals(OK, logIn(id, "secret1"));

        // The login made through the client must show up on the instance getInstance returns, with
        // the login id as display name and a non-empty access token.
        AccountManager account = AccountManager.getInstance();
        assertTrue(account.isNormalLogin());
        assertEquals(id, account.getDisplayName());
        assertFalse(account.getAccessToken().isEmpty());
    }

    @Test
    public void registeringNeedsTheCodeSentToThatId() {
        String id = newId();
        // A code is requested but deliberately not used, so the bind below must fail.
        assertEquals(OK, call(r -> client().requestVerifyCode(id, r)));
        RegisterRequest request = new RegisterRequest();
        request.newUserInfo.password = "secret1";
        request.env.result = "wrong";

        // bindLoginId with the wrong code must report 21001, and the later login must report 31002
        // instead of OK, showing no account came into being.
        assertEquals(21001, call(r -> client().bindLoginId(id, request, r)));
        assertEquals(31002, logIn(id, "secret1"));
    }

    @Test
    public void wrongPasswordIsRefused() {
        String id = newId();
        register(id, "secret1");
        // Logs out first, so the failed login is checked from a logged-out state and must leave it
        // that way.
        AccountManager.getInstance().logout();

        assertEquals(33001, logIn(id, "secret2"));
        assertFalse(AccountManager.getInstance().isNormalLogin());
    }

    @Test
    public void changedPasswordReplacesTheOldOne() {
        String id = newId();
        register(id, "secret1");
        assertEquals(OK, call(r -> client().requestVerifyCode(id, r)));
        ChangePasswordRequest request = new ChangePasswordRequest();
        request.password = "secret2";
        // lastCode reads the code the server issued for this id by the requestVerifyCode just
        // above, so the change request carries a valid one.
        request.env.result = AccountRoutes.lastCode(id);

        assertEquals(OK, call(r -> client().changePassword(id, request, r)));
        assertEquals(33001, logIn(id, "secret1"));
        assertEquals(OK, logIn(id, "secret2"));
    }

    @Test
    public void refreshReplacesTheTokens() {
        AccountManager account = loggedIn();
        String before = account.getAccessToken();

        // After the refresh the token must differ, and fetchUserInfo must still succeed, so the
        // server accepts the new token.
        assertEquals(OK, call(r -> client().refreshSession(false, r)));
        assertNotEquals(before, account.getAccessToken());
        assertEquals(OK, call(r -> client().fetchUserInfo(account.getUserId(), r)));
    }

    @Test
    public void logOutEndsTheSessionOnTheServerToo() {
        AccountManager account = loggedIn();
        // Snapshot of the logged-in tokens, taken before logout clears them locally.
        String saved = account.serialize();

        assertEquals(OK, call(r -> client().logout(r)));
        assertFalse(account.isNormalLogin());
        // Puts the old tokens back locally, so the refresh can only fail because the server ended
        // the session, with 32007.
        account.restoreFrom(saved);
        assertEquals(32007, call(r -> client().refreshSession(false, r)));
    }

    @Test
    public void nicknameIsKeptByTheServer() {
        AccountManager account = loggedIn();
        UserProfile profile = new UserProfile();
        profile.baseInfo = new NewUserInfo.BaseInfo();
        profile.baseInfo.nickName = "Lamp fan";

        assertEquals(OK, call(r -> client().updateUserInfo(account.getUserId(), profile, r)));
        // Clears the local nickname, so the assertion below passes only if fetchUserInfo reloaded
        // it from the server.
        account.getUserInfo().baseInfo.nickName = null;
        assertEquals(OK, call(r -> client().fetchUserInfo(account.getUserId(), r)));
        assertEquals("Lamp fan", account.getUserInfo().baseInfo.nickName);
    }

    @Test
    public void uploadedAvatarIsServedAtItsUri() throws Exception {
        AccountManager account = loggedIn();
        // Any bytes do here; the test only checks that the server returns exactly what was
        // uploaded.
        byte[] image = "not really a png".getBytes(StandardCharsets.UTF_8);
        AvatarUpdateInfo avatar = new AvatarUpdateInfo();
        avatar.userId = account.getUserId();
        avatar.mimeType = "image/png";
        avatar.data = Base64.getEncoder().encodeToString(image);

        assertEquals(OK, call(r -> client().uploadAvatar(avatar, r)));
        // uploadAvatar is expected to have stored the new URI in the local user info; reading it
        // back must give the same bytes.
        try (InputStream in = new URL(account.getUserInfo().baseInfo.avatarUri).openStream()) {
            assertArrayEquals(image, in.readAllBytes());
        }
    }

    @Test
    public void keepAliveRefreshesATokenAboutToExpire() throws Exception {
        AccountManager account = loggedIn();
        String before = account.getAccessToken();
        // Shrinks the stored token lifetime so that keepAlive, called with 300_000, is expected to
        // find the token due for refresh.
        account.getTokenInfo().tokens.expiresIn = 60_000;

        SessionUtil.keepAlive(new String[]{account.getUserId()}, 300_000);
        // The refresh happens in the background, so the token is polled up to 100 times at 100 ms,
        // about ten seconds, before the check.
        for (int i = 0; i < 100 && before.equals(account.getAccessToken()); i++) {
            Thread.sleep(100);
        }
        assertNotEquals(before, account.getAccessToken());
    }

    @Test
    public void refusedRefreshAfterAnInvalidTokenLogsOut() throws Exception {
        AccountManager account = loggedIn();
        // A refresh token the server will refuse, so the refresh that the invalid-token notice
        // starts fails and the client must log out.
        account.getTokenInfo().tokens.refreshToken = "stale";

        client().onRemoteLogout(CommonCodes.invalidToken, "token", "expired");
        // Polls for up to about ten seconds, as the logout follows an asynchronous refresh.
        for (int i = 0; i < 100 && account.isNormalLogin(); i++) {
            Thread.sleep(100);
        }
        assertFalse(account.isNormalLogin());
    }

    private static AccountClient client() {
        // Every request goes through the AccountClient the manager holds, the same one that
        // updates its login state.
        return AccountManager.getInstance().getRefresher();
    }

    private static String newId() {
        // The nanoTime suffix gives each test its own new account instead of one another test
        // already registered.
        return "user" + System.nanoTime() + "@example.com";
    }

    /** A new user, registered and logged in. */
    private static AccountManager loggedIn() {
        String id = newId();
        register(id, "secret1");
        logIn(id, "secret1");
        return AccountManager.getInstance();
    }

    private static int register(String loginId, String password) {
        // Fetches a code first and passes the one the server issued for this id, so registration
        // succeeds unless the server rejects something else.
        assertEquals(OK, call(r -> client().requestVerifyCode(loginId, r)));
        RegisterRequest request = new RegisterRequest();
        request.newUserInfo.password = password;
        request.env.result = AccountRoutes.lastCode(loginId);
        return call(r -> client().bindLoginId(loginId, request, r));
    }

    private static int logIn(String loginId, String password) {
        LoginRequest request = new LoginRequest();
        request.password = password;
        return call(r -> client().login(loginId, request, r));
    }

    /** Sends one request and waits for the status code its callback reports. */
    private static int call(Consumer<ResultCallback> request) {
        // A new Reply per request, since its latch can be counted down only once.
        Reply reply = new Reply();
        request.accept(reply);
        try {
            // Fails with "no reply" if no callback arrives within ten seconds; an interrupt is
            // rethrown as AssertionError so the test fails.
            assertTrue("no reply", reply.done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Reading code without locking is fine: the write before countDown happens-before await
        // returns.
        return reply.code;
    }

    /**
     * Routes every result callback to set, so call works with any client method whatever callback
     * it fires.
     */
    private static final class Reply extends ResultCallback {
        final CountDownLatch done = new CountDownLatch(1);
        int code;

        private void set(int code) {
            // code is stored before the latch opens, so the waiting thread sees the value.
            this.code = code;
            done.countDown();
        }

        @Override public void onLoggedIn(int code, UserSession session, ResponseStatus error) { set(code); }
        @Override public void onLoggedOut(int code, ResponseStatus error) { set(code); }
        @Override public void onSessionRefreshed(int code, UserSession session, ResponseStatus error) { set(code); }
        @Override public void onCodeResult(int code, long expirySeconds) { set(code); }
        @Override public void onBindResult(int code, ResponseStatus error) { set(code); }
        @Override public void onPasswordChanged(int code, ResponseStatus error) { set(code); }
        @Override public void onUserInfoFetched(int code, NewUserInfo info, ResponseStatus error) { set(code); }
        @Override public void onUserInfoUpdated(int code, NewUserInfo info, ResponseStatus error) { set(code); }
        @Override public void onAvatarUploaded(int code, String avatarUri, ResponseStatus error) { set(code); }
    }
}
