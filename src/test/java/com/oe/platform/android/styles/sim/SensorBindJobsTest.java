/*
 * Sensor binding from the start: a classroom sensor panel and a light on the stand-in
 * mesh are added; the light is bound to the panel's first slot from the panel's configure page,
 * and the panel's slot then holds the light's short id. The bind page, loaded once on entry, lists
 * the light once.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oe.platform.android.StartRunner;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import standin.mesh.StandInLight;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SensorBindJobsTest {

    private final StartRunner app = new StartRunner();

    @Test
    public void bindALightToASensorSlot() throws Exception {
        GlobalNetwork home = app.launchAndAddFoundDevices(
                Arrays.asList(DeviceTypes.ControllerTypes.classroomSceneRemote, DeviceTypes.LightTypes.rgbcw));
        StandInLight panel = app.mesh.lights.get(0), light = app.mesh.lights.get(1);

        // The slot queries that follow each add share one queue: the bind waits until both are known.
        app.waitFor("slots known", () -> app.mesh.lights.stream().allMatch(l -> home.getPendingLinks(l.id).size() == l.slots.length));
        app.steps("back;tap:tv1;tap:" + home.getConfigOrLocal(panel.id).deviceName + ";wait:2000");
        assertTrue(app.shows(SensorBindFragment.class));
        app.steps("tap:Blackboard light;wait:1000");
        assertTrue(app.shows(SimBindTargetFragment.class));
        app.steps("tap:" + home.getConfigOrLocal(light.id).deviceName + ";tap:btnConfirm");
        app.waitFor("the slot is bound", () -> app.screenText().contains("Operation succeeded"));
        assertTrue("entered once, the page lists the light once", app.screenText().contains("Devices (1)"));
        assertEquals(light.deviceId, panel.slots[0] & 0xFFFF);
    }
}
