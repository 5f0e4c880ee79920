/*
 * The account jobs from the start: register with a verification code, log in by e-mail and by
 * phone with a country code, reset and change the password, the profile's nickname and avatar and log out,
 * each driven through the app's own pages against the stand-in account server, ending on the main frame.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oe.platform.android.FreshStartTest;

import org.junit.Test;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Objects;

import app.account.AccountManager;

/**
 * Each test drives app, the runner inherited from FreshStartTest, with semicolon-joined steps such
 * as type:field=text, tap: followed by a view id or a visible text, and wait: followed by
 * milliseconds.
 */
public class AccountJobsTest extends FreshStartTest {

    /** Registers through the register page: asks for a code, types it with the password, finishes. */
    private void register(String account, String loginId, String password) {
        // tvGet exists only on the register page, so a caller that is already there keeps its
        // state; logInByPhoneWithTheCountryPicked relies on this to keep the country it picked.
        if (app.find("tvGet") == null) app.steps("tap:tvRegister");
        // Asking for a code raises a dialog; msg_confirm dismisses it before the form is filled
        // in.
        app.steps("type:etAccount=" + account + ";tap:tvGet;wait:1500");
        // The code is fetched by loginId, which for a phone differs from the typed account:
        // "7911123456" typed under +44 is looked up as "+44-7911123456".
        app.steps("tap:msg_confirm;type:etPassword=" + password + ";type:etConfirm=" + password
                + ";type:etCode=@code:" + loginId + ";tap:tvFinish;wait:3000");
        assertTrue("back on the login page\n" + app.screenText(), app.shows(SimLoginFragment.class));
    }

    private void logIn(String account, String password) {
        app.steps("type:etAccount=" + account + ";type:etPassword=" + password + ";tap:tvLogin;wait:6000");
    }

    @Test
    public void registerWithCodeThenLogInByEmailReachesTheMainFrame() {
        register("ann@home.example", "ann@home.example", "secret-1");
        logIn("ann@home.example", "secret-1");
        assertTrue(app.screenText(), app.shows(SimMainFragment.class));
    }

    @Test
    public void logInByPhoneWithTheCountryPicked() {
        app.steps("tap:tvRegister");
        app.steps("tap:llLocale;tap:United Kingdom +44");
        // The country code is not typed into etAccount; it comes only from the locale picked
        // above.
        register("7911123456", "+44-7911123456", "secret-2");
        logIn("7911123456", "secret-2");
        assertTrue(app.screenText(), app.shows(SimMainFragment.class));
    }

    private void registerAndLogIn(String email, String password) {
        register(email, email, password);
        logIn(email, password);
        assertTrue(app.screenText(), app.shows(SimMainFragment.class));
    }

    /** Asks for a code on the open account page and finishes it with the new password. */
    private void finishWithCode(String email, String password, String done) {
        // Works on both the forgotten-password page and the profile's password page; both take the
        // account, the new password twice and a code.
        app.steps("type:etAccount=" + email + ";tap:tvGet;wait:1500;tap:msg_confirm");
        app.steps("type:etPassword=" + password + ";type:etConfirm=" + password + ";type:etCode=@code:"
                + email + ";tap:tvFinish;wait:800");
        // The done tip is checked 800 ms after finishing, while it still shows; only after
        // settling does the page return to login.
        assertTrue(app.screenText(), app.screenText().contains(done));
        app.settle(2500);
        assertTrue("back on the login page\n" + app.screenText(), app.shows(SimLoginFragment.class));
    }

    @Test
    public void wrongPasswordAndMalformedInputAreRefusedWithATip() {
        // An empty account is refused before the password is looked at.
        app.steps("type:etAccount=;tap:tvLogin");
        assertTrue(app.screenText(), app.screenText().contains("Enter the account"));
        // The 3-second wait lets the previous tip go away, so the next check cannot match stale
        // text; "12" is neither an e-mail address nor a phone number.
        app.steps("wait:3000;type:etAccount=12;type:etPassword=secret-3;tap:tvLogin");
        assertTrue(app.screenText(), app.screenText().contains("Enter an e-mail address or phone number"));
        app.steps("wait:3000");
        register("bob@home.example", "bob@home.example", "secret-3");
        // With a wrong password the user stays on the login page, and the refusal is shown there.
        app.steps("type:etAccount=bob@home.example;type:etPassword=wrong-pass;tap:tvLogin;wait:1000");
        assertTrue(app.screenText(), app.shows(SimLoginFragment.class) && app.screenText().contains("Password incorrect"));
        // The three-letter password "abc" trips the password-rule tip even though a code is filled
        // in.
        app.steps("wait:2000;tap:tvRegister;type:etAccount=cat@home.example;type:etPassword=abc;type:etConfirm=abc;"
                + "type:etCode=1;tap:tvFinish");
        assertTrue(app.screenText(), app.screenText().contains("The password must have"));
    }

