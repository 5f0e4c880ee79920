package com.ws.up.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.oe.platform.android.StartRunner;
import com.ws.up.base.comm.CommLan;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkEventDispatcher;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The SDK start through CoreData (a saved network and the selected one come back), the rules that
 * join the parts: a network's events reach the listeners registered with CoreData, and the keep-alive
 * detects the networks while the app is in the foreground.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // App joins the build with the platform part
public class CoreDataTest {
    private final String term = UUID.randomUUID().toString();

    @Before
    public void localUser() {
        CoreData.appContext = RuntimeEnvironment.getApplication();
        // Networks made while logged out belong to the local user.
        CoreData.getInstance().updateSession("", UniId.STAMP_ID.toString(), null, term);
    }

    private static GlobalNetwork create(CoreData core, String name) throws Exception {
        CompletableFuture<GlobalNetwork> created = new CompletableFuture<>();
        core.networkManager.createNetwork(name, (code, msg, net) -> created.complete(net));
        GlobalNetwork net = created.get(10, TimeUnit.SECONDS);
        assertNotNull(name + " not created", net);
        return net;
    }

    /** A new process: the next getInstance makes and starts CoreData again from what was saved. */
    private static CoreData restart() throws Exception {
        Field instance = CoreData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return CoreData.getInstance();
    }

    @Test
    public void startRestoresTheSavedNetworkAndSelectsItAgain() throws Exception {
        CoreData first = restart();
        GlobalNetwork home = create(first, "Home");
        GlobalNetwork office = create(first, "Office");
        assertTrue(first.networkManager.switchTo(home, false));
        first.settings.save();

        CoreData again = restart();

        assertTrue(again != first);
        GlobalNetwork current = again.getCurrentNetwork();
        assertNotNull("no network restored as current", current);
        assertEquals(home.getLocalId(), current.getLocalId());
        assertEquals("Home", current.getNetworkName());
        assertNotNull(again.networkManager.getNetwork(office.getLocalId()));
    }

    /** A save cut short leaves the storage file empty: the next start takes the settings from its backup. */
    @Test
    public void anEmptiedStorageFileIsRestoredFromItsBackup() throws Exception {
        CoreData first = restart();
        create(first, "Home");
        GlobalNetwork office = create(first, "Office");
        assertTrue(first.networkManager.switchTo(office, false));
        first.settings.save();
        first.settings.save(); // the second save keeps the first as storage.bk
        new java.io.FileOutputStream(new java.io.File(RuntimeEnvironment.getApplication().getDir("CoreData", 0), "storage")).close();

        GlobalNetwork current = restart().getCurrentNetwork();
        assertNotNull("no network restored as current", current);
        assertEquals(office.getLocalId(), current.getLocalId());
    }

    @Test
    public void networkEventsReachListenersRegisteredWithCoreData() throws Exception {
        CoreData core = CoreData.getInstance();
        List<GlobalNetwork> added = new CopyOnWriteArrayList<>();
        NetworkEventDispatcher.NoOpNetworkListener listener = new NetworkEventDispatcher.NoOpNetworkListener() {
            @Override
            public void onNetworkAdded(GlobalNetwork network) {
                added.add(network);
            }
        };
        core.networkListeners.add(listener);
        try {
            GlobalNetwork net = create(core, "Garden");
            assertTrue(added.contains(net));
        } finally {
            core.networkListeners.remove(listener);
        }
    }

    /**
     * The app in the foreground (as BaseActivity's onResume tells CoreData): the keep-alive runs the detection, so
     * the Wi-Fi the phone joins is found (its first run comes after 12 s with quickStart) without a page asking.
     */
    @Test
    public void inTheForegroundTheKeepAliveFindsTheWifiThePhoneJoins() throws Exception {
        CoreData core = CoreData.getInstance();
        SysConfig.quickStart = true;
        core.setAppState(3);
        try {
            StartRunner.wifi();
            long end = System.currentTimeMillis() + 25000;
            while (!knowsAWifi(core) && System.currentTimeMillis() < end) Thread.sleep(200);
            assertTrue("the Wi-Fi was not found", knowsAWifi(core));
        } finally {
            core.setAppState(4);
            SysConfig.quickStart = false;
        }
    }

    private static boolean knowsAWifi(CoreData core) {
        for (CommLan.LanInfo lan : core.comms.getLanInfoMap().values()) if (lan instanceof CommLan.ApInfo) return true;
        return false;
    }
}
