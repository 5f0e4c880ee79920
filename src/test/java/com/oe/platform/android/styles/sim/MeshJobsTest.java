/*
 * The Bluetooth mesh jobs from the start that DeviceJobsTest (one light added by its row, switched
 * and coloured from its page) leaves out: "Start auto adding" associates every light found over
 * Bluetooth, gives each the short id the app holds for it and switches the new lights on, and the
 * bridge it connects through is known by its light's id; a light switched through its session
 * reports its state, and the app reads that report back.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oe.platform.android.StartRunner;
import com.ws.up.base.comm.MeshLan;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.actions.OnOffContext;
import com.ws.up.frame.network.GlobalNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.mesh.StandInLight;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeshJobsTest {

    private final StartRunner app = new StartRunner();

    @Test
    public void autoAddsTheFoundLightsThenReadsASwitchedLightsReportBack() throws Exception {
        app.launch();
        GlobalNetwork home = app.addFoundDevices(2);
        app.waitFor("both lights switched on", () -> app.mesh.lights.stream().allMatch(l -> l.state.on));
        for (StandInLight light : app.mesh.lights)
            assertEquals(home.getConfigOrLocal(light.id).shortId, light.deviceId);
        MeshLan lan = (MeshLan) CoreData.getInstance().comms.getLan(home.getDeviceOf(app.mesh.lights.get(0).id).getDeviceAddr().getLanId());
        assertTrue("the connected bridge is known by its light's id", app.mesh.lights.stream().anyMatch(l -> lan.containsBridge(l.id)));
        Thread.sleep(1500); // the app switches a new light on twice, 0.4 s and 1 s after adding it

        StandInLight light = app.mesh.lights.get(0), other = app.mesh.lights.get(1);
        home.getSession(light.id).dispatchReply(new OnOffContext(false), null);
        app.waitFor("the light is off", () -> !light.state.on);
        assertTrue("the other light stays on", other.state.on);
        // the app applies reported states in batches, 20 s after the last report
        app.waitFor("the app reads the light's off report back", () -> !home.getSessionConfig(light.id).onOff);
        assertTrue(home.getSessionConfig(other.id).onOff);
    }
}
