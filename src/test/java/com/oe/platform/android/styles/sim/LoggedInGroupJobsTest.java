/*
 * A logged-in user's group from the start: a group made before the network's first full sync keeps
 * its short id through that sync, so a light added after it joins the group. A class of its own, as
 * SecurityHistoryJobsTest: only a class's first start reaches the mesh devices, and GroupJobsTest's starts add the
 * lights as the local user.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertEquals;

import com.oe.platform.android.FreshStartTest;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.utils.TaskPool;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoggedInGroupJobsTest extends FreshStartTest {

    @Test
    public void aGroupMadeBeforeTheFirstSyncTakesALight() throws Exception {
        logIn("ned@home.example");
        CoreData core = CoreData.getInstance();
        // Bluetooth on from the start, as on a phone: the mesh service's first link sets the network's passphrase 1.4 s
        // after it binds, and a light associated before that gets another key (MeshLan.ServicePort.onServiceConnected)
        app.steps("bluetooth");
        app.steps("tap:ivAdd;tap:Add group;wait:500;type:msg_edit=Shed;tap:msg_confirm;wait:1000;back");
        // the app's own periodic check (30 s after the start) runs the network's first full sync: after the group,
        // unless the login was slow; so the next full sync (else two weeks on) is made due at once too. A full sync
        // pushes what waits for upload, then reads the groups back from the cloud's configInfo.
        app.waitFor("the first full sync", () -> !core.getCurrentNetwork().isExpired());
        java.lang.reflect.Method due = GlobalNetwork.class.getDeclaredMethod("setNextFullSync", long.class);
        due.setAccessible(true);
        due.invoke(core.getCurrentNetwork(), System.currentTimeMillis());
        TaskPool.getSerialPool().post(CoreData::periodicCheck);
        app.waitFor("the next full sync", () -> !core.getCurrentNetwork().isExpired());
        app.steps("tap:tvAdd;tap:tvBle");
        app.waitFor("both lights are found", () -> app.screenText().contains("Found: 2"));
        app.steps("tap:tvAuto");
        app.waitFor("both lights added", () -> app.mesh.lights.stream().allMatch(l -> l.isAssociated()
                && core.getCurrentNetwork().getDeviceOf(l.id) != null));
        app.steps("back;tap:tv2;wait:1000;hold:Shed;tap:more_detail;wait:1000;tap:tvCandidateCount;wait:1000;tap:iv_add#0");
        // the group's short id read back by the sync: not "Group does not exist, please check it" (-251)
        app.waitFor("the light joins", () -> app.screenText().contains("[tvMemberCount] (1)"));
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
    }
}
