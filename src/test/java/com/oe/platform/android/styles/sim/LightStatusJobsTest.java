/*
 * The lights' status in the Devices list from the start: each time the list binds a light's row
 * (at most every 9.2 s), the app sends the light a notification (code 3) and counts the light as gone once 20 s pass
 * without a receive after that send; the heartbeat's slow round reads that state, but its 45 s pause runs from the app's
 * start, not from the adding, so it comes up to about 48 s after the list sent (later under load). A light on the air
 * answers the notification, so the list shows it "Online" after a while on another tab, once that round has read it.
 * A class of its own: only a class's first start reaches the mesh devices.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertEquals;

import com.oe.platform.android.StartRunner;
import com.ws.up.frame.network.GlobalNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LightStatusJobsTest {

    private final StartRunner app = new StartRunner();

    @Test
    public void addedLightsStayOnlineAfterAWhileOnMore() throws Exception {
        app.launch();
        GlobalNetwork home = app.addFoundDevices(2);
        // the list is opened after adding (its rows send the notification), then More for 30 s and until the slow round
        // has read both answers
        app.steps("back;tap:tv4;wait:10000;tap:tv1;wait:1000;tap:tv4;wait:30000");
        app.waitFor("both lights read online", () -> app.mesh.lights.stream().allMatch(l -> home.getDeviceOf(l.id).getConnectState() == 0));
        app.steps("tap:tv1;wait:1000");
        String screen = app.screenText();
        assertEquals(screen, 2, screen.split("\\[tvStatus\\] Online", -1).length - 1);
    }
}
