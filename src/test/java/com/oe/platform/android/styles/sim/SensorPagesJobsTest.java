/*
 * Sensor parameter pages from the start: a pyroelectric sensor (the door sensor page), a
 * light and a light sensor on the stand-in mesh are found by the Bluetooth scan and added. The door
 * sensor's save wants a bound slot, then takes the light as its target and saves its delay on the
 * sensor; the light sensor, with no light associated, refuses a threshold out of range and sets its
 * on/off thresholds on the sensor.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.oe.platform.android.StartRunner;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.mesh.StandInLight;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SensorPagesJobsTest {

    private static final List<Integer> TYPES = Arrays.asList(DeviceTypes.SensorTypes.pyroelectric, DeviceTypes.LightTypes.rgbcw,
            DeviceTypes.ControllerTypes.illuminationSensor);
    private static final int DOOR = 0, LIGHT = 1, LIGHT_SENSOR = 2;

    private final StartRunner app = new StartRunner();
    private GlobalNetwork home;

    /** One start for the jobs, as in SensorJobsTest: a second test of the class would meet neither receivers nor mesh. */
    @Test
    public void doorAndLightSensorJobs() throws Exception {
        home = app.launchAndAddFoundDevices(TYPES);
        app.waitFor("slots known", () -> app.mesh.lights.stream().allMatch(l -> home.getPendingLinks(l.id).size() == l.slots.length));
        app.steps("back;tap:tv1");

        doorSensorSavesItsDelayOnceASlotIsBound();
        lightSensorSetsItsThresholds();
    }

    /** Opens the page of the device at index from the device list's search; returns the stand-in device. */
    private StandInLight open(int index) {
        for (int i = 0; i < 6 && app.find("tv1") == null; i++) app.steps("back");
        StandInLight device = app.mesh.lights.get(index);
        String name = name(device);
        app.steps("tap:tv1;type:etWord=" + name.substring(0, name.length() - 2) + ";wait:500");
        View row = SensorJobsTest.listed(fm(), name);
        assertNotNull(name + " is listed\n" + app.screenText(), row);
        while (!row.isClickable() && row.getParent() instanceof View) row = (View) row.getParent();
        row.performClick();
        app.steps("wait:2500");
        return device;
    }

    private String name(StandInLight device) {
        return home.getConfigOrLocal(device.id).deviceName;
    }

    private FragmentManager fm() {
        return ((FragmentActivity) app.activity()).getSupportFragmentManager();
    }

    private View door(int id) {
        return SensorJobsTest.pageView(fm(), DoorSensorFragment.class, id);
    }

    private void doorSensorSavesItsDelayOnceASlotIsBound() throws Exception {
        StandInLight sensor = open(DOOR);
        assertTrue(app.screenText(), app.shows(DoorSensorFragment.class));
        // "Target" is the layout's name until the page has read the sensor's bindings
        app.waitFor("the page shows its slots", () -> !"Target".contentEquals(((TextView) door(R.id.tv_target0_name)).getText()));
        ShadowToast.reset();
        door(R.id.tv_save).performClick(); // edit
        door(R.id.tv_save).performClick(); // save, with no slot bound
        app.settle(500);
        assertEquals(app.screenText(), app.activity().getString(R.string.bind_device_first), ShadowToast.getTextOfLatestToast());

        String light = name(app.mesh.lights.get(LIGHT));
        door(R.id.rl_item0).performClick();
        app.steps("wait:1000;tap:" + light + ";tap:btnConfirm");
        app.waitFor("the slot is bound", () -> app.screenText().contains("Operation succeeded"));
        app.steps("back;back");
        app.waitFor("the page shows the bound light", () -> door(R.id.tv_target0_name) != null
                && light.contentEquals(((TextView) door(R.id.tv_target0_name)).getText()));

        if (!door(R.id.tv_save).isSelected()) door(R.id.tv_save).performClick(); // edit
        ((EditText) door(R.id.et_delay)).setText("30");
        door(R.id.tv_save).performClick();
        app.waitFor("the delay reaches the sensor", () -> sensor.settings.containsKey(5)
                && app.activity().getString(R.string.operate_success).equals(ShadowToast.getTextOfLatestToast()));
        BaseProt.ModeProt.ColorCmdProt sent = new BaseProt.ModeProt.ColorCmdProt();
        sent.readFields(new BufProcessor(sensor.settings.get(5), 0));
        assertEquals(30, sent.g);
        app.steps("tap:btn_cancel");
    }

    private void lightSensorSetsItsThresholds() throws Exception {
        StandInLight sensor = open(LIGHT_SENSOR);
        assertTrue(app.screenText(), app.shows(LightSensorFragment.class));
        int shortId = home.getConfigOrLocal(sensor.id).shortId;
        // the page reads the sensor's mode when it opens; a read whose answer comes while the page's classes
        // still load is lost: the page is opened again
        for (int i = 0; i < 75 && !SdkUtil.lightSensorProts.containsKey(shortId); i++) app.settle(200);
        if (!SdkUtil.lightSensorProts.containsKey(shortId)) open(LIGHT_SENSOR);
        app.waitFor("the page has read the sensor", () -> SdkUtil.lightSensorProts.containsKey(shortId));
        assertNotNull("no light is associated yet\n" + app.screenText(), app.find("tvAssociate"));

        Spinner mode = (Spinner) SensorJobsTest.pageView(fm(), LightSensorFragment.class, R.id.spMode);
        for (int i = 0; i < mode.getCount(); i++)
            if (app.activity().getString(R.string.on_off_mode).equals(mode.getItemAtPosition(i))) mode.setSelection(i);
        app.settle(500);
        app.steps("type:etOn=70000");
        assertEquals(app.activity().getString(R.string.input_0_65535), ShadowToast.getTextOfLatestToast());
        app.steps("type:etOn=30;type:etOff=300;tap:tvSet");
        app.waitFor("the thresholds reach the sensor", () -> sensor.settings.containsKey(12)
                && app.activity().getString(R.string.operate_success).equals(ShadowToast.getTextOfLatestToast()));
        BaseProt.ModeProt.LightSensorProt sent = new BaseProt.ModeProt.LightSensorProt();
        sent.readFields(new BufProcessor(sensor.settings.get(12), 0));
        assertEquals(30, sent.getOnBrt());
        assertEquals(300, sent.getOffBrt());
    }
}
