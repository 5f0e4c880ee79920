/*
 * The environment sensor's jobs from the start: a pollution sensor on the stand-in mesh,
 * added by the Bluetooth scan, shows the readings it reports on its Data tab (TagInfo: values,
 * units, air quality level), and its Linkage tab opens a linkage's editor.
 */
package com.oe.platform.android.monitor;

import static org.junit.Assert.assertTrue;

import com.oe.platform.android.StartRunner;
import com.oe.platform.android.styles.sim.EnvLinkageFragment;
import com.oe.platform.android.styles.sim.SimLinkageFragment;
import com.oe.platform.android.styles.sim.SimPollutionFragment;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import standin.mesh.StandInLight;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnvSensorJobsTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StartRunner.startStandIns();
    }

    @Test
    public void thePollutionSensorsReadingsAndLinkage() throws Exception {
        StartRunner app = MonitorJobsTest.startWith(Collections.singletonList(DeviceTypes.SensorTypes.pollution));
        StandInLight sensor = app.mesh.lights.get(0);
        app.steps("reading:1:41=2;reading:1:35=23;tap:" + MonitorJobsTest.name(sensor) + ";wait:2000");
        assertTrue(app.shows(SimPollutionFragment.class));
        // The page asks the sensor for its state; the stand-in answers with its readings.
        app.waitFor("the sensor's readings are shown", () -> app.screenText().contains("[label] Air quality\n    [value] Good"));
        assertTrue(app.screenText(), app.screenText().contains("[label] Temperature\n    [value] 23.0\n    [unit_token] °C"));
        app.steps("tap:Linkage;wait:1000");
        assertTrue(app.shows(EnvLinkageFragment.class));
        app.steps("tap:llTemp;wait:1000");
        assertTrue(app.shows(SimLinkageFragment.class));
    }
}
