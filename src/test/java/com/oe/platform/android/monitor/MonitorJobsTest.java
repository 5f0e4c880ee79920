/*
 * Monitor jobs from the start, driven through MainActivity as the local user ("Not now")
 * against the stand-ins: a light, a pollution sensor and a mesh gateway on the stand-in mesh, added
 * by the Bluetooth scan. Music to lights (the light page's Music tab turns the microphone's sound
 * into the stand-in light's colour), then the data center's live monitor, history and maintenance.
 * The app starts once for the class, in its first test (the stand-in mesh bridges only the
 * sandbox's first start, so the job that talks to a device runs first); each test begins on the
 * main frame.
 */
package com.oe.platform.android.monitor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.oe.platform.android.StartRunner;
import com.oe.platform.android.styles.sim.AbnormalDeviceFragment;
import com.oe.platform.android.styles.sim.MainDataFragment;
import com.ws.up.base.comm.MeshLan;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import standin.mesh.StandInLight;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonitorJobsTest {

    private static StartRunner app;
    private static StandInLight light, gateway;

    @BeforeClass
    public static void standIns() throws Exception {
        StartRunner.startStandIns();
    }

    /** Starts the app as the local user with one stand-in mesh device of each type, added by the scan. */
    static StartRunner startWith(List<Integer> types) throws Exception {
        StartRunner app = new StartRunner();
        app.launchAndAddFoundDevices(types);
        app.steps("back;tap:tv1");
        return app;
    }

    static GlobalNetwork home() {
        return CoreData.getInstance().getCurrentNetwork();
    }

    static String name(StandInLight device) {
        return home().getConfigOrLocal(device.id).deviceName;
    }

    @Before
    public void onTheMainFrame() throws Exception {
        if (app == null) {
            app = startWith(Arrays.asList(DeviceTypes.LightTypes.rgbcw, DeviceTypes.SensorTypes.pollution, DeviceTypes.DeviceTypeIds.meshTcpGateway));
            light = app.mesh.lights.get(0);
            gateway = app.mesh.lights.get(2);
        }
        for (int i = 0; i < 6 && app.find("tv4") == null; i++) app.steps("back");
        app.steps("tap:tv1");
    }

    @Test
    public void aLoudSoundOnTheMusicTabColoursTheLight() throws Exception {
        // The app's own context: Robolectric gives each later test a new application.
        shadowOf(app.activity().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A loud square wave on the microphone.
        app.steps("mic:61;tap:" + name(light) + ";wait:2000;tap:Music;wait:1000");
        assertTrue(app.shows(MusicFragment.class));
        app.steps("tap:iv_sound");
        app.waitFor("loud music makes the light a bright purple", () -> light.state.red > 0 && light.state.blue > light.state.red
                && light.state.green == 0 && light.state.level > 200);
        app.steps("tap:iv_sound");
    }

    @Test
    public void historyShowsTheNetworksDevices() throws Exception {
        app.steps("tap:tv4;tap:Data;tap:History;wait:2000");
        assertTrue(app.shows(MainDataFragment.class));
        String url = app.loadedUrl();
        assertTrue(url, url.contains("\"netId\":\"" + home().getLocalId() + "\"")
                && url.contains("," + home().getConfigOrLocal(light.id).shortId + ",") && url.endsWith("#/mainData"));
        // The page is in the app's assets and reads each field of its query.
        String page;
        try (InputStream in = app.activity().getAssets().open(url.substring("file:///android_asset/".length(), url.indexOf('?')))) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String field : new String[]{"netId", "shortIds", "range", "lang"}) {
            assertTrue(field, url.contains("\"" + field + "\":") && page.contains("query." + field));
        }
    }

    @Test
    public void liveMonitorCountsTheDevicesEnergy() throws Exception {
        app.steps("tap:tv4;tap:Data;tap:Real-time data;wait:1000;tap:Total energy;wait:2000");
        assertTrue(app.shows(GroupMonitorFragment.class));
        // No stand-in device reports its energy: all three are listed as not counted.
        app.steps("tap:tv_not_statistics;wait:500");
        String screen = app.screenText();
        assertTrue(screen, screen.contains("[tv_consumption] 0 kilowatt hour") && screen.contains("Counted devices(0)")
                && screen.contains("Not counted devices(3)") && screen.contains(name(light)));
    }

    @Test
    public void liveMonitorKeepsTheCountedDevicesLabelOnceATemperatureIsRead() throws Exception {
        StandInLight sensor = app.mesh.lights.get(1);
        // App.onCreate, run again for each test, leaves the first start's mesh lan without its service port: attached again.
        MeshLan.ServicePort.attach((MeshLan) CoreData.getInstance().comms.getLan(home().getDeviceOf(sensor.id).getDeviceAddr().getLanId()));
        // The sensor's page asks for its state now and then; the stand-in answers with its readings.
        app.steps("reading:2:17=23;tap:" + name(sensor));
        app.waitFor("the sensor's indoor temperature is read", () -> home().getConfigOrLocal(sensor.id).getTlvs().getEntry(17) != null);
        app.steps("back;tap:tv4;tap:Data;tap:Real-time data;wait:1000;tap:Indoor temperature");
        assertTrue(app.shows(GroupMonitorFragment.class));
        app.waitFor("the sensor is counted", () -> app.screenText().contains("[tv_name] " + name(sensor) + "\n    [tv_statistics] 23"));
        app.steps("wait:1000");
        assertTrue(app.screenText(), app.screenText().contains("[tv_statistics] Counted devices(1)"));
    }

    @Test
    public void maintenanceListsADeviceLastHeardLongAgoAsOffline() throws Exception {
        app.waitFor("the light and the gateway are heard", () -> home().getConfigOrLocal(light.id).lastReceiveUtc > 0 && home().getConfigOrLocal(gateway.id).lastReceiveUtc > 0);
        // The gateway goes off; once the app has stored the time of its last frame (a heartbeat 15 s after it),
        // it was last heard eight days ago (the stand-ins answer at once: the time is set back).
        gateway.off = true;
        Thread.sleep(20000);
        app.settle(500);
        home().setLastReceive(gateway.id, System.currentTimeMillis() - 8 * 24 * 3600_000L);
        app.steps("tap:tv4;tap:Data;tap:Maintenance;wait:2000");
        assertTrue(app.screenText(), app.screenText().contains("[tvTitle] Offline too long\n    [tvCondition] Offline more than 7 days\n    [tvCount] 1 device(s)"));
        app.steps("tap:Offline too long;wait:2000");
        assertTrue(app.shows(AbnormalDeviceFragment.class));
        String screen = app.screenText();
        assertTrue(screen, screen.contains("[tvName] " + name(gateway) + "\n    [tvExtra] Offline for 8 days") && !screen.contains(name(light)));
    }
}