    @Test
    public void registeringWithoutAPasswordAsksForThePassword() {
        // Without a password the page asks for it, and the account-format tip does not appear for
        // a well-formed e-mail address.
        app.steps("tap:tvRegister;type:etAccount=gil@home.example;tap:tvFinish");
        assertFalse(app.screenText(), app.screenText().contains("Enter an e-mail address or phone number"));
        assertTrue(app.screenText(), app.screenText().contains("Enter the password"));
    }

    @Test
    public void resetPasswordWithACodeThenLogInWithTheNewOne() {
        register("dan@home.example", "dan@home.example", "secret-4");
        // The forgotten-password page is completed by the same helper, and it ends back on the
        // login page.
        app.steps("tap:tvForget");
        finishWithCode("dan@home.example", "secret-44", "Reset done");
        logIn("dan@home.example", "secret-44");
        assertTrue(app.screenText(), app.shows(SimMainFragment.class));
    }

    /** A picture picked from the gallery is cropped (the uCrop stand-in), uploaded and shown as the new avatar. */
    @Test
    public void avatarPickedFromTheGalleryIsUploadedAndShown() throws Exception {
        registerAndLogIn("fay@home.example", "secret-6");
        // The URI before the upload; the wait below passes once it differs, and Objects.equals
        // tolerates it being null.
        String before = AccountManager.getInstance().getUserInfo().baseInfo.avatarUri;
        // A 300 by 200 all-red PNG that the pick step hands in as the gallery's answer.
        File picture = File.createTempFile("picked", ".png");
        picture.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            int[] red = new int[300 * 200];
            Arrays.fill(red, Color.RED);
            Bitmap.createBitmap(red, 300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The home page asks for storage (with the microphone and location); the gallery, then the crop page, answer.
        app.steps("grant:READ_EXTERNAL_STORAGE,RECORD_AUDIO,ACCESS_FINE_LOCATION;tap:tv4;tap:rl_account;tap:llAvatar;pick:" + picture);
        // Only proves the stored URI changed; the next wait proves the picture itself is drawn.
        app.waitFor("the avatar is uploaded", () -> !Objects.equals(before, AccountManager.getInstance().getUserInfo().baseInfo.avatarUri));
        // The picture comes in through Glide's cross-fade from the grey placeholder: the red picture picked shows.
        app.waitFor("the new avatar is shown", () -> {
            // Renders the avatar view into a bitmap of its own size and samples the centre pixel.
            ImageView avatar = (ImageView) app.find("ivAvatar");
            Bitmap drawn = Bitmap.createBitmap(avatar.getWidth(), avatar.getHeight(), Bitmap.Config.ARGB_8888);
            avatar.draw(new Canvas(drawn));
            int centre = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
            // A grey has near-equal channels, so it cannot pass red above 200 together with green
            // below 60; the loose bounds allow for scaling and the end of the cross-fade.
            return Color.red(centre) > 200 && Color.green(centre) < 60 && Color.blue(centre) < 60;
        });
    }

    @Test
    public void profileChangesTheNicknameAndThePasswordThenLogsOut() {
        registerAndLogIn("eve@home.example", "secret-5");
        app.steps("tap:tv4;tap:rl_account");
        assertTrue(app.screenText(), app.shows(UserInfoFragment.class));
        // The nickname is checked both on the page and in AccountManager, so a screen-only change
        // would fail.
        app.steps("tap:llNickName;type:msg_edit=Evie;tap:msg_confirm;wait:1500");
        assertEquals("Evie", ((TextView) app.find("tvNickName")).getText().toString());
        assertEquals("Evie", AccountManager.getInstance().getUserInfo().baseInfo.nickName);

        // Changing the password from the profile ends on the login page, so the test logs in again
        // with the new password before logging out.
        app.steps("tap:llPwd");
        finishWithCode("eve@home.example", "secret-55", "Reset done");
        logIn("eve@home.example", "secret-55");
        app.steps("tap:tv4;tap:rl_account;tap:tvLogout;tap:OK;wait:2000");
        assertTrue(app.screenText(), app.shows(SimLoginFragment.class));
        // After logout the account manager no longer reports a normal login, not just a different
        // page.
        assertFalse(AccountManager.getInstance().isNormalLogin());
    }
}
