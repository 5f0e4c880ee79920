/*
 * The installer's device power and bulk parameter pages, from MainActivity as the start does. It has a sandbox of its
 * own (the extra instrumented package only sets it apart): the page restarts the LAN detection,
 * as the bulk parameter page does, whose receivers belong to the first Application of a sandbox, as in the app's one process.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertTrue;

import com.oe.platform.android.FreshStartTest;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(instrumentedPackages = "com.oe.platform.android.styles.sim.installer")
public class InstallerJobsTest extends FreshStartTest {

    // One test: a second launch in this sandbox would meet the earlier Application's receivers.
    @Test
    public void powerAndBulkParameterPagesOpenFromConfigure() throws Exception {
        app.steps("tap:tvNotNow;wait:3000;tap:tv4;wait:500;tap:Configure;wait:500;tap:Device power;wait:1500");
        assertTrue(app.screenText(), app.shows(PowerConfigFragment.class));
        assertTrue(app.screenText(), app.screenText().contains("Devices(0)"));
        // Back and again: the pager is set up anew, each group listed once (the network's "All" group).
        app.steps("tap:ivBack;tap:Device power;wait:1500");
        assertTrue(app.screenText(), app.screenText().contains("Groups(1)"));
        app.steps("tap:ivBack;tap:Bulk parameters;wait:1000");
        assertTrue(app.screenText(), app.shows(SensorLightSelectFragment.class));
    }
}
