/*
 * Group jobs from the start: the two stand-in mesh lights are added by the Bluetooth
 * scan, a group is made of both from the group page, and switching the group reaches both lights;
 * a group deleted from its long press is refused while it has members and leaves the list when empty.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.oe.platform.android.StartRunner;
import com.oe.platform.android.ViewIds;
import com.ws.up.base.comm.MeshLan;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.mesh.StandInLight;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupJobsTest {

    private final StartRunner app = new StartRunner();

    private static Fragment page(FragmentManager fm, Class<?> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return f;
            Fragment c = f.isAdded() ? page(f.getChildFragmentManager(), type) : null;
            if (c != null) return c;
        }
        return null;
    }

    /** The view with the given id name in the list row that shows the given text. */
    private View inRow(String text, String id) {
        int viewId = app.activity().getResources().getIdentifier(id, "id", app.activity().getPackageName());
        for (View row = app.find(text); row != null; row = (View) row.getParent()) {
            View v = row.findViewById(viewId);
            if (v != null) return v;
        }
        throw new AssertionError("no " + id + " beside " + text);
    }

    /**
     * Starts the app with the two stand-in lights in the network, on the home page: the class's first start adds them
     * from the Bluetooth scan. The app's singletons live on, so a later test finds them there; Robolectric's
     * App.onCreate (ServicePort.attach(null)) leaves their mesh lan without the mesh service port, so it is attached again.
     */
    private void start() throws Exception {
        app.launch();
        app.steps("wait:4000");
        if (app.find("tvNotNow") != null) {
            app.addFoundDevices(2);
            app.steps("back");
            return;
        }
        app.steps("bluetooth");
        GlobalNetwork home = CoreData.getInstance().getCurrentNetwork();
        for (StandInLight l : app.mesh.lights)
            MeshLan.ServicePort.attach((MeshLan) CoreData.getInstance().comms.getLan(home.getDeviceOf(l.id).getDeviceAddr().getLanId()));
    }

    @Test
    public void createAGroupOfTwoLightsAndSwitchIt() throws Exception {
        start();

        // The group page lists the default group "All": a new group comes from its title bar's add.
        app.steps("tap:tv2;wait:1000");
        page(((FragmentActivity) app.activity()).getSupportFragmentManager(), GroupListFragment.class)
                .requireView().findViewById(ViewIds.ivAdd).performClick();
        app.steps("wait:500;type:msg_edit=Porch;tap:msg_confirm;wait:1000");
        assertTrue(app.screenText(), app.shows(SimEditGroup.class));
        app.steps("tap:rlCandidate;wait:1000");
        for (int added = 1; added <= 2; added++) {
            inRow("Rgbcw " + added, "iv_add").performClick();
            int count = added;
            app.waitFor("light " + count + " joins", () -> app.screenText().contains("[tvMemberCount] (" + count + ")"));
        }

        app.steps("back;wait:1000");
        inRow("Porch", "tvOn").performClick();
        app.waitFor("the group switches both lights on", () -> app.mesh.lights.stream().allMatch(l -> l.state.on));
        inRow("Porch", "tvOff").performClick();
        app.waitFor("the group switches both lights off", () -> app.mesh.lights.stream().noneMatch(l -> l.state.on));
    }

    /** From the Groups tab's long press: a group with a member is refused with its message, an empty one leaves the list. */
    @Test
    public void deleteAGroupFromItsLongPress() throws Exception {
        start();
        app.steps("tap:ivAdd;tap:Add group;wait:500;type:msg_edit=Shed;tap:msg_confirm;wait:1000;tap:rlCandidate;wait:1000");
        inRow("Rgbcw 1", "iv_add").performClick();
        app.waitFor("light 1 joins", () -> app.screenText().contains("[tvMemberCount] (1)"));
        app.steps("back;tap:tv2;wait:1000;hold:Shed;tap:Delete;tap:Confirm;wait:2000");
        assertEquals("Group is not empty, please delete items inside first: -250", ShadowToast.getTextOfLatestToast());
        app.steps("tap:tv0;tap:ivAdd;tap:Add group;wait:500;type:msg_edit=Attic;tap:msg_confirm;wait:1000;back");
        app.steps("tap:tv2;wait:1000;hold:Attic;tap:Delete;tap:Confirm;wait:2000");
        assertTrue(app.screenText(), app.find("Shed") != null && app.find("Attic") == null);
    }
}
