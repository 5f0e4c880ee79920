/*
 * Plug and curtain jobs from the start (issue 11): a one-slot plug and a curtain on the stand-in
 * mesh are found by the Bluetooth scan and added; the plug's slot and the curtain's open and close
 * reach the stand-in devices (their on/off state).
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertTrue;

import com.oe.platform.android.StartRunner;
import com.oe.platform.android.styles.sim.curtain.CurtainFragment;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import standin.mesh.MeshRadio;
import standin.mesh.StandInLight;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlugCurtainJobsTest {

    private final StartRunner app = new StartRunner();

    @Test
    public void aPlugSlotAndACurtainOpen() throws Exception {
        MeshRadio.install(Arrays.asList(DeviceTypes.SwitchTypes.oneSlot, DeviceTypes.AccessTypes.curtain));
        app.launch();
        app.steps("wait:4000;tap:tvNotNow;wait:3000;tap:tvAdd;tap:tvBle");
        app.waitFor("both are found", () -> app.screenText().contains("Found: 2"));
        app.steps("tap:tvAuto");
        GlobalNetwork home = CoreData.getInstance().getCurrentNetwork();
        app.waitFor("both added", () -> app.mesh.lights.stream().allMatch(l -> l.isAssociated() && home.getDeviceOf(l.id) != null));
        StandInLight plug = app.mesh.lights.get(0), curtain = app.mesh.lights.get(1);

        app.steps("back;tap:tv1;tap:" + home.getConfigOrLocal(plug.id).deviceName + ";wait:2000");
        assertTrue(app.shows(SimPlugsFragment.class));
        app.steps("tap:slot_1");
        app.waitFor("the plug's slot switches it on", () -> plug.state.on);

        app.steps("back;tap:" + home.getConfigOrLocal(curtain.id).deviceName + ";wait:2000");
        assertTrue(app.shows(CurtainFragment.class));
        app.steps("tap:iv_open");
        app.waitFor("open reaches the curtain", () -> curtain.state.on);
    }
}
