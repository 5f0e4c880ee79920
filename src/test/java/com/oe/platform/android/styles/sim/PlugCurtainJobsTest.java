/*
 * Plug, curtain, doorbell, fan light and sweeper jobs from the start: one device of each
 * type on the stand-in mesh is found by the Bluetooth scan and added; each is opened from the device
 * list and its page drives the stand-in device: the plug's slot, which shows the state the plug
 * reports, the curtain's close, open and pause, a percentage (whose answer is handled) and its
 * correction page's close and switch correction (on/off), the bell (on), the fan light's switch and
 * gear (the bits it keeps), the sweeper's on/off (the raw command it takes).
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertTrue;

import com.oe.platform.android.StartRunner;
import com.oe.platform.android.styles.sim.curtain.CurtainCorrectFragment;
import com.oe.platform.android.styles.sim.curtain.CurtainFragment;
import com.ws.up.frame.actions.BufferAction;
import com.ws.up.frame.actions.ValueAction;
import com.ws.up.frame.device.SweeperCodec;
import com.ws.up.frame.dispatch.MessageProcessor;
import com.ws.up.frame.network.GlobalNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import standin.mesh.StandInLight;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlugCurtainJobsTest {

    private final StartRunner app = new StartRunner();
    private GlobalNetwork home;

    @Test
    public void aPlugCurtainBellFanLightAndSweeperAreDrivenFromTheirPages() throws Exception {
        // The devices on the air as the start's -Ddevices setting names them, in place of the two lights.
        System.setProperty("devices", "SwitchTypes.oneSlot,AccessTypes.curtain,AccessTypes.bell,ClimateTypes.fanLight,ApplianceTypes.sweeper");
        try {
            app.launch();
        } finally {
            System.clearProperty("devices");
        }
        home = app.addFoundDevices(5);
        StandInLight plug = app.mesh.lights.get(0), curtain = app.mesh.lights.get(1), bell = app.mesh.lights.get(2),
                fan = app.mesh.lights.get(3), sweeper = app.mesh.lights.get(4);
        app.steps("back;tap:tv1");

        open(plug);
        assertTrue(app.screenText(), app.shows(SimPlugsFragment.class));
        app.waitFor("the plug's slot shows its state", () -> app.find("slot_1").isSelected() == plug.state.on);
        for (int i = 0; i < 2; i++) {
            boolean on = !plug.state.on;
            app.steps("tap:slot_1");
            app.waitFor("the plug's slot switches it " + (on ? "on" : "off") + " and shows it",
                    () -> plug.state.on == on && app.find("slot_1").isSelected() == on);
        }

        open(curtain);
        assertTrue(app.screenText(), app.shows(CurtainFragment.class));
        app.steps("tap:iv_close");
        app.waitFor("close reaches the curtain", () -> !curtain.state.on);
        app.steps("tap:iv_open");
        app.waitFor("open reaches the curtain", () -> curtain.state.on);
        app.steps("tap:iv_pause");
        app.waitFor("pause reaches the curtain", () -> curtain.state.command == 3);
        app.steps("tap:tv_25");
        app.waitFor("25 % reaches the curtain", () -> curtain.state.value == 25L << 24);
        // the curtain's answer to a percentage is handled: its sender (as the correction page's ensureConnected) is told
        int[] result = { -1 };
        home.getSession(curtain.id).dispatchReply(new BufferAction(ValueAction.ValueType.CommValue, 50L << 24), new MessageProcessor.ActResult() {
            @Override
            public void setResult(int code) {
                result[0] = code;
            }
        });
        app.waitFor("the answer to 50 % is handled", () -> curtain.state.value == 50L << 24 && result[0] == 0);
        app.steps("tap:tv_correct");
        assertTrue(app.screenText(), app.shows(CurtainCorrectFragment.class));
        app.steps("tap:ivClose");
        app.waitFor("the correction page's close reaches the curtain", () -> !curtain.state.on);
        app.steps("tap:tvSwitchCorrect");
        app.waitFor("the switch correction reaches the curtain", () -> curtain.state.command == 4);

        open(bell);
        assertTrue(app.screenText(), app.shows(BellFragment.class));
        bell.state.on = false;
        app.steps("tap:ivBell");
        app.waitFor("the bell rings", () -> bell.state.on);

        open(fan);
        assertTrue(app.screenText(), app.shows(FanLightFragment.class));
        app.steps("tap:tvOn");
        app.waitFor("the fan light's switch is on", () -> (fan.bits & 8) != 0);
        app.steps("tap:tv2Gear");
        app.waitFor("the fan runs in gear 2", () -> fan.bits == (8 | 2));
        app.steps("tap:tvOff");
        app.waitFor("the fan light's switch is off, its gear kept", () -> fan.bits == 2);

        open(sweeper);
        assertTrue(app.screenText(), app.shows(SimSweeperFragment.class));
        app.steps("tap:tvOnOff");
        app.waitFor("the sweeper takes the on/off command", () -> Arrays.equals(sweeper.raw, SweeperCodec.CMD_8E));
    }

    /** Opens the device's page from the device list and lets its first queries go out. */
    private void open(StandInLight device) {
        for (int i = 0; i < 3 && !app.shows(SimDeviceFragment.class); i++) app.steps("back");
        String name = home.getConfigOrLocal(device.id).deviceName;
        // The fifth row lies below the screen, under the search and sort rows.
        if (app.find(name) == null) app.steps("scroll:rvDevice");
        app.steps("tap:" + name + ";wait:3000");
    }
}
