/*
 * Device jobs from the start (issue 11), driven through MainActivity as the local user ("Not now")
 * against the stand-in mesh lights: the add-device guide opens the Bluetooth scan page.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertTrue;

import com.oe.platform.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceJobsTest {

    private final StartRunner app = new StartRunner();

    @Test
    public void addDeviceGuideOpensTheBluetoothScan() throws Exception {
        app.launch();
        app.steps("wait:4000;tap:tvNotNow;wait:3000;tap:tv1;tap:Add");
        assertTrue(app.screenText(), app.screenText().contains("How to add a device"));
        app.steps("tap:Add by Bluetooth");
        assertTrue(app.shows(SimAddDevice.class));
        assertTrue(app.screenText(), app.screenText().contains("Found: 0"));
    }
}
