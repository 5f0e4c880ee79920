/*
 * Two jobs from the app's start as the local user: a scene's trigger on a door sensor
 * (with the trigger editor's refusals before a device and a condition are picked), and the room
 * grid's drag reorder, kept when the rooms page is opened again.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.oe.platform.android.StartRunner;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes;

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
// The trigger test adds the door sensor and the gateway: only a class's first start reaches the mesh devices.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomOrderSceneTriggerJobsTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StartRunner.startStandIns();
    }

    private static GlobalNetwork network() {
        return CoreData.getInstance().getCurrentNetwork();
    }

    /** A new scene's trigger: refused without a device, then without a condition; saved once "Opened" is picked. */
    @Test
    public void aSceneTriggerOnADoorSensorIsSavedAndListed() throws Exception {
        MeshRadio.install(Arrays.asList(DeviceTypes.LightTypes.rgbcw, DeviceTypes.SensorTypes.door));
        StartRunner app = StartRunner.startAsLocalUser("wifi");
        StandInLight door = app.mesh.lights.get(1);
        app.steps("tap:tvAdd;tap:tvBle");
        app.waitFor("the gateway, the light and the sensor found", () -> app.screenText().contains("Found: 3"));
        app.steps("tap:tvAuto");
        // One by one, as auto adding takes them: a loaded machine needs more than one wait for all.
        app.waitFor("the sensor joined", () -> door.isAssociated() && network().getDeviceOf(door.id) != null);
        app.waitFor("the gateway joined", () -> network().getDeviceOf(app.gateway.id) != null && network().getDeviceOf(app.gateway.id).getDeviceAddr() != null);
        app.steps("back;wait:1000");

        app.steps("tap:tv3;tap:Create a scene;type:msg_edit=Night;tap:msg_confirm;wait:500;back;tap:Night;tap:Add a trigger");
        assertTrue(app.screenText(), app.shows(TriggerEditFragment.class));
        app.steps("tap:tvOk");
        assertEquals("Select the trigger device first", ShadowToast.getTextOfLatestToast());
        String name = network().getConfigOrLocal(door.id).deviceName;
        app.steps("tap:llLinkage;wait:1000;tap:" + name + ";wait:500;tap:tvOk");
        assertEquals("Select the trigger action first", ShadowToast.getTextOfLatestToast());
        app.steps("tap:llCondition;tap:Opened;tap:tvOk");
        app.waitFor("the trigger is saved", () -> "Operation succeeded".equals(ShadowToast.getTextOfLatestToast()));

        NetworkConfig.NetworkStatusConfig scene = network().getAllRecords().stream().filter(s -> "Night".equals(s.name)).findFirst().get();
        List<NetworkConfig.CreateItem> triggers = network().getDestConfigs(scene.sceneID, null, "scene");
        assertEquals(1, triggers.size());
        assertEquals(door.id, triggers.get(0).srcId);
        app.waitFor("the trigger is listed", () -> app.screenText().contains("[tvTrigger] When: Opened"));
    }

    /** The names of the room tabs, in the order they show. */
    private static String tabs(StartRunner app) {
        TabLayout tabs = (TabLayout) app.find("tab_layout");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) names.append(tabs.getTabAt(i).getText()).append(';');
        return names.toString();
    }

    @Test
    public void roomsAreReorderedAndKeepTheirOrder() throws Exception {
        StartRunner app = StartRunner.startAsLocalUser("wifi");
        app.steps("tap:tv4;tap:Room;tap:iv_add;type:et_name=Alpha;tap:tv_save;wait:1000");
        app.steps("tap:iv_add;type:et_name=Beta;tap:tv_save;wait:1000;tap:iv_drop_drown;tap:tv_edit");
        RecyclerView grid = (RecyclerView) app.find("rv_seq");
        String first = ((TextView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_name)).getText().toString();
        String second = ((TextView) grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_name)).getText().toString();
        app.steps("drag:rv_seq:0:1");
        app.steps("tap:tv_edit");
        assertEquals(second + ";" + first + ";Create a room;", tabs(app));
        // The first back closes the grid, the second leaves the rooms page, which stores the order.
        app.steps("back;back;wait:1000;tap:Room;wait:1000");
        assertEquals(second + ";" + first + ";Create a room;", tabs(app));
    }
}
