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
}
