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
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import app.account.AccountManager;
import app.account.listener.ResultCallback;
import app.api.payload.RegisterRequest;
import app.api.payload.ResponseStatus;

import com.oe.platform.android.styles.sim.SimHomeFragment;
import com.oe.platform.android.styles.sim.SimMainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.server.AccountRoutes;
import standin.server.StandInServer;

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
        put("/app/update.json", "{\"versionCode\":10800,\"versionName\":\"1.8.0\",\"newFeature\":\"Scenes\","
                + "\"fileSize\":\"12 MB\",\"apkUrl\":\"\"}");
        StartRunner app = new StartRunner();
        app.launch();
        app.settle(1500);
        assertNotNull("update dialog", app.topDialog());
        assertTrue(app.screenText(), app.screenText().contains("Version: 1.8.0"));
        put("/app/update.json", "{\"versionCode\":10701,\"versionName\":\"1.7.1\",\"newFeature\":\"\",\"fileSize\":\"\",\"apkUrl\":\"\"}");
    }

    @Test
    public void homePageShowsTheWeatherAtTheUsersLocation() throws Exception {
        put("/weather/all", "{\"current\":{\"temperature\":{\"value\":\"21.6\",\"unit\":\"℃\"},"
                + "\"humidity\":{\"value\":\"40\",\"unit\":\"%\"},\"weather\":0}}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.2);
        here.setLongitude(16.4);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        StartRunner app = new StartRunner();
        app.launch();
        app.steps("wait:4000;tap:tvNotNow;wait:4000");
        assertTrue(app.shows(SimHomeFragment.class));
        // A change of the Wi-Fi state has the home page locate the user again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        app.settle(2000);
        assertEquals("21", ((TextView) app.find("tvTemp")).getText().toString());
        assertEquals("Clear", ((TextView) app.find("tvWeather")).getText().toString());
    }

    @Test
    public void startWhenLoggedInOpensTheMainPageOnTheUsersNetwork() throws Exception {
        String id = "user" + System.nanoTime() + "@example.com";
        StartRunner app = new StartRunner();
        app.launch();
        register(id, "secret1");
        app.steps("wait:4000;type:etAccount=" + id + ";type:etPassword=secret1;tap:tvLogin;wait:5000");
        assertTrue(app.screenText(), app.shows(SimMainFragment.class));
        String home = ((TextView) app.find("tvTitle")).getText().toString();
        app.relaunch();
        app.settle(4000);
        assertTrue(app.screenText(), app.shows(SimMainFragment.class));
        assertEquals(home, ((TextView) app.find("tvTitle")).getText().toString());
        assertFalse(home.isEmpty());
    }

    /** An account on the stand-in account server (the register page is the account screens' job). */
    private static void register(String loginId, String password) throws Exception {
        CountDownLatch sent = new CountDownLatch(1), bound = new CountDownLatch(1);
        AccountManager.getInstance().getRefresher().requestVerifyCode(loginId, new ResultCallback() {
            @Override public void onCodeResult(int code, long expirySeconds) { sent.countDown(); }
        });
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        RegisterRequest request = new RegisterRequest();
        request.newUserInfo.password = password;
        request.env.result = AccountRoutes.lastCode(loginId);
        AccountManager.getInstance().getRefresher().bindLoginId(loginId, request, new ResultCallback() {
            @Override public void onBindResult(int code, ResponseStatus error) { bound.countDown(); }
        });
        assertTrue(bound.await(10, TimeUnit.SECONDS));
    }

    /** Puts a body on a stand-in route, as its owner would publish it. */
    private static void put(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.start() + path).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }
}
