/*
 * The platform jobs from the start, driven through the start runner against the stand-ins: the back
 * key reaching the page, the update check, the weather on the home page and a start when logged in.
 */
package com.oe.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.account.AccountManager;

import com.oe.platform.android.styles.sim.SimHomeFragment;
import com.oe.platform.android.styles.sim.SimMainFragment;
import com.oe.platform.android.util.UiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlatformJobsTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StartRunner.startStandIns();
    }

    /**
     * The test classes that start the app share one sandbox, whose singletons outlive a test: each
     * test starts, and leaves, with no one logged in, as on a first start.
     */
    @Before
    @After
    public void loggedOut() {
        AccountManager.getInstance().logout();
    }

    /** An earlier test's start checked for updates today: the next start is made the day's first. */
    private static void firstStartOfTheDay() {
        if (UiUtils.getContext() != null) UiUtils.putPrefLong("config", "last_check_update_app", 0);
    }

    @Test
    public void backGoesToThePageBeforeTheExitPrompt() throws Exception {
        StartRunner app = new StartRunner();
        app.launch();
        app.steps("wait:4000;tap:tvNotNow;wait:4000;tap:Devices;tap:iv_add;back");
        assertNull("the page's add menu takes the first back", ShadowToast.getTextOfLatestToast());
        app.perform("back");
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateCheckOffersANewerRelease() throws Exception {
        StartRunner app = new StartRunner();
        firstStartOfTheDay();
        app.perform("put:/app/update.json={\"versionCode\":10800,\"versionName\":\"1.8.0\",\"newFeature\":\"Scenes\","
                + "\"fileSize\":\"12 MB\",\"apkUrl\":\"\"}");
        app.launch();
        app.settle(1500);
        assertNotNull("update dialog", app.topDialog());
        assertTrue(app.screenText(), app.screenText().contains("Version: 1.8.0"));
        app.relaunch();
        app.settle(1500);
        assertNull("checked once a day", app.topDialog());
        app.perform("put:/app/update.json={\"versionCode\":10701,\"versionName\":\"1.7.1\",\"newFeature\":\"\",\"fileSize\":\"\",\"apkUrl\":\"\"}");
    }

    @Test
    public void homePageShowsTheWeatherAtTheUsersLocation() throws Exception {
        StartRunner app = new StartRunner();
        app.launch();
        app.steps("put:/weather/all={\"current\":{\"temperature\":{\"value\":\"21.6\",\"unit\":\"℃\"},"
                + "\"humidity\":{\"value\":\"40\",\"unit\":\"%\"},\"weather\":0}};wait:4000;tap:tvNotNow;wait:4000");
        assertTrue(app.shows(SimHomeFragment.class));
        // The user allows what the home page asks for, and the phone has a fix.
        app.steps("grant:READ_EXTERNAL_STORAGE,RECORD_AUDIO,ACCESS_FINE_LOCATION;location:48.2,16.4;wait:2000");
        assertEquals("21", ((TextView) app.find("tvTemp")).getText().toString());
        assertEquals("Clear", ((TextView) app.find("tvWeather")).getText().toString());
    }

    @Test
    public void startWhenLoggedInOpensTheMainPageOnTheUsersNetwork() throws Exception {
        String id = "user" + System.nanoTime() + "@example.com";
        StartRunner app = new StartRunner();
        app.launch();
        app.steps("wait:4000;tap:tvRegister;type:etAccount=" + id + ";tap:tvGet;wait:1500;tap:msg_confirm;type:etPassword=secret1;"
                + "type:etConfirm=secret1;type:etCode=@code:" + id + ";tap:tvFinish;wait:3000");
        app.steps("type:etAccount=" + id + ";type:etPassword=secret1;tap:tvLogin;wait:5000");
        assertTrue(app.screenText(), app.shows(SimMainFragment.class));
        String home = ((TextView) app.find("tvTitle")).getText().toString();
        app.steps("relaunch;wait:4000");
        assertTrue(app.screenText(), app.shows(SimMainFragment.class));
        assertEquals(home, ((TextView) app.find("tvTitle")).getText().toString());
        assertFalse(home.isEmpty());
    }
}
