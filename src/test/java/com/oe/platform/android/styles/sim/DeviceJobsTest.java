/*
 * Device jobs from the start, driven through MainActivity as the local user ("Not now")
 * against the stand-in mesh lights: a light found by the Bluetooth scan is added with its row's add
 * button, found again by the device list's search, and controlled from its device page (switch,
 * a common colour on the modes tab, its more menu showing it on), then renamed from the page's more
 * menu (the page opened again has the new name) and deleted.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.oe.platform.android.StartRunner;
import com.oe.platform.android.white.neutral.R;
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
public class DeviceJobsTest {

    private final StartRunner app = new StartRunner();
    private FragmentActivity activity;

    /** The names the device list (SimDeviceListFragment) shows, at any depth of fragments. */
    private String listed(FragmentManager fm) {
        StringBuilder out = new StringBuilder();
        for (Fragment f : fm.getFragments()) {
            if (f instanceof SimDeviceListFragment && f.getView() != null) texts(f.getView(), out);
            if (f.isAdded()) out.append(listed(f.getChildFragmentManager()));
        }
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    // One start for the jobs: the app's singletons live on in the test sandbox.
    @Test
    public void addFindControlRenameAndDeleteALight() throws Exception {
        activity = (FragmentActivity) app.launch();
        app.steps("wait:4000;tap:tvNotNow;wait:3000;bluetooth;wait:15000;tap:tvAdd;tap:tvBle;wait:10000");
        assertTrue("the add page opened later finds the lights within its wait\n" + app.screenText(), app.screenText().contains("Found: 2"));
        app.steps("tap:add");
        GlobalNetwork home = CoreData.getInstance().getCurrentNetwork();
        StandInLight[] added = new StandInLight[1];
        app.waitFor("one light added", () -> {
            for (StandInLight l : app.mesh.lights)
                if (l.isAssociated() && home.getDeviceOf(l.id) != null) added[0] = l;
            return added[0] != null;
        });
        StandInLight light = added[0];
        String name = home.getConfigOrLocal(light.id).deviceName;

        app.steps("back;tap:tv1;type:etWord=zzz;wait:500");
        assertFalse("a search for another name hides it", listed(activity.getSupportFragmentManager()).contains(name));
        app.steps("type:etWord=" + name.substring(0, 3) + ";wait:500");
        assertTrue("a search for its name shows it", listed(activity.getSupportFragmentManager()).contains(name));
        app.steps("tap:" + name + ";wait:2000");
        assertTrue(app.shows(DeviceControlFragment.class));
        assertTrue("a light's page has colours, modes, clock and music", app.screenText().contains("Modes") && app.screenText().contains("Music"));

        app.steps("tap:tv_off");
        app.waitFor("the page's off switches the light off", () -> !light.state.on);
        app.steps("tap:tv_on");
        app.waitFor("the page's on switches it on", () -> light.state.on);
        app.steps("tap:iv_more");
        assertTrue("the more dialog shows the light's state", app.screenText().contains("[more_status] On"));
        app.steps("tap:more_cancel");
        app.steps("touch:lighting_picker:0.5:0.99");
        app.waitFor("a touch low on the colour wheel makes the light cyan", () -> light.state.red == 0 && light.state.green > 0 && light.state.blue > 0);
        app.steps("tap:Modes;tap:ll_red");
        app.waitFor("the modes tab's red makes the light red", () -> light.state.red > 0 && light.state.green == 0 && light.state.blue == 0);

        for (int i = 0; i < 8 && app.find("24-hour rhythm") == null; i++) app.steps("scroll:rv_scene");
        app.steps("tap:24-hour rhythm;tap:00:00;type:etDim=50;type:etColorTemp=7000;tap:tvOk");
        assertEquals("a colour temperature past 6000 K is refused", activity.getString(R.string.rhythm_value_limit), ShadowToast.getTextOfLatestToast());
        app.steps("type:etColorTemp=4000;tap:tvOk");
        assertTrue("the hour shows the levels set", app.screenText().contains("Brightness 50%") && app.screenText().contains("4000 K"));
        app.steps("tap:tvChart");
        assertTrue(app.shows(RhythmChartFragment.class));
        app.steps("back;back");

        app.steps("tap:iv_more;tap:more_rename;type:msg_edit=Desk lamp;tap:msg_confirm");
        app.waitFor("renamed", () -> "Desk lamp".equals(home.getConfigOrLocal(light.id).deviceName));
        app.steps("back;type:etWord=Desk;wait:500;tap:Desk lamp");
        app.waitFor("the page opened again has the new name", () -> app.screenText().contains("[tv_title] Desk lamp"));
        // The more menu is wired once the page has read the light's config.
        app.waitFor("its more menu has the new name", () -> {
            if (app.topDialog() == null) app.perform("tap:iv_more");
            return app.screenText().contains("[more_name] Desk lamp");
        });
        app.steps("tap:more_delete;tap:msg_confirm");
        app.waitFor("deleted from the network", () -> home.getConfigOrLocal(light.id) == null);
        app.waitFor("the device list no longer shows it", () -> !app.screenText().contains("Desk lamp"));
    }
}
