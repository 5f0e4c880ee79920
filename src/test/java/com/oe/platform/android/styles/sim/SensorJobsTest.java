/*
 * Sensor and panel jobs from the start: a sensor light, a sensor switch, an ultrasonic
 * rangefinder, a smoke sensor, a microwave controller, a two-key remote
 * and a meeting-room panel on the stand-in mesh are found by the Bluetooth scan and added; each job
 * opens one from the device list. Parameters set on a device's page reach the stand-in
 * device (what it keeps), also from the bulk parameters' list of sensor lights; the more menu's icon and about page.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.StartRunner;
import com.oe.platform.android.monitor.SensorControlFragment;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.base.protocol.VarIntTlv;
import com.ws.up.base.protocol.display.DisplayState;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.mesh.StandInLight;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SensorJobsTest {

    private static final List<Integer> TYPES = Arrays.asList(DeviceTypes.LightTypes.sensorRgbcw, DeviceTypes.SwitchTypes.sensorFirst,
            DeviceTypes.ControllerTypes.ultrasonicRangefinder, DeviceTypes.SensorTypes.smog,
            DeviceTypes.ControllerTypes.microwaveController, DeviceTypes.RemoteTypes.handyFirst + 1, DeviceTypes.ControllerTypes.meetingRoomSceneRemote);
    private static final int SENSOR_LIGHT = 0, SENSOR_SWITCH = 1, ULTRASONIC = 2, SMOG = 3, MICROWAVE = 4, REMOTE = 5, PANEL = 6;

    private final StartRunner app = new StartRunner();
    private GlobalNetwork home;

    /**
     * One start for the jobs: Robolectric gives each test a new Application and Bluetooth while the
     * app's singletons live on, so a second test of the class would meet neither the receivers nor
     * the mesh connections of the first.
     */
    @Test
    public void sensorAndPanelJobs() throws Exception {
        home = app.launchAndAddFoundDevices(TYPES);
        app.steps("back;tap:tv1");

        sensorLightParametersReachTheLight();
        moreMenuPicksAnIconAndShowsTheAboutPage();
        sensorSwitchParametersReachTheSwitch();
        ultrasonicSettingsReachTheRangefinder();
        smokeSensorSaveWantsABoundSlot();
        microwaveSensorSettingsReachTheController();
        remoteListsItsSlotsForBinding();
        neverBoundPanelReadsNotBound();
        panelConfigureListsItsSlots();
        bulkParametersOpenTheChosenSensorLight();
    }

    /** Opens the page of the device at index from the device list's search; returns the stand-in device. */
    private StandInLight open(int index) throws Exception {
        for (int i = 0; i < 6 && app.find("tv1") == null; i++) app.steps("back"); // to the main page and its tabs
        StandInLight device = app.mesh.lights.get(index);
        String name = name(device);
        app.steps("tap:tv1;type:etWord=" + name.substring(0, name.length() - 2) + ";wait:500");
        View row = listed(((FragmentActivity) app.activity()).getSupportFragmentManager(), name);
        assertNotNull(name + " is listed\n" + app.screenText(), row);
        while (!row.isClickable() && row.getParent() instanceof View) row = (View) row.getParent();
        row.performClick();
        app.steps("wait:2500");
        return device;
    }

    /** The row text of that name in the device list (SimDeviceListFragment), at any depth of fragments. */
    static View listed(FragmentManager fm, String name) {
        for (Fragment f : fm.getFragments()) {
            View v = f instanceof SimDeviceListFragment && f.getView() != null ? text(f.getView(), name) : null;
            if (v == null && f.isAdded()) v = listed(f.getChildFragmentManager(), name);
            if (v != null) return v;
        }
        return null;
    }

    private static View text(View v, String name) {
        if (v instanceof TextView && !(v instanceof EditText) && name.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = text(((ViewGroup) v).getChildAt(i), name);
                if (f != null) return f;
            }
        return null;
    }

    private String name(StandInLight device) {
        return home.getConfigOrLocal(device.id).deviceName;
    }

    private static byte[] bytes(BaseProt prot) {
        BufProcessor w = new BufProcessor(new byte[64], 0);
        prot.writeFields(w);
        return Arrays.copyOf(w.getBuffer(), w.getWritePos());
    }

    /**
     * What the device keeps of the setting code after the save steps; the save is tapped once more
     * (again) when nothing came within 15 s, as a user does on "Operation failed" (a frame to a mesh device
     * behind the bridge now and then goes astray).
     */
    private BufProcessor kept(StandInLight device, int code, String save, String again) throws Exception {
        app.steps(save);
        for (int i = 0; i < 75 && !device.settings.containsKey(code); i++) app.settle(200);
        if (!device.settings.containsKey(code)) app.steps(again);
        app.waitFor("setting " + code + " reaches the device", () -> device.settings.containsKey(code));
        return new BufProcessor(device.settings.get(code), 0);
    }

    private void sensorLightParametersReachTheLight() throws Exception {
        StandInLight light = open(SENSOR_LIGHT);
        assertTrue(app.screenText(), app.shows(SimMwParameterFragment.class));
        app.steps("tap:Parameters;tap:tvConfigure;tap:swSensing;type:etSensing=120;type:etTriggerBright=50;type:etTriggerTime=10;"
                + "type:etHoldBright=20;type:etHoldTime=30");
        BaseProt.ModeProt.MwParamProt sent = new BaseProt.ModeProt.MwParamProt();
        sent.readFields(kept(light, 5, "tap:tvConfigure", "tap:tvConfigure;tap:tvConfigure"));
        assertEquals(120, sent.sensitivity & 0xFF);
        assertEquals(127, sent.triggerBrt & 0xFF);
        assertEquals(10, sent.triggerTime);
        assertEquals(51, sent.holdBrt);
        assertEquals(30, sent.holdTime);
    }

    private void bulkParametersOpenTheChosenSensorLight() throws Exception {
        open(SENSOR_LIGHT);
        app.steps("back;tap:tv4;wait:500;tap:Configure;wait:500;tap:Bulk parameters;wait:1500");
        assertTrue(app.screenText(), app.shows(SensorLightSelectFragment.class));
        StandInLight light = app.mesh.lights.get(SENSOR_LIGHT);
        app.steps("tap:" + name(light) + ";wait:1500");
        assertTrue(app.screenText(), app.shows(SimMwParameterFragment.class));
        // the chosen light's own parameters: what is saved there reaches that light. Every field is typed: the page fills
        // them from the light's reply only while Configure is not selected, and that reply may come later (or not at all)
        light.settings.remove(5);
        app.steps("tap:tvConfigure");
        ((Switch) app.find("swSensing")).setChecked(true);
        app.steps("type:etSensing=60;type:etTriggerBright=40;type:etTriggerTime=20;type:etHoldBright=10;type:etHoldTime=15");
        BaseProt.ModeProt.MwParamProt sent = new BaseProt.ModeProt.MwParamProt();
        sent.readFields(kept(light, 5, "tap:tvConfigure", "tap:tvConfigure;tap:tvConfigure"));
        assertEquals(60, sent.sensitivity & 0xFF);
        assertEquals(15, sent.holdTime);
    }

    private void moreMenuPicksAnIconAndShowsTheAboutPage() throws Exception {
        StandInLight light = open(SENSOR_LIGHT);
        app.steps("tap:iv_more;tap:more_icon");
        RecyclerView grid = findGrid(app.topDialog().getWindow().getDecorView());
        grid.getChildAt(2).performClick();
        app.waitFor("the picked icon is kept", () -> home.getConfigOrLocal(light.id).custIcon == 2);
        app.steps("tap:iv_more;tap:more_detail;wait:1000");
        assertTrue(app.screenText(), app.shows(AboutDeviceFragment.class));
        assertTrue(app.screenText(), app.screenText().contains("0x2880(SensorLightRGBCW)") && app.screenText().contains("CA:FE:00:00:00:01"));
    }

    private static RecyclerView findGrid(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = findGrid(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        return null;
    }

    private void sensorSwitchParametersReachTheSwitch() throws Exception {
        StandInLight sensorSwitch = open(SENSOR_SWITCH);
        assertTrue(app.screenText(), app.shows(SimSwitchParamFragment.class));
        app.steps("tap:Parameters;tap:tvConfigure;tap:swSensing;type:etSensing=90;type:etTriggerTime=40");
        BaseProt.ModeProt.SwitchParamProt sent = new BaseProt.ModeProt.SwitchParamProt();
        sent.readFields(kept(sensorSwitch, 5, "tap:tvConfigure", "tap:tvConfigure;tap:tvConfigure"));
        assertEquals(90, sent.sensitivity);
        assertEquals(40, sent.triggerTime);
    }

    private void ultrasonicSettingsReachTheRangefinder() throws Exception {
        StandInLight rangefinder = open(ULTRASONIC);
        assertTrue(app.screenText(), app.shows(UltrasonicSettingFragment.class));
        app.steps("type:etNormal=40000;type:etTrigger=60;tap:tvSet");
        assertEquals(app.activity().getString(R.string.input_invalid), ShadowToast.getTextOfLatestToast());
        app.steps("type:etNormal=400;tap:tvSet");
        app.waitFor("the distances reach the rangefinder", () -> rangefinder.readings.tlvs.get(288) instanceof VarIntTlv
                && ((VarIntTlv) rangefinder.readings.tlvs.get(288)).value == 400
                && app.activity().getString(R.string.operate_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(60, ((VarIntTlv) rangefinder.readings.tlvs.get(289)).value);
    }

    private void smokeSensorSaveWantsABoundSlot() throws Exception {
        open(SMOG);
        assertTrue(app.screenText(), app.shows(DoorSensorFragment.class));
        // its own save (a room page kept in the main frame has one too); the first tap opens the edit mode, one made
        // before the page has read its bindings is refused with "Still starting"
        FragmentManager fm = ((FragmentActivity) app.activity()).getSupportFragmentManager();
        View save = pageView(fm, DoorSensorFragment.class, R.id.tv_save);
        String notBound = app.activity().getString(R.string.not_bind);
        // the slot's name in the layout is "Target" until the page has read the sensor's bindings
        app.waitFor("the page shows its slots", () -> !"Target".contentEquals(((TextView) pageView(fm, DoorSensorFragment.class, R.id.tv_target0_name)).getText()));
        boolean unbound = notBound.contentEquals(((TextView) pageView(fm, DoorSensorFragment.class, R.id.tv_target0_name)).getText())
                && notBound.contentEquals(((TextView) pageView(fm, DoorSensorFragment.class, R.id.tv_target1_name)).getText());
        // a sensor the network already bound saves; one with neither slot bound is refused
        String expected = app.activity().getString(unbound ? R.string.bind_device_first : R.string.operate_success);
        closeDialogs();
        ShadowToast.reset();
        for (int i = 0; i < 8 && !said(expected); i++) {
            save.performClick();
            app.settle(1000);
        }
        assertTrue(app.screenText(), said(expected));
        closeDialogs();
    }

    /** Closes the "Operation succeeded" dialogs that earlier saves left open. */
    private void closeDialogs() {
        for (int i = 0; i < 4 && app.topDialog() != null && app.find("btn_cancel") != null; i++) app.steps("tap:btn_cancel");
    }

    /** Whether the app said it: the refusal comes as a toast, the saved settings as a dialog. */
    private boolean said(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast()) || app.topDialog() != null && app.screenText().contains(text);
    }

    /** The view of that id on the given page, at any depth of fragments. */
    static View pageView(FragmentManager fm, Class<?> page, int id) {
        for (Fragment f : fm.getFragments()) {
            View v = page.isInstance(f) && f.getView() != null ? f.getView().findViewById(id) : null;
            if (v == null && f.isAdded()) v = pageView(f.getChildFragmentManager(), page, id);
            if (v != null) return v;
        }
        return null;
    }

    private void microwaveSensorSettingsReachTheController() throws Exception {
        StandInLight controller = open(MICROWAVE);
        assertTrue(app.screenText(), app.shows(SensorLightFragment.class));
        app.steps("tap:tvSensingOn;type:etSensitivity=150");
        assertEquals(app.activity().getString(R.string.input_limit, 0, 100), ShadowToast.getTextOfLatestToast());
        app.steps("type:etSensitivity=90;type:etCds=30;type:etWorkTime=45");
        DisplayState sent = new DisplayState().readFields2(kept(controller, 15, "tap:tvOk", "tap:tvOk"));
        assertEquals(90, sent.brightness);
        assertEquals(30, sent.sharpness);
        assertEquals(45, sent.contrast);
    }

    private void remoteListsItsSlotsForBinding() throws Exception {
        open(REMOTE);
        assertTrue(app.screenText(), app.shows(SensorControlFragment.class) && app.screenText().contains("Bind a target2"));
        app.steps("tap:" + app.activity().getString(R.string.bind_target) + "1;wait:1000");
        assertTrue(app.screenText(), app.shows(SimBindTargetFragment.class));
    }

    /** No device or group has a never-bound panel's slot ids: each slot reads "Not bound". */
    private void neverBoundPanelReadsNotBound() throws Exception {
        open(PANEL);
        assertTrue(app.screenText(), app.screenText().contains("[tv_bind_state] Not bound") && !app.screenText().contains("Unknown"));
    }

    private void panelConfigureListsItsSlots() throws Exception {
        open(PANEL);
        assertTrue(app.screenText(), app.shows(SensorConfigFragment.class));
        assertTrue(app.screenText(), app.screenText().contains("Blackboard light") && app.screenText().contains("Light sensor"));
        app.steps("tap:Blackboard light;wait:1000");
        assertTrue(app.screenText(), app.shows(SimBindTargetFragment.class));
    }
}
