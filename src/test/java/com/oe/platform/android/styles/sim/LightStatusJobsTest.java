/*
 * The lights' status in the Devices list from the start (issue 44, item 1): each time the list binds a light's row
 * (at most every 9.2 s), the app sends the light a notification (code 3) and counts the light as gone once 20 s pass
 * without a receive after that send; the heartbeat's slow round, which comes about 37 s after the lights are added,
 * reads that state. A light on the air answers the notification, so the list shows it "Online" after a while on another
 * tab. A class of its own: only a class's first start reaches the mesh devices.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertEquals;

import com.oe.platform.android.StartRunner;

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
        app.addFoundDevices(2);
        // the list is opened 10 s after adding (its rows send the notification), then More for 30 s (the slow round)
        app.steps("back;tap:tv4;wait:10000;tap:tv1;wait:1000;tap:tv4;wait:30000;tap:tv1;wait:1000");
        String screen = app.screenText();
        assertEquals(screen, 2, screen.split("\\[tvStatus\\] Online", -1).length - 1);
    }
}
