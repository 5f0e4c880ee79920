/*
 * The Bluetooth mesh jobs from the start: the app started by the start runner finds the stand-in
 * mesh lights on the add-devices page and adds them (association over the mesh), then switches a
 * light and sets its colour through the device's session, as the device pages do: the light's
 * state changes, and its on/off report comes back into the app's view of the device.
 * Pending: it passes as the first start of its Robolectric sandbox; run after StartTest in the
 * same sandbox (a second start: CoreData and the mesh layer live on) no bridge connects yet.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oe.platform.android.StartRunner;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.actions.OnOffContext;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.BooleanSupplier;

import standin.mesh.StandInLight;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeshJobsTest {

    private final StartRunner app = new StartRunner();

    /** Lets the app and the lights run until done, for at most 40 s of real time (the radio runs in real time). */
    private void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            app.settle(200);
            Thread.sleep(100);
        }
        assertTrue(what + "\n" + app.screenText(), done.getAsBoolean());
    }

    /** Starts the app as the local user and adds both lights from the add-devices page; returns the network. */
    private GlobalNetwork addLights() throws Exception {
        app.launch();
        app.steps("wait:4000;tap:tvNotNow;wait:3000;tap:tvAdd;tap:tvBle");
        await("both lights found", () -> app.screenText().contains("Found: 2"));
        app.steps("tap:tvAuto");
        GlobalNetwork home = CoreData.getInstance().getCurrentNetwork();
        await("both lights associated and in the network", () -> {
            for (StandInLight light : app.mesh.lights)
                if (!light.isAssociated() || home.getDeviceOf(light.id) == null) return false;
            return true;
        });
        return home;
    }

    // One start for the three jobs: the app's singletons live on in the test sandbox, so a second
    // start in this class would not come to the login page again.
    @Test
    public void addsTheLightsFoundOverBluetoothThenSwitchesOneAndSetsItsColour() throws Exception {
        GlobalNetwork home = addLights();
        StandInLight light = app.mesh.lights.get(0);
        assertEquals(home.getConfigOrLocal(light.id).shortId, light.deviceId);
        home.getSession(light.id).dispatchReply(new OnOffContext(false), null);
        await("the light is off and the app shows it", () -> !light.state.on && !home.getSessionConfig(light.id).onOff);
        home.getSession(light.id).dispatchReply(new OnOffContext(true), null);
        await("the light is on and the app shows it", () -> light.state.on && home.getSessionConfig(light.id).onOff);
        assertFalse("the other light was not switched", app.mesh.lights.get(1).state.on);

        home.getSession(light.id).dispatchReply(new ActContext.RGBCWContext(new Util.UIColor(200, 40, 10)), null);
        await("the light shows the colour", () -> light.state.red == 200 && light.state.green == 40 && light.state.blue == 10);
    }
}
