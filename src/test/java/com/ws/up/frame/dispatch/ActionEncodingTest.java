package com.ws.up.frame.dispatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.actions.OnOffContext;
import com.ws.up.frame.network.NetworkConfig;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The bytes an action becomes on the wire (the mode message a device is sent), and the gradient
 * flags a colour sequence carries.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // App joins the build with the platform part
public class ActionEncodingTest {
    private static byte[] wire(BaseProt.ModeProt mode) {
        BufProcessor out = new BufProcessor(new byte[64], 0);
        out.writeTag(mode);
        return Arrays.copyOf(out.getBuffer(), out.getWritePos());
    }

    @Test
    public void onAndOffAreModeZeroWithTheirValue() {
        NetworkConfig.DeviceBaseConfig light = new NetworkConfig.DeviceBaseConfig(new UniId(0L, 0L));
        assertArrayEquals(new byte[] {0, 1}, wire(ActionSender.encodeAction(new OnOffContext(true), light)));
        // off carries the two bytes that follow a zero value
        assertArrayEquals(new byte[] {0, 0, 0, 0}, wire(ActionSender.encodeAction(new OnOffContext(false), light)));
    }

    @Test
    public void onlyASequenceOfColoursIsFlaggedAsAGradient() {
        double[] red = {0, 1, 1, 0, 0, 1, 0}, warm = {0, 0, 0, 1, 1, 1, 0};
        ActContext.RGBCWContext sequence = ActContext.RGBCWContext.fromNodes(new double[][] {red, warm});
        assertEquals(2, sequence.state.nodes.size());
        assertEquals(0xA0, sequence.state.flags & 0xA0);
        ActContext.RGBCWContext single = ActContext.RGBCWContext.fromNodes(new double[][] {red});
        assertEquals(1, single.state.nodes.size());
        assertEquals(0, single.state.flags & 0xA0);
        assertEquals(3, ActionSender.encodeAction(single, null).cmd);
    }
}
