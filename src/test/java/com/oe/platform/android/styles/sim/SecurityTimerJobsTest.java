/*
 * Security and group jobs from the start: the app runs as the local user
 * with the phone on Wi-Fi; two stand-in mesh lights, a smoke sensor and the gateway stand-in (the
 * ready gateway a security item needs) are added from the add-devices page once for the class.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.oe.platform.android.StartRunner;
import com.oe.platform.android.ViewIds;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.mesh.MeshRadio;
import standin.mesh.StandInLight;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The group member test runs first: only the class's first start reaches the mesh devices (a later start's
// mesh sends got no answer).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecurityTimerJobsTest {

    @BeforeClass
    public static void standInsFirst() throws Exception {
        StartRunner.startStandIns();
    }

    private static StartRunner app;
    private static StandInLight sensor;

    private static GlobalNetwork network() {
        return CoreData.getInstance().getCurrentNetwork();
    }

    /**
     * A start for each test: Robolectric gives each test a new Application and Bluetooth, so the app is
     * started again (its singletons and network live on); the first start adds every device as a user
     * adds them ("Start auto adding").
     */
    @Before
    public void start() throws Exception {
        boolean first = app == null;
        if (first) MeshRadio.install(Arrays.asList(DeviceTypes.LightTypes.rgbcw, DeviceTypes.LightTypes.rgbcw,
                DeviceTypes.SensorTypes.smog));
        app = new StartRunner();
        app.launch();
        sensor = app.mesh.lights.get(2);
        if (!first) {
            app.steps("wait:4000;bluetooth;wifi");
            return;
        }
        app.addFoundDevices(4, "wifi");
        app.waitFor("the gateway joined, with an address", () -> network().getDeviceOf(app.gateway.id) != null
                && network().getDeviceOf(app.gateway.id).getDeviceAddr() != null);
        app.steps("back;wait:1000");
    }

    private static String name(StandInLight device) {
        return network().getConfigOrLocal(device.id).deviceName;
    }

    private static Fragment page(FragmentManager fm, Class<?> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isVisible()) return f;
            Fragment c = f.isAdded() ? page(f.getChildFragmentManager(), type) : null;
            if (c != null) return c;
        }
        return null;
    }

    private static Fragment page(Class<?> type) {
        return page(((FragmentActivity) app.activity()).getSupportFragmentManager(), type);
    }

    /** The view with the given id name in the list row that shows the given text. */
    private static View inRow(String text, String id) {
        int viewId = app.activity().getResources().getIdentifier(id, "id", app.activity().getPackageName());
        for (View row = app.find(text); row != null; row = (View) row.getParent()) {
            View v = row.findViewById(viewId);
            if (v != null) return v;
        }
        throw new AssertionError("no " + id + " beside " + text);
    }

    /** A new group from the group page's add, with the member editor open on it. */
    private static void createGroup(String name) throws Exception {
        app.steps("tap:tv2;wait:1000");
        page(GroupListFragment.class).requireView().findViewById(ViewIds.ivAdd).performClick();
        app.steps("wait:500;type:msg_edit=" + name + ";tap:msg_confirm;wait:1000");
        assertTrue(app.screenText(), app.shows(SimEditGroup.class));
    }

    private static NetworkConfig.ContentTrans group(String name) {
        for (NetworkConfig.ContentTrans g : network().getAllNodes()) if (name.equals(g.name)) return g;
        return null;
    }

    @Test
    public void aGroupsMemberIsRemovedThenTheGroupDeleted() throws Exception {
        createGroup("Porch");
        String light = name(app.mesh.lights.get(0));
        app.steps("tap:rlCandidate;wait:1000");
        inRow(light, "iv_add").performClick();
        app.waitFor("the light joins", () -> app.screenText().contains("[tvMemberCount] (1)"));
        app.steps("tap:rlMember;wait:500");
        inRow(light, "iv_delete").performClick();
        app.waitFor("the light leaves", () -> app.screenText().contains("[tvMemberCount] (0)"));
        assertNull(network().findRelation(app.mesh.lights.get(0).id, group("Porch").groupId));

        page(SimEditGroup.class).requireView().findViewById(R.id.rl_title).findViewById(R.id.iv_delete).performClick();
        app.steps("tap:msg_confirm");
        app.waitFor("the group is deleted", () -> group("Porch") == null && !app.shows(SimEditGroup.class));
        assertTrue(app.screenText(), !app.screenText().contains("Porch"));
    }

    @Test
    public void aTimerIsAddedToAGroup() throws Exception {
        createGroup("Hall");
        app.steps("back;wait:500;tap:Hall;wait:1000;tap:Clock;wait:1000");
        assertTrue(app.screenText(), app.shows(GroupTimerFragment.class));
        app.steps("tap:ll_add");
        assertTrue(app.screenText(), app.shows(TimerEditFragment.class));
        app.steps("tap:Monday;tap:tvOk;wait:1000");
        app.waitFor("the group's timer is listed", () -> app.shows(GroupTimerFragment.class) && app.screenText().contains("Monday"));
        List<NetworkConfig.CreateRunItem> timers = network().getTargetConfigs(group("Hall").groupId, "group");
        assertEquals(1, timers.size());
    }

    /** A security item for the smoke sensor: its alarm is picked, saved as an online trigger and listed. */
    @Test
    public void aSecurityItemIsCreatedAndListed() throws Exception {
        app.steps("tap:tv4;tap:Security;wait:1000");
        assertTrue(app.screenText(), app.screenText().contains("[tvStatus] Not protected"));
        app.steps("tap:Add a security item;wait:500");
        assertTrue(app.screenText(), app.shows(SimEditSecurityFragment.class));
        app.steps("tap:llLinkage;wait:1000;tap:" + name(sensor) + ";wait:500;tap:llCondition;tap:Alarm;tap:tvOk;wait:2000");
        app.waitFor("the item is saved", () -> app.screenText().contains("Operation succeeded")
                || "Operation succeeded".equals(ShadowToast.getTextOfLatestToast()));
        app.steps("back;wait:1000");
        if (!app.shows(SimSecurityFragment.class)) app.steps("tap:Security;wait:1000");
        app.waitFor("the item is listed", () -> app.screenText().contains("[tvStatus] Protected"));
        assertTrue(app.screenText(), app.screenText().contains("[tvName] " + name(sensor)));
    }
}
