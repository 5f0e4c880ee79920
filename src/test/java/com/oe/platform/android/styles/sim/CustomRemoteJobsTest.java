/*
 * The custom IR remote from the start, in a launch of its own (the gateway joined as RemoteJobsTest joins it): a
 * custom remote that another phone of the network added under the gateway (as RemoteTypeFragment's custom branch
 * adds one) is opened from the devices list; in learn mode a key slot is taught through the gateway stand-in, named
 * and stored with the remote, and outside learn mode a tap on the stored key has the gateway send its IR code.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oe.platform.android.StartRunner;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "standin.gateway")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomRemoteJobsTest {
    @BeforeClass
    public static void standInsFirst() throws Exception {
        StartRunner.startStandIns();
    }

    @Before
    public void gatewayInNetwork() throws Exception {
        new RemoteJobsTest().gatewayInNetwork();
    }

    @Test
    public void learnAKeyIntoACustomRemoteThenSendIt() throws Exception {
        StartRunner app = RemoteJobsTest.app;
        GlobalNetwork home = CoreData.getInstance().getCurrentNetwork();
        NetworkConfig.DeviceBaseConfig gateway = home.getConfigOrLocal(app.gateway.id);
        app.steps("customremote:My remote");
        NetworkConfig.DeviceBaseConfig remote = home.getChildren(gateway.devId).get(0);
        app.steps("tap:tv1;tap:" + gateway.deviceName + ";tap:" + remote.deviceName + ";wait:1500");
        assertTrue(app.shows(CustomRemoteFragment.class));

        app.steps("signal:002a2a4015ff0e;tap:tvLearn;tap:Undefined;type:msg_edit=Mute;tap:msg_confirm");
        app.waitFor("the learned key is stored with the remote", () -> home.getConfigOrLocal(remote.devId).prop.getIrKeyMap().containsKey("c0")
                && "Mute".equals(home.getConfigOrLocal(remote.devId).prop.getIrKeyMap().get("c0").name));
        app.steps("tap:msg_confirm;tap:tvLearn");
        assertTrue(app.screenText(), app.screenText().contains("Mute"));
        assertFalse(app.screenText(), app.screenText().contains("Undefined"));
        int sent = app.gateway.ir.sent.size();
        app.steps("tap:Mute");
        app.waitFor("the gateway sent the learned code", () -> app.gateway.ir.sent.size() == sent + 1);
        assertArrayEquals(new byte[] { 0x00, 0x2a, 0x2a, 0x40, 0x15, (byte) 0xff, 0x0e }, app.gateway.ir.sent.get(sent));
    }
}
