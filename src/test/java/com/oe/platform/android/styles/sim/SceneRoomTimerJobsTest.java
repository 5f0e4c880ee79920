/*
 * Jobs of the scene, room, timer and message screens, driven from the app's start as the local
 * user ("Not now") against the stand-ins; then the timer day-mask and trigger-window rules they
 * rest on.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.oe.platform.android.StartRunner;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.common.TimerCache;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.ColorSeeker;
import com.peldebex.widget.AboveSeekBar;
import com.ws.up.base.comm.MeshLan;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import standin.mesh.StandInLight;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The lights are added from the Bluetooth scan by the class's first start (addADeviceTimerToALight) and
// stay in the network for the later tests.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneRoomTimerJobsTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StartRunner.startStandIns();
    }

    private static StartRunner startAsLocalUser() throws Exception {
        StartRunner app = StartRunner.startAsLocalUser();
        // Robolectric runs App.onCreate again for each test while the app's singletons live on: its
        // ServicePort.attach(null) leaves the mesh lan of the class's first start without the mesh service
        // port (on a phone the lan is made after it), so that lan is attached again.
        for (StandInLight l : app.mesh.lights) {
            BaseDevice device = network().getDeviceOf(l.id);
            if (device != null) MeshLan.ServicePort.attach((MeshLan) CoreData.getInstance().comms.getLan(device.getDeviceAddr().getLanId()));
        }
        return app;
    }

    /** Taps the view with the given id name in the row that shows the given text. */
    private static void tapInRow(StartRunner app, String text, String id) {
        View row = app.find(text);
        int viewId = row.getResources().getIdentifier(id, "id", app.activity().getPackageName());
        while (row.findViewById(viewId) == null) row = (View) row.getParent();
        row.findViewById(viewId).performClick();
        app.settle(500);
    }

    /** Adds the two stand-in lights found by the Bluetooth scan, each by its row's add button. */
    private static void addBothLights(StartRunner app) throws Exception {
        if (added(app).size() == 2) return;
        app.steps("tap:tv0;tap:tvAdd;tap:tvBle");
        app.waitFor("the lights are found", () -> app.screenText().contains("Found: 2"));
        for (int i = 0; i < 2; i++) {
            int count = i + 1;
            app.steps("tap:add#" + i);
            app.waitFor("light " + count + " added", () -> added(app).size() >= count);
        }
        app.steps("back");
    }

    private static List<StandInLight> added(StartRunner app) {
        List<StandInLight> lights = new ArrayList<>();
        for (StandInLight l : app.mesh.lights)
            if (l.isAssociated() && network().getDeviceOf(l.id) != null) lights.add(l);
        return lights;
    }

    /** Starts as the local user and opens the room edit page for a new room from the page showing. */
    private static StartRunner startOnTheEditRoomPage() throws Exception {
        StartRunner app = startAsLocalUser();
        for (Fragment f : ((FragmentActivity) app.activity()).getSupportFragmentManager().getFragments())
            if (f instanceof BaseFragment && f.isVisible()) {
                ((BaseFragment) f).openFragmentWith(SimEditRoomFragment.class, null);
                break;
            }
        return app;
    }

    private static GlobalNetwork network() {
        return CoreData.getInstance().getCurrentNetwork();
    }

    /**
     * A scene's action for a light, picked from the network's devices and set with the timer dialog, shows as a
     * row; running the scene switches the light.
     */
    @Test
    public void createASceneWithALightActionAndRunIt() throws Exception {
        StartRunner app = startAsLocalUser();
        addBothLights(app);
        String name = network().getConfigOrLocal(added(app).get(0).id).deviceName;
        app.steps("tap:tv3;tap:Create a scene;type:msg_edit=Dinner;tap:msg_confirm;wait:1000;tap:Add an action;tap:" + name
                + ";wait:500;tap:ll_off;tap:tvOk");
        app.waitFor("the action's row", () -> app.screenText().contains("[tvName] " + name + "\n    [tvAction] Off"));

        StandInLight light = added(app).get(0);
        light.state.on = true;
        app.steps("back;wait:500");
        tapInRow(app, "Dinner", "tvExecute");
        app.waitFor("the scene switches the light off", () -> !light.state.on);
    }

    /** A timer added on a light's clock page is written to the light and listed there. */
    @Test
    public void addADeviceTimerToALight() throws Exception {
        StartRunner app = startAsLocalUser();
        addBothLights(app);
        String name = network().getConfigOrLocal(added(app).get(0).id).deviceName;
        app.steps("tap:tv1;tap:" + name + ";wait:2000;tap:Clock;wait:2000;tap:ll_add");
        assertTrue(app.screenText(), app.shows(TimerEditFragment.class));
        app.steps("tap:Monday;tap:tvOk;wait:1000");
        app.waitFor("the timer is listed", () -> app.screenText().contains("[tvRepeat] Monday"));
    }

    /** A light's clock page reads the light's timers (its slots' flags first) without an error. */
    @Test
    public void aLightsClockPageReadsItsTimers() throws Exception {
        StartRunner app = startAsLocalUser();
        addBothLights(app);
        BaseDevice light = network().getDeviceOf(added(app).get(1).id);
        app.steps("tap:tv1;tap:" + light.currentConfig().deviceName + ";wait:2000;tap:Clock");
        app.waitFor("the timers are read", () -> TimerCache.getInstance().getCached(light.getDeviceName()) != null
                || app.screenText().contains("[tvError]"));
        assertFalse(app.screenText(), app.screenText().contains("[tvError]"));
    }

    @Test
    public void makeARoomAndAddAMember() throws Exception {
        StartRunner app = startAsLocalUser();
        addBothLights(app);
        app.steps("tap:tv4;tap:Room;tap:tvAdd;type:et_name=Study;tap:ll_count;wait:1000");
        assertTrue(app.screenText(), app.shows(SimEditRoomMember.class));
        app.steps("tap:rlCandidate;wait:1000");
        app.steps("tap:iv_add#0");
        app.waitFor("a light joins the room", () -> app.screenText().contains("[tvMemberCount] (1)"));
    }

    @Test
    public void createASceneAndGiveItAnOnlineTimer() throws Exception {
        StartRunner app = startAsLocalUser();
        app.steps("tap:tv3;tap:Create a scene;type:msg_edit=Evening;tap:msg_confirm;wait:1000");
        assertTrue(app.shows(SceneEditFragment.class));
        app.steps("back");
        assertTrue(app.screenText(), app.screenText().contains("[tvName] Evening"));

        app.steps("tap:Evening;tap:Add a timer;tap:Monday;tap:Friday;type:etName=Weekdays;tap:tvOk;wait:1000");
        assertTrue(app.screenText(), app.screenText().contains("[tvDate] Monday Friday"));
        NetworkConfig.CreateRunItem timer = network().findOnlineTimersByName("Weekdays").get(0);
        assertEquals("scene", timer.targetType);
        assertArrayEquals(new boolean[]{true, false, false, false, true, false, false}, timer.getWeeklyDays());

        // The timer overview lists the timer's group, and the group page the timer.
        app.steps("back;back;tap:tv4;tap:Timer;tap:Timer groups;wait:1000;tap:Weekdays;wait:500");
        assertTrue(app.screenText(), app.screenText().contains("[tvName] Evening(Scene)"));
    }

    /**
     * A new scene reaches the home page shown again, beside the preset scenes its first load listed;
     * renamed from its long-press menu, the scene page and the home page show the new name at once.
     */
    @Test
    public void renameASceneFromItsMenu() throws Exception {
        StartRunner app = startAsLocalUser();
        app.steps("tap:tv3;tap:Create a scene;type:msg_edit=Porch;tap:msg_confirm;wait:1000;back;tap:tv0");
        // The scene page's rows put a Run between their names: Default beside Come home is the home page's block.
        assertTrue(app.screenText(), app.screenText().contains("[tvName] Porch") && app.screenText().contains("[tvName] Default\n    [tvName] Come home"));
        app.steps("tap:tv3;hold:Porch;tap:more_rename;type:msg_edit=Veranda;tap:msg_confirm");
        assertTrue(app.screenText(), app.screenText().contains("[tvName] Veranda") && !app.screenText().contains("Porch"));
        app.steps("tap:tv0");
        assertTrue(app.screenText(), app.screenText().contains("[tvName] Veranda") && !app.screenText().contains("Porch"));
    }

    /** A new trigger needs a ready gateway, and its active period a start before its end. */
    @Test
    public void triggerEditorChecksTheGatewayAndThePeriod() throws Exception {
        StartRunner app = startAsLocalUser();
        app.steps("tap:tv3;tap:Create a scene;type:msg_edit=Night;tap:msg_confirm;wait:500;back;tap:Night;tap:Add a trigger");
        assertTrue(app.shows(TriggerEditFragment.class));
        app.steps("tap:tvOk");
        assertTrue(app.screenText(), app.screenText().contains("[msg_content] No gateway is ready"));
        app.steps("back;tap:tvTime;tap:tvOk");
        assertEquals("The start must be before the end", ShadowToast.getTextOfLatestToast());
        app.steps("tap:All day;tap:tvOk");
        assertNull(app.topDialog());
        assertTrue(app.screenText(), app.screenText().contains("[tvTime] 00:00 ~ 24:00"));
    }

    /** A room made from the edit page's member count is still that room when the page shows again. */
    @Test
    public void editRoomPageKeepsItsNewRoomAfterTheMemberPage() throws Exception {
        StartRunner app = startOnTheEditRoomPage();
        app.steps("wait:1000;type:et_name=Den;tap:ll_count;wait:1000");
        assertTrue(app.screenText(), app.shows(SimRoomMemberFragment.class));
        app.steps("back;wait:1000");
        assertTrue(app.screenText(), app.screenText().contains("[tv_count] 0 device(s) 0 groups"));
    }

    /** A new room saved from the edit page with a preset cover keeps that cover on the network. */
    @Test
    public void editRoomPageSavesANewRoomWithItsCover() throws Exception {
        StartRunner app = startOnTheEditRoomPage();
        app.steps("wait:1000;tap:ll_cover");
        ((ViewGroup) app.find("rv_cover")).getChildAt(2).performClick();
        app.steps("type:et_name=Pantry;tap:tv_save;wait:1000");
        NetworkConfig.NetworkAddressConfig room = null;
        for (NetworkConfig.NetworkAddressConfig r : network().getAllProfiles()) if ("Pantry".equals(r.name)) room = r;
        assertEquals(2, room.custIcon);
    }

    @Test
    public void createARoomWithACover() throws Exception {
        StartRunner app = startAsLocalUser();
        app.steps("tap:tv4;tap:Room;tap:tvAdd");
        assertTrue(app.shows(RoomEditFragment.class));
        // The cover grid's third picture is the one named Kitchen.
        app.steps("tap:ll_cover;tap:Kitchen;type:et_name=Kitchen;tap:tv_save;wait:1000");
        assertTrue(app.screenText(), app.screenText().contains("[tv_name] Kitchen"));
        assertTrue(app.screenText(), app.screenText().contains("[tv_count] Members: 0"));
        NetworkConfig.NetworkAddressConfig room = null;
        for (NetworkConfig.NetworkAddressConfig r : network().getAllProfiles()) if ("Kitchen".equals(r.name)) room = r;
        assertEquals(2, room.custIcon);
    }

    /** The local user's network has no share code: the export ends with its result and no image. */
    @Test
    public void roomQrExportAsTheLocalUserWritesNoImage() throws Exception {
        StartRunner app = startAsLocalUser();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.steps("tap:tv4;tap:Room;tap:tvAdd;type:et_name=Hall;tap:tv_save;wait:500");
        app.steps("tap:iv_drop_drown;tap:tv_export;tap:tv_soft;wait:2000");
        // None of the rooms (Hall, and those of the class's earlier tests) is saved.
        assertTrue(app.screenText(), app.screenText().matches("(?s).*\\[message\\] QR codes saved: 0 of [1-9].*"));
        File[] exports = new File(Environment.getExternalStorageDirectory(), "peldebex/qrcode").listFiles();
        assertEquals(1, exports.length);
        assertEquals(0, exports[0].list().length);
    }

    @Test
    public void systemNewsAreListed() throws Exception {
        StartRunner app = startAsLocalUser();
        app.steps("tap:tv4;tap:System news;wait:1000");
        assertTrue(app.shows(SystemMsgFragment.class));
        assertTrue(app.screenText(), app.screenText().contains("[tv_content] "));
    }

    // ---------------------------------------------------------------- rules
    // Without the app: its start would go on in the background past the test's end, into the next.

    @Test
    @Config(application = android.app.Application.class)
    public void weeklyTimerDaysFollowTheUtcDayAndBack() {
        // 01:00 on Monday in UTC+8 is Sunday 17:00 UTC: the stored days move one earlier, the
        // local days read back as given.
        NetworkConfig.CreateRunItem timer;
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        try {
            timer = new NetworkConfig.CreateRunItem();
            boolean[] monday = {true, false, false, false, false, false, false};
            timer.setWeekly(monday, 3600_000L);
            assertTrue(timer.isRepeating());
            assertEquals(1, timer.getHour());
            assertArrayEquals(monday, timer.getWeeklyDays());
        } finally {
            TimeZone.setDefault(zone);
        }
        try {
            timer.setWeekly(new boolean[7], 0);
            fail("a weekly timer with no day");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** The timer dialog's seekers are set before they are laid out: the thumb moves once they are. */
    @Test
    @Config(application = android.app.Application.class)
    public void widgetColourSeekerShowsAProgressSetBeforeLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColorSeeker seeker = new ColorSeeker(activity);
        seeker.setProgress(0.5f, false);
        FrameLayout root = new FrameLayout(activity);
        root.addView(seeker, new FrameLayout.LayoutParams(600, 80));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        // Robolectric's window has no surface: the frame's draw is made here.
        root.draw(new Canvas(Bitmap.createBitmap(600, 80, Bitmap.Config.ARGB_8888)));
        assertTrue(seeker.findViewById(R.id.iv_slider).getX() > 0);
    }

    /** A slider seeker set to its full progress stops its slider at the right edge, as a touch there does. */
    @Test
    @Config(application = android.app.Application.class)
    public void widgetAboveSeekBarKeepsItsSliderInsideAtFullProgress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AboveSeekBar seeker = new AboveSeekBar(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(seeker, new FrameLayout.LayoutParams(600, 80));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        seeker.setProgress(1.0, false);
        View slider = seeker.findViewById(R.id.iv_slider);
        assertEquals(600 - slider.getWidth(), slider.getX(), 0);
    }

    @Test
    @Config(application = android.app.Application.class)
    public void triggerWindowReadsAsAWholeDayAndRejectsMore() {
        NetworkConfig.CreateItem trigger = new NetworkConfig.CreateItem();
        trigger.setWindow(0, 86400_000L);
        assertEquals(0, trigger.getEnableStart());
        assertEquals(86400_000L, trigger.getEnableEnd());
        trigger.setWindow(22 * 3600_000L, 6 * 3600_000L);
        assertEquals(22 * 3600_000L, trigger.getEnableStart());
        assertEquals(6 * 3600_000L, trigger.getEnableEnd());
        try {
            trigger.setWindow(0, 86400_001L);
            fail("a window past the day's end");
        } catch (IllegalArgumentException expected) {
        }
    }
}
