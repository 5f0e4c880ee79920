/*
 * The messages job from the start: a pollution sensor on the stand-in mesh, added by the
 * Bluetooth scan as the local user, reports a temperature out of its range; the app keeps it as a
 * "tag" message, the home page shows its pending events row, which opens DeviceMessageFragment
 * with the message listed and marked read. The app starts once, in the class's first (only) test:
 * only a sandbox's first start reaches the mesh devices.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertTrue;

import com.oe.platform.android.StartRunner;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import standin.mesh.MeshRadio;
import standin.mesh.StandInLight;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageJobsTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StartRunner.startStandIns();
    }

    private static GlobalNetwork network() {
        return CoreData.getInstance().getCurrentNetwork();
    }

    @Test
    public void anOutOfRangeReadingIsListedAmongThePendingEvents() throws Exception {
        MeshRadio.install(Collections.singletonList(DeviceTypes.SensorTypes.pollution));
        StartRunner app = new StartRunner();
        app.launch();
        StandInLight sensor = app.mesh.lights.get(0);
        // 45 °C: past the temperature's last range (Tags.TagValueStat), so the app keeps it as a message.
        sensor.readings.tlvs.put(35, new BaseProt.TlvIntProt(35, 45));
        app.addFoundDevices(1);
        app.steps("back;tap:tv0");
        String name = network().getConfigOrLocal(sensor.id).deviceName;

        // The sensor's page asks for its state: the stand-in answers with its readings, which the app keeps.
        app.steps("tap:" + name + ";wait:2000");
        app.waitFor("the reading is shown", () -> app.screenText().contains("[label] Temperature\n    [value] 45.0"));
        app.waitFor("the reading is kept as a message", () -> network().hasUnreadMessages());
        // Back on the home page, the pending events row (the list mode's "Message assistant") on its Recent tab.
        app.steps("back;tap:Recent");
        app.waitFor("the home page's pending events", () -> app.screenText().contains("[tv_title] Message assistant\n    [tv_sub_title] Some devices need attention"));
        app.steps("tap:Message assistant;wait:1000");
        assertTrue(app.screenText(), app.shows(DeviceMessageFragment.class));
        app.waitFor("the message is listed", () -> app.screenText().contains(name + "Temperature 45.0 °C"));
        assertTrue(app.screenText(), app.screenText().contains("Device abnormal records"));
        app.waitFor("the message is read", () -> !network().hasUnreadMessages());
    }
}
