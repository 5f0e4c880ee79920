/*
 * The gateway's Wi-Fi bind from the start: a mesh gateway on the stand-in mesh, added by
 * the Bluetooth scan, opens its Wi-Fi page from the device list and shows the phone's Wi-Fi and the
 * bind form; a bind without a LAN to hand the gateway ends with the failure dialog; once the phone is
 * on the Wi-Fi at this machine's own LAN address (the start's wifi:lan), the gateway is sent the link,
 * goes on the router and the page shows it bound, also when an empty password's prompt was cancelled first.
 */
package com.oe.platform.android.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.oe.platform.android.StartRunner;
import com.oe.platform.android.styles.sim.GatewayWifiBindFragment;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;

import standin.mesh.StandInLight;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GatewayBindJobsTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StartRunner.startStandIns();
    }

    @Test
    public void theGatewayIsSentThePhonesWifi() throws Exception {
        StartRunner app = MonitorJobsTest.startWith(Collections.singletonList(DeviceTypes.DeviceTypeIds.meshTcpGateway));
        StandInLight gateway = app.mesh.lights.get(0);
        WifiManager wifi = (WifiManager) app.activity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setFrequency(2412);
        shadowOf(wifi).setConnectionInfo(info);
        app.steps("tap:" + MonitorJobsTest.name(gateway) + ";wait:2000");
        assertTrue(app.shows(GatewayWifiBindFragment.class));
        assertTrue(app.screenText(), app.screenText().contains("[tv_phone_curr_wifi] Phone Wi-Fi:home") && app.find("et_password") != null);
        // The gateway is told the Wi-Fi only over a LAN of the phone's that isn't loopback; a phone that only
        // names its Wi-Fi (no access point, no address) has none, so the bind ends with the failure dialog.
        app.steps("type:et_password=secret1;tap:tv_bind;wait:2000");
        assertTrue(app.screenText(), app.screenText().contains("The message could not be sent to the gateway."));
        // On the Wi-Fi at this machine's own LAN address, the bind hands the gateway the link over the mesh; it
        // goes on the router, makes itself known at that address, and the page sees it bound (the failure dialog's OK and
        // the unstable Wi-Fi warning's Confirm close them first: a finger doesn't reach the form under them).
        app.steps("tap:tv_confirm;tap:msg_confirm;wifi:lan");
        app.waitFor("the phone's Wi-Fi LAN", () -> NetTrans.TransDeviceModiLink.pickLanAddr(MonitorJobsTest.home()) != null);
        // A bind with an empty password asks first; once that prompt is cancelled, the bind with a password goes on.
        app.steps("type:et_password=;tap:tv_bind");
        assertTrue(app.screenText(), app.screenText().contains("The password is empty. Go on anyway?"));
        app.steps("tap:Cancel;type:et_password=secret1;tap:tv_bind");
        app.waitFor("the gateway bound", () -> app.screenText().contains("[tv_message] Bound"));
        assertEquals("home", gateway.wifi.ssid);
        assertEquals("secret1", gateway.wifi.password);
        assertEquals(StartRunner.lanAddress(), gateway.wifi.phone.getAddress());
        assertTrue(app.screenText(), app.screenText().contains("[tv_device_curr_wifi] home"));
    }
}
