/*
 * The device page's Info tab from the start (issue 11): a light and a pollution sensor on the
 * stand-in mesh, added by the Bluetooth scan. The tab reads the power-on state the light holds and
 * sets another; the sensor's readings give the tab its data rows, whose history row opens the
 * history page.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.Switch;

import com.oe.platform.android.StartRunner;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import standin.mesh.StandInLight;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceInfoJobsTest {

    private static final List<Integer> TYPES = Arrays.asList(DeviceTypes.LightTypes.rgbcw, DeviceTypes.SensorTypes.pollution);

    private final StartRunner app = new StartRunner();
    private GlobalNetwork home;

    @BeforeClass
    public static void standIns() throws Exception {
        StartRunner.startStandIns();
    }

    /** One start for the jobs (the app's singletons live on in the test sandbox, see SensorJobsTest). */
    @Test
    public void infoTabJobs() throws Exception {
        home = app.launchAndAddFoundDevices(TYPES);
        app.steps("back;tap:tv1");

        powerOnStateIsReadAndSet();
        historyPageShowsTheSensorsData();
    }

    /**
     * Opens the device's page and its Info tab until the tab shows the row wanted. The page is
     * opened again (back, then in) while it lacks it: under Robolectric the app's mesh replies are
     * handled on the main looper, which stalls for seconds while a page's classes load the first
     * time, past the reply's timeout (a phone loads them at once).
     */
    private void openInfo(StandInLight device, String wanted) throws Exception {
        String name = home.getConfigOrLocal(device.id).deviceName;
        for (int i = 0; i < 4; i++) {
            app.steps("tap:" + name + ";wait:1000;tap:Info");
            for (int t = 0; t < 40 && app.find(wanted) == null; t++) app.settle(200);
            if (app.find(wanted) != null) return;
            app.steps("back");
        }
        fail(wanted + " not shown\n" + app.screenText());
    }

    private void powerOnStateIsReadAndSet() throws Exception {
        StandInLight light = app.mesh.lights.get(0);
        light.settings.put(9, new byte[] { 0, 1, 0 }); // the light comes on when powered
        openInfo(light, "Default on/off state");
        assertTrue(app.screenText(), app.screenText().contains("[tvOn] On") && ((Switch) app.find("sw")).isChecked());
        app.steps("tap:sw");
        app.waitFor("the light keeps off as its power-on state", () -> Arrays.equals(new byte[] { 0, 0, 0 }, light.settings.get(9)));
        assertTrue(app.screenText(), app.screenText().contains("[tvOn] Off"));
        app.steps("back");
    }

    private void historyPageShowsTheSensorsData() throws Exception {
        StandInLight sensor = app.mesh.lights.get(1);
        sensor.readings.tlvs.put(35, new BaseProt.TlvIntProt(35, 23));
        openInfo(sensor, "Tap to see the history");
        assertTrue(app.screenText(), app.screenText().contains("Temperature"));
        app.steps("tap:Tap to see the history;wait:1000");
        assertTrue(app.screenText(), app.shows(SimBrowserFragment.class));
        String url = app.loadedUrl();
        assertTrue(url, url.contains("\"netId\":\"" + home.getLocalId() + "\"")
                && url.contains("\"shortIds\":\"" + home.getConfigOrLocal(sensor.id).shortId + "\"") && url.endsWith("#/mainData"));
    }
}
