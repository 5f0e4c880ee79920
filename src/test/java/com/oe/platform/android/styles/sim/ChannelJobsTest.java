/*
 * The channels of a TV remote from the start, in a launch of their own (the gateway joined as RemoteJobsTest joins
 * it; its remotes page opened from the devices list): a preset channel gets its number on the edit page and is stored with the remote; the remote's channels page
 * lists it, and a tap tunes the TV: the gateway stand-in sends one key per digit.
 */
package com.oe.platform.android.styles.sim;

import static com.oe.platform.android.styles.sim.RemoteJobsTest.add;
import static com.oe.platform.android.styles.sim.RemoteJobsTest.remoteNames;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.oe.platform.android.StartRunner;
import com.oe.platform.android.entity.VRemote;
import com.oe.platform.android.util.SdkUtil;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "standin.gateway")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelJobsTest {
    @BeforeClass
    public static void standInsFirst() throws Exception {
        StartRunner.startStandIns();
    }

    @Before
    public void gatewayInNetwork() throws Exception {
        new RemoteJobsTest().gatewayInNetwork();
    }

    @Test
    public void setAChannelNumberThenTuneToIt() throws Exception {
        StartRunner app = RemoteJobsTest.app;
        app.steps("tap:tv1;tap:" + CoreData.getInstance().getCurrentNetwork().getConfigOrLocal(app.gateway.id).deviceName + ";wait:1500");
        assertTrue(app.shows(SimRemoteFragment.class));
        add("TV");
        app.steps("tap:By brand;wait:3000;tap:Samsung;wait:1000;tap:tv_next;wait:1000;tap:tvFinish;type:msg_edit=Kitchen TV;tap:msg_confirm;wait:2000");
        VRemote tv = null;
        for (VRemote r : SdkUtil.getRemotesOfRoom(app.gateway.shortId)) if (r.getDbc().deviceName.startsWith("Kitchen TV")) tv = r;
        assertNotNull(remoteNames().toString(), tv);
        String name = tv.getDbc().deviceName;
        int shortId = tv.getDbc().shortId;
        app.steps("tap:" + name + ";wait:1500;tap:Channels;wait:1000;tap:Add a channel;wait:1000");
        assertTrue(app.shows(SimChannelFragment.class));
        app.steps("tap:CCTV-1;type:msg_edit=12;tap:msg_confirm;wait:1000");
        GlobalNetwork home = CoreData.getInstance().getCurrentNetwork();
        app.waitFor("the remote stored the channel", () -> Integer.valueOf(12).equals(home.getConfigByShortId(shortId).prop.getChannels().get("CCTV-1")));

        app.steps("back;back;wait:1000;tap:" + name + ";wait:1500;tap:Channels;wait:1000");
        assertTrue(app.screenText(), app.screenText().contains("Channel 12"));
        int sent = app.gateway.ir.sent.size();
        app.steps("tap:CCTV-1");
        app.waitFor("the gateway sent the keys 1 and 2", () -> app.gateway.ir.sent.size() == sent + 2);
        assertFalse(Arrays.equals(app.gateway.ir.sent.get(sent), app.gateway.ir.sent.get(sent + 1)));
    }
}
