/*
 * PageRouter's choice of page per target type: lights, sensors with a control page, the infrared
 * remote pages, the gateway page, types without a page, rooms and scenes.
 */
package com.oe.platform.android.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.oe.platform.android.entity.Target;
import com.oe.platform.android.styles.sim.AirConditionerFragment;
import com.oe.platform.android.styles.sim.CustomRemoteFragment;
import com.oe.platform.android.styles.sim.DeviceControlFragment;
import com.oe.platform.android.styles.sim.GatewayWifiBindFragment;
import com.oe.platform.android.styles.sim.SceneDetailFragment;
import com.oe.platform.android.styles.sim.SimFragment;
import com.oe.platform.android.styles.sim.SimRemoteFragment;
import com.oe.platform.android.styles.sim.SimSweeperFragment;
import com.oe.platform.android.styles.sim.SingleRoomFragment;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PageRouterTest {

    /** The device types' names are kept in the app's database, which CoreData opens on the app's start. */
    @Before
    public void database() {
        // Gives OrmManager the Robolectric application as its context, which DeviceTypes.nameOf
        // needs in the first test below.
        com.ws.utils.OrmManager.context = org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void controlPageForLightsSwitchesRemotesAndTheTwoReadableSensors() {
        // Fourteen type ids that must all share the generic control page: lights, a switch,
        // remotes, four sensors, curtains, a classroom scene remote and a fan light.
        for (int type : new int[]{DeviceTypes.LightTypes.rgbcw, DeviceTypes.LightTypes.w, DeviceTypes.LightTypes.sensorW,
                DeviceTypes.SwitchTypes.twoSlot, DeviceTypes.RemoteTypes.handyFirst, DeviceTypes.RemoteTypes.lightModulator,
                DeviceTypes.SensorTypes.smog, DeviceTypes.SensorTypes.pyroelectric, DeviceTypes.SensorTypes.tempHumidity,
                DeviceTypes.SensorTypes.light, DeviceTypes.AccessTypes.curtain, DeviceTypes.AccessTypes.curtainController2,
                DeviceTypes.ControllerTypes.classroomSceneRemote, DeviceTypes.ClimateTypes.fanLight}) {
            // The message argument is evaluated on every pass, not only when the assertion fails,
            // so nameOf runs for each type and needs the database context set up above.
            assertEquals(DeviceTypes.nameOf(type), DeviceControlFragment.class, PageRouter.pageForId(type));
        }
    }

    @Test
    public void ownPagesForGatewaysAndInfraredRemotes() {
        // The TCP and the Ethernet mesh gateway both go to the gateway Wi-Fi binding page.
        assertEquals(GatewayWifiBindFragment.class, PageRouter.pageForId(DeviceTypes.DeviceTypeIds.meshTcpGateway));
        assertEquals(GatewayWifiBindFragment.class, PageRouter.pageForId(DeviceTypes.DeviceTypeIds.meshEthernetGateway));
        // The infrared remote ids do not share one page: the generic IR remote, the air
        // conditioner and the custom remote each map to their own page.
        assertEquals(SimRemoteFragment.class, PageRouter.pageForId(DeviceTypes.DeviceTypeIds.infraRemote));
        assertEquals(AirConditionerFragment.class, PageRouter.pageForId(DeviceTypes.DeviceTypeIds.infraRmCond));
        assertEquals(CustomRemoteFragment.class, PageRouter.pageForId(DeviceTypes.DeviceTypeIds.infraCustom));
        // The TV and the TV box remotes share SimFragment.
        assertEquals(SimFragment.class, PageRouter.pageForId(DeviceTypes.DeviceTypeIds.infraRmTv));
        assertEquals(SimFragment.class, PageRouter.pageForId(DeviceTypes.DeviceTypeIds.infraRmTvBox));
        // The sweeper is an appliance type id, not an infrared one, yet it still gets its own
        // page.
        assertEquals(SimSweeperFragment.class, PageRouter.pageForId(DeviceTypes.ApplianceTypes.sweeper));
    }

    @Test
    public void noPageForOtherSensorsAndUnknownTypes() {
        // A null result means the type has no page; these two sensors get none, unlike those in
        // the control-page list.
        assertNull(PageRouter.pageForId(DeviceTypes.SensorTypes.door));
        assertNull(PageRouter.pageForId(DeviceTypes.SensorTypes.flooding));
        assertNull(PageRouter.pageForId(DeviceTypes.ApplianceTypes.projector));
        // An id that is no known type gives null rather than an exception.
        assertNull(PageRouter.pageForId(-1));
    }

    @Test
    public void roomsAndScenesOpenTheirOwnPages() {
        // The room and the scene share one network id, so only the kind of config wrapped in each
        // Target differs.
        UniId net = new UniId(1L, 2L);
        Target room = new Target(new NetworkConfig.NetworkAddressConfig(net, new UniId(1L, 3L), "Kitchen", 0));
        Target scene = new Target(new NetworkConfig.NetworkStatusConfig(net, new UniId(1L, 4L), "Evening"));
        // pageForTarget chooses the page by the kind of config inside the Target: an address
        // config opens the room page and a status config opens the scene page.
        assertEquals(SingleRoomFragment.class, PageRouter.pageForTarget(room));
        assertEquals(SceneDetailFragment.class, PageRouter.pageForTarget(scene));
    }
}
