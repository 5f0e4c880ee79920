/*
 * The base of the job test classes that start each test on a fresh install: the stand-ins' settings are set before the
 * app's classes load, each test logs out what an earlier test of the sandbox left, starts MainActivity and lets the
 * start come to the login page; after it the app is closed and logged out for the next test class of the sandbox.
 */
package com.oe.platform.android;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.account.AccountManager;

import com.oe.platform.android.styles.sim.SimMainFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class FreshStartTest {

    protected final StartRunner app = new StartRunner();

    @BeforeClass
    public static void standIns() throws Exception {
        StartRunner.startStandIns();
    }

    @Before
    public void start() throws Exception {
        AccountManager.getInstance().logout();
        app.launch();
        app.settle(3500);
    }

    @After
    public void close() {
        app.finish();
        AccountManager.getInstance().logout();
    }

    /** Registers the account with the code the stand-in sent, then logs in: the main frame with the user's home network. */
    protected void logIn(String email) throws InterruptedException {
        app.steps("tap:tvRegister;type:etAccount=" + email + ";tap:tvGet;wait:1500");
        app.steps("tap:msg_confirm;type:etPassword=secret-7;type:etConfirm=secret-7;type:etCode=@code:"
                + email + ";tap:tvFinish;wait:3000");
        logInAgain(email);
    }

    protected void logInAgain(String email) throws InterruptedException {
        app.steps("type:etAccount=" + email + ";type:etPassword=secret-7;tap:tvLogin;wait:6000");
        app.waitFor("the user's data loaded", () -> app.shows(SimMainFragment.class));
    }
}
