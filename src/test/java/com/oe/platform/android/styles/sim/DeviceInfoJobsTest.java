/*
 * The device page's Info tab from the start: a light and a pollution sensor on the
 * stand-in mesh, added by the Bluetooth scan. The tab reads the power-on state the light holds and
 * sets another; the sensor's readings give the tab its data rows, whose history row opens the
 * history page. The light's page besides: the device list shows the light's icon from its product
 * record, its brightness steps keep the colour temperature it reports, and a 24-hour rhythm row is
 * saved to run at its own hour and shown in its row again.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.fragment.app.FragmentActivity;

import com.oe.platform.android.StartRunner;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.white.neutral.R;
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
import standin.server.CloudRoutes;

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

        iconComesFromTheProductRecord();
        powerOnStateIsReadAndSet();
        historyPageShowsTheSensorsData();
        for (int i = 0; i < 4 && !app.shows(SimDeviceFragment.class); i++) app.steps("back");
        brightnessStepsKeepTheColourTemperature();
        rhythmRowRunsAtItsHour();
    }

    private void iconComesFromTheProductRecord() throws Exception {
        View row = SensorJobsTest.listed(((FragmentActivity) app.activity()).getSupportFragmentManager(),
                home.getConfigOrLocal(app.mesh.lights.get(0).id).deviceName);
        while (row.findViewById(R.id.ivIcon) == null) row = (View) row.getParent();
        ImageView icon = row.findViewById(R.id.ivIcon);
        app.waitFor("the light's icon is its product record's", () -> {
            if (icon.getWidth() == 0) return false;
            Bitmap shown = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
            icon.draw(new Canvas(shown));
            return shown.getPixel(icon.getWidth() / 2, icon.getHeight() / 2) == CloudRoutes.ICON_COLOUR;
        });
    }

    /** A step of the brightness, after the page has read the cold white the light reports, keeps it cold. */
    private void brightnessStepsKeepTheColourTemperature() throws Exception {
        StandInLight light = app.mesh.lights.get(0);
        int shortId = home.getConfigOrLocal(light.id).shortId;
        app.steps("tap:" + home.getConfigOrLocal(light.id).deviceName + ";wait:1000;tap:ll_switch_2");
        // low on the wheel of white: all cold; the page keeps the white the light reports as [warm ratio, brightness]
        app.steps("touch:lighting_picker:0.5:0.99");
        app.waitFor("the light turns cold white and the page reads its white", () -> light.state.cold > 0 && light.state.warm == 0
                && SdkUtil.colorXyStates.get(shortId) != null && SdkUtil.colorXyStates.get(shortId).length == 2);
        // The finger's down and up each send the white: the page shows this step's answer, not the up's, before the next
        // (the frame listener fills the map at once, the page reads it later on the main thread).
        for (String step : new String[] { "tap:iv_minus", "tap:iv_minus", "tap:iv_plus" }) {
            int level = light.state.level;
            app.steps(step);
            app.waitFor("the light takes the step and the page reads its answer",
                    () -> light.state.level != level && Math.round(SdkUtil.colorXyStates.get(shortId)[1] * 255) == light.state.level
                            && app.screenText().contains(String.format("[tv_brt] Brightness: %.1f%%", light.state.level / 255.0 * 100)));
            assertTrue(step + " keeps the light cold: " + light.state.cold + ", " + light.state.warm, light.state.cold > light.state.warm);
        }
    }

    private void rhythmRowRunsAtItsHour() throws Exception {
        StandInLight light = app.mesh.lights.get(0);
        app.steps("tap:Modes");
        for (int i = 0; i < 8 && app.find("24-hour rhythm") == null; i++) app.steps("scroll:rv_scene");
        app.steps("tap:24-hour rhythm;tap:03:00;type:etDim=50;type:etColorTemp=4000;tap:tvOk;tap:tvOk");
        app.waitFor("the row is saved to run at 03:00", () -> home.getTargetConfigs(light.id, null).stream()
                .anyMatch(t -> "rhythm".equals(t.category)) && home.getTargetConfigs(light.id, null).stream()
                .filter(t -> "rhythm".equals(t.category)).allMatch(t -> t.getHour() == 3 && t.getMinute() == 0));
        app.steps("tap:24-hour rhythm");
        app.waitFor("the rhythm shows it in its row again", () -> app.screenText().contains("[tvTime] 03:00\n    [tvDim] Brightness 50%"));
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
