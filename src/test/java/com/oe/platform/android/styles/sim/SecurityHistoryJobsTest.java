/*
 * The security history from the start as a logged-in user: a smoke sensor and the gateway stand-in are added,
 * a security item arms the sensor, and the sensor's report reaching the cloud (report:) is listed in the history. A class
 * of its own: only a class's first start reaches the mesh devices, and NetworkJobsTest's removal test needs its first.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertTrue;

import com.oe.platform.android.FreshStartTest;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;

import org.junit.BeforeClass;
import org.junit.Test;

public class SecurityHistoryJobsTest extends FreshStartTest {

    /** A smoke sensor is on the air in place of the two lights. */
    @BeforeClass
    public static void smokeSensor() {
        System.setProperty("devices", "SensorTypes.smog");
    }

    @Test
    public void anArmedSmokeSensorsReportIsListedInTheHistory() throws Exception {
        logIn("sam@home.example");
        app.steps("bluetooth;wifi;tap:tvAdd;tap:tvBle");
        app.waitFor("the smoke sensor and the gateway are found", () -> app.screenText().contains("Found: 2"));
        app.steps("tap:tvAuto");
        // a sync of the cloud network maps a new object under its id: the current one is read each time
        app.waitFor("the sensor added", () -> home().getConfigOrLocal(app.mesh.lights.get(0).id) != null);
        app.waitFor("the gateway added, with an address", () -> home().getDeviceOf(app.gateway.id) != null
                && home().getDeviceOf(app.gateway.id).getDeviceAddr() != null);
        String sensor = home().getConfigOrLocal(app.mesh.lights.get(0).id).deviceName;
        app.steps("back;wait:1000;tap:tv4;tap:Security;wait:1000;tap:Add a security item;wait:500;tap:llLinkage;wait:1000;tap:" + sensor
                + ";wait:500;tap:llCondition;tap:Alarm;tap:tvOk");
        app.waitFor("the item is saved and armed", () -> app.screenText().contains("[tvStatus] Protected"));
        app.steps("report:1;tap:History;tap:ivRefresh");
        app.waitFor("the history's answer", () -> app.find("tvReason") != null || app.find("tvEvent") != null);
        assertTrue(app.screenText(), app.screenText().contains("[tvEvent] " + sensor) && app.screenText().contains("Status changed"));
    }

    private static GlobalNetwork home() {
        return CoreData.getInstance().getCurrentNetwork();
    }
}
