/*
 * PENDING (not compiled by the build): the action job end to end. It compiles and runs against part/frame;
 * what fails is the transport below frame: (1) finding the gateway through CoreData.comms's NetManager is
 * flaky, because CoreData's own detectors (TaskManager) scan and tick the same LAN in the background;
 * (2) once found, OnOffContext takes ActionSender's data-unit path (connectLazy: connected), and the
 * keyed frame's answer from standin.gateway.GatewayStandIn is not matched to the pending request, so the
 * action ends with code 1 (no reply) and dispatchReply reports 8. Moves to src/test/java when base's
 * keyed-frame reply matching and a quiet way to bring the LAN up in CoreData.comms exist.
 */
package com.ws.up.frame.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ws.up.base.comm.CommLan;
import com.ws.up.base.comm.DeviceLowInfo;
import com.ws.up.base.comm.NetDeviceLowInfo;
import com.ws.up.base.comm.NetListener;
import com.ws.up.base.comm.NetManager;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.OnOffContext;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkRouter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.gateway.GatewayStandIn;

/**
 * An action on a device goes through the app's own path (ActionSender encodes it, BaseDevice frames
 * and sends it through CoreData's comm manager and the Wi-Fi LAN) to the gateway stand-in, which
 * switches the light; the device's acknowledgement comes back as the action's result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // App joins the build with the platform part
public class ActionSenderTest {
    private GatewayStandIn gateway;

    @Before
    public void setUp() throws Exception {
        gateway = new GatewayStandIn(30720, 0x11, 0x12);
        System.setProperty("standin.gateway.host", "127.0.0.1");
        System.setProperty("standin.gateway.port", String.valueOf(gateway.start()));
        CoreData.appContext = RuntimeEnvironment.getApplication();
        CoreData.getInstance().setLocalId(new UniId.ShrunkUniId(0x99L).toUniId());
        // the phone is on a Wi-Fi network with the address 127.0.0.1
        WifiManager wifi = (WifiManager) CoreData.appContext.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("00:1a:2b:3c:4d:5e");
        shadowOf(info).setInetAddress(java.net.InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
    }

    @After
    public void tearDown() {
        gateway.stop();
        System.clearProperty("standin.gateway.host");
        System.clearProperty("standin.gateway.port");
    }

    @Test
    public void anOnActionSwitchesTheLightAndIsAcknowledged() throws Exception {
        CoreData core = CoreData.getInstance();
        NetworkConfig.DeviceEntry wifiLan = NetworkConfig.DeviceEntry.createGlobalInternet();
        NetManager manager = (NetManager) core.comms.mapperForConfig(wifiLan);
        BlockingQueue<CommLan.LanInfo> lans = new LinkedBlockingQueue<>();
        BlockingQueue<DeviceLowInfo> devices = new LinkedBlockingQueue<>();
        manager.commEvents.add(new NetListener() {
            @Override public void onRecvEvent(CommLan.LanInfo lanInfo) { lans.add(lanInfo); }
            @Override public void onDeviceChanged(DeviceLowInfo lowInfo) { devices.add(lowInfo); }
        });
        manager.restart(0); // scans the Wi-Fi connection
        CommLan.LanInfo lan = lans.poll(5, TimeUnit.SECONDS);
        assertNotNull(lan);
        wifiLan.lanId = lan.uniId;
        assertNotNull(core.comms.getLanByConfig(wifiLan));
        NetDeviceLowInfo found = null;
        for (int i = 0; i < 10 && found == null; i++) {
            manager.tickAll(3000);
            found = (NetDeviceLowInfo) devices.poll(1500, TimeUnit.MILLISECONDS);
        }
        assertNotNull("gateway not found", found);

        // The light 0x11 behind the gateway, in a network of this phone, reached at the gateway.
        CompletableFuture<GlobalNetwork> created = new CompletableFuture<>();
        core.networkManager.createNetwork("Home", (code, msg, net) -> created.complete(net));
        GlobalNetwork home = created.get(5, TimeUnit.SECONDS);
        NetworkConfig.DeviceBaseConfig light = new NetworkConfig.DeviceBaseConfig(home.getLocalId());
        light.devId = gateway.id;
        light.shortId = 0x11;
        light.role = 3;
        NetworkRouter.RouteResult toGateway = new NetworkRouter.RouteResult(false, found.addr);
        ActionSender device = new SocketLink(light, home) {
            @Override
            protected NetworkRouter.RouteResult fetchSession() {
                return toGateway;
            }
        };

        CompletableFuture<Integer> result = new CompletableFuture<>();
        device.dispatchReply(new OnOffContext(true), new MessageProcessor.ActResult() {
            @Override
            public void setResult(int code) {
                result.complete(code);
            }
        });
        assertEquals(0, (int) result.get(10, TimeUnit.SECONDS));
        assertTrue(gateway.light(0x11).on);
        assertFalse(gateway.light(0x12).on);
    }
}
