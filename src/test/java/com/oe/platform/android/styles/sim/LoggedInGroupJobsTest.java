/*
 * A logged-in user's group from the start (issue 41): the two stand-in lights are added to the user's home network by the
 * Bluetooth scan and one joins a new group. A class of its own, as SecurityHistoryJobsTest: only a class's first start
 * reaches the mesh devices, and GroupJobsTest's starts add the lights as the local user.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertEquals;

import com.oe.platform.android.FreshStartTest;
import com.ws.up.frame.CoreData;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoggedInGroupJobsTest extends FreshStartTest {

    @Test
    public void aLoggedInUsersLightJoinsAGroup() throws Exception {
        logIn("ned@home.example");
        app.steps("bluetooth;tap:tvAdd;tap:tvBle");
        app.waitFor("both lights are found", () -> app.screenText().contains("Found: 2"));
        app.steps("tap:tvAuto");
        app.waitFor("both lights added", () -> app.mesh.lights.stream().allMatch(l -> l.isAssociated()
                && CoreData.getInstance().getCurrentNetwork().getDeviceOf(l.id) != null));
        app.steps("back;tap:ivAdd;tap:Add group;wait:500;type:msg_edit=Shed;tap:msg_confirm;wait:1000;tap:tvCandidateCount;wait:1000;tap:iv_add#0");
        // the light's group slots are read back: not "Device group information does not exist..." (-152)
        app.waitFor("the light joins", () -> app.screenText().contains("[tvMemberCount] (1)"));
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
    }
}
