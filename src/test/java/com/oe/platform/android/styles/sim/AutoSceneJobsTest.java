/*
 * The preset auto scenes from the start: the two stand-in mesh lights, a colour light and a sensor
 * one, are added by the Bluetooth scan, and running "Go out" (AutoSceneManager's LEAVE: every light
 * off) from the scene page switches both off; "Party" then gives both the white that their two types share.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oe.platform.android.StartRunner;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes.LightTypes;
import com.ws.up.frame.scene.AutoSceneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoSceneJobsTest {

    private final StartRunner app = new StartRunner();

    /** The run button beside the given name: a row of the scene page (the home page's scene block has none). */
    private static TextView runButton(View v, String name) {
        if (v instanceof TextView && name.contentEquals(((TextView) v).getText()))
            return ((View) v.getParent()).findViewById(R.id.tvExecute);
        for (int i = 0; v instanceof ViewGroup && v.isShown() && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView run = runButton(((ViewGroup) v).getChildAt(i), name);
            if (run != null) return run;
        }
        return null;
    }

    @Test
    public void goOutSwitchesEveryLightOff() throws Exception {
        GlobalNetwork home = app.launchAndAddFoundDevices(Arrays.asList(LightTypes.rgbcw, LightTypes.sensorRgbcw));
        // The app switches new lights on: that is over before the scene runs, or a late "on" could follow its "off".
        app.waitFor("both lights switched on", () -> app.mesh.lights.stream().allMatch(l -> l.state.on));
        app.waitFor("their sends are over", () -> app.mesh.lights.stream().noneMatch(l -> ((BaseDevice) home.getSession(l.id)).isSendBusy()));
        app.steps("back;tap:tv3;wait:1000");
        // A scene refused over the device limit leaves the next one free to run.
        AutoSceneManager.maxDevices = 1;
        AutoSceneManager.ExecuteResult overLimit = AutoSceneManager.INSTANCE.execute(AutoSceneManager.AutoScene.SLEEP, null);
        AutoSceneManager.maxDevices = 128;
        assertEquals(AutoSceneManager.ExecuteResult.LIMIT, overLimit);

        TextView run = runButton(app.activity().getWindow().getDecorView(), "Go out");
        run.performClick();
        app.waitFor("Go out switches both lights off", () -> app.mesh.lights.stream().noneMatch(l -> l.state.on));
        app.waitFor("the run is over", run::isEnabled);
        assertEquals("Execute", run.getText().toString());

        boolean[] party = {false}; // once the Go out job has let go of its busy flag
        app.waitFor("Party runs", () -> party[0] || (party[0] = AutoSceneManager.INSTANCE.execute(AutoSceneManager.AutoScene.PARTY, null) == AutoSceneManager.ExecuteResult.SUCCESS));
        app.waitFor("Party gives both lights white, no colour", () -> app.mesh.lights.stream().allMatch(l -> l.state.cold > 0 && l.state.red == 0));
    }
}
