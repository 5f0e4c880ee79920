/*
 * Round-trips the account payloads through org.json: what each fromJson reads, what toJson writes
 * back, and the defaults filled in for keys that are absent. NewUserInfo and UserSession are read
 * from hand-written or self-written JSON, AvatarUpdateInfo has to pass validate before its type
 * goes out, and the request classes nest the verification code under env.
 */
package app.api.payload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The keys the account server reads and writes: what each payload sends, and what it reads back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // App joins the build with the platform part
public class PayloadJsonTest {

    @Test
    public void userInfoWritesBackTheBaseInfoItRead() throws Exception {
        // The input has no avatarUri and an empty loginInfo, so the checks below show that a
        // missing string reads back as "" both in the rewritten baseInfo and in the parsed
        // loginInfo.
        NewUserInfo info = NewUserInfo.fromJson(new JSONObject("{\"baseInfo\":{\"nickName\":\"a\",\"gender\":\"F\",\"birthday\":5},\"loginInfo\":{}}"));
        JSONObject base = info.toJson().getJSONObject("baseInfo");

        assertEquals("a", base.getString("nickName"));
        assertEquals("", base.getString("avatarUri"));
        assertEquals("F", base.getString("gender"));
        assertEquals(5, base.getLong("birthday"));
        assertEquals("", info.loginInfo.status);
    }

    @Test
    public void sessionReadsBackWhatItWrites() throws Exception {
        UserSession session = new UserSession();
        session.userId = "u";
        session.tokens.accessToken = "a";
        session.tokens.expiresIn = 5;
        session.tokens.loginUtc = 7;

        UserSession back = UserSession.fromJson(session.toJson());
        assertEquals("u", back.userId);
        assertEquals("a", back.tokens.accessToken);
        assertEquals(5, back.tokens.expiresIn);
        assertEquals(7, back.tokens.loginUtc);
        // An object with no keys still yields a tokens group, but its accessToken stays null
        // rather than "".
        assertNull(UserSession.fromJson(new JSONObject("{}")).tokens.accessToken);
    }

    @Test
    public void avatarNeedsItsTypeAndSendsItAsMime() throws Exception {
        AvatarUpdateInfo avatar = new AvatarUpdateInfo();
        avatar.userId = "u";
        avatar.data = "ZA==";
        // An avatar with userId and data but no mimeType is rejected by validate with an
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AvatarUpdateInfo.validate(avatar));

        avatar.mimeType = "image/png";
        AvatarUpdateInfo.validate(avatar);
        // The mimeType field is written under the shorter key "mime".
        assertEquals("image/png", avatar.toJson().getString("mime"));
    }

    @Test
    public void requestsCarryTheCodeUnderEnvAndRepliesDefaultToOk() throws Exception {
        RegisterRequest register = new RegisterRequest();
        register.env.result = "123456";
        JSONObject json = register.toJson();
        assertEquals("123456", json.getJSONObject("env").getString("result"));
        // Nothing set status, yet a new RegisterRequest writes newUserInfo.loginInfo.status as
        // "normal"; an untouched ChangePasswordRequest still writes env, as an empty object.
        assertEquals("normal", json.getJSONObject("newUserInfo").getJSONObject("loginInfo").getString("status"));
        assertEquals(0, new ChangePasswordRequest().toJson().getJSONObject("env").length());

        // A reply without rspCode parses to 0, while a null object gives no status object at all.
        assertEquals(0, ResponseStatus.fromJson(new JSONObject("{\"reason\":\"x\"}")).rspCode);
        assertNull(ResponseStatus.fromJson(null));
    }
}
