package com.ws.up.base.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.oe.platform.android.StartRunner;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.TaskPool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.gateway.GatewayStandIn;

/**
 * The Wi-Fi gateway job end to end: the app's LAN code finds the gateway stand-in on this machine
 * (hello and ping answered with its address and info), then a light command sent through the comm
 * manager switches the light behind the gateway, and the acknowledgement and new state come back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // App joins the build with the platform part
public class NetManagerGatewayTest {
    private GatewayStandIn gateway;
    private NetManager manager;

    @Before
    public void setUp() throws Exception {
        gateway = new GatewayStandIn(30720, 0x11, 0x12);
        gateway.ssid = "home";
        gateway.password = "secret";
        System.setProperty("standin.gateway.host", "127.0.0.1");
        System.setProperty("standin.gateway.port", String.valueOf(gateway.start()));
        try (java.net.DatagramSocket free = new java.net.DatagramSocket()) { // a LAN port of the app's own, as StartRunner gives it
            System.setProperty("standin.lan.port", String.valueOf(free.getLocalPort()));
        }
        CoreData.appContext = RuntimeEnvironment.getApplication();
        CoreData.getInstance().setLocalId(new UniId.ShrunkUniId(0x99L).toUniId());
    }

    @After
    public void tearDown() {
        if (manager != null) manager.clearAll(); // closes the LAN's socket
        gateway.stop();
        System.clearProperty("standin.gateway.host");
        System.clearProperty("standin.gateway.port");
        System.clearProperty("standin.lan.port");
    }

    @Test
    public void findsTheGatewayAndSwitchesTheLightBehindIt() throws Exception {
        manager = new NetManager(20000 + (int) (Math.random() * 20000));
        BlockingQueue<CommLan.LanInfo> lans = new LinkedBlockingQueue<>();
        BlockingQueue<DeviceLowInfo> devices = new LinkedBlockingQueue<>();
        manager.commEvents.add(new NetListener() {
            @Override public void onRecvEvent(CommLan.LanInfo lanInfo) { lans.add(lanInfo); }
            @Override public void onDeviceChanged(DeviceLowInfo lowInfo) { devices.add(lowInfo); }
        });
        // the phone is on a Wi-Fi network with the address 127.0.0.1 and reports it connected (otherwise the manager
        // clears its LANs)
        StartRunner.wifi();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && manager.getState() != 0; i++) Thread.sleep(20);
        CountDownLatch started = new CountDownLatch(1);
        TaskPool.getSerialPool().post(started::countDown);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        manager.restart(0); // scans the Wi-Fi connection
        CommLan.LanInfo wifiLan = lans.poll(5, TimeUnit.SECONDS);
        assertNotNull(wifiLan);

        NetworkConfig.DeviceEntry entry = NetworkConfig.DeviceEntry.createGlobalInternet();
        entry.lanId = wifiLan.uniId;
        NetLanBase lan = manager.getLanByConfig(entry);
        assertNotNull(lan);
        // keep-alive periods (hello and ping to the gateway) until the gateway has answered both
        NetDeviceLowInfo found = null;
        for (int i = 0; i < 10 && found == null; i++) {
            manager.tickAll(3000);
            found = (NetDeviceLowInfo) devices.poll(1500, TimeUnit.MILLISECONDS);
        }
        assertNotNull(found);
        assertEquals(gateway.id, found.netInfo.myId);
        assertEquals(30720, found.devInfo.devType & 0xFFFF);
        assertEquals("home", new String(found.devInfo.getSsidPsw().ssid.bytes));
        assertEquals(2, found.devInfo.getSceneTlv().codec.items.size());

        // the app's frame for "light 0x11 on": UDP package, session command 6, mode 0 with value 1
        // each answer as { sequence, command (-1 in a short frame), first byte after the header }
        BlockingQueue<int[]> answers = new LinkedBlockingQueue<>();
        Comm peer = manager.findComm(found.addr);
        peer.addListener(new Comm.CommListener() {
            @Override public void onReceive(CommAddr addr, DataPacket dp) {
                BufProcessor r = dp.readBuffer(false);
                BaseProt.SessionProt s = new BaseProt.SessionProt();
                s.readFields(r);
                if (s.isShort || s.cmd == 7) // not the keep-alive answers
                    answers.add(new int[] {s.seq & 0xFFFF, s.isShort ? -1 : s.cmd, r.readByte((byte) 0)});
            }
        });
        BaseProt.ModeProt onOff = new BaseProt.ModeProt();
        BaseProt.ModeProt.OnOffProt on = new BaseProt.ModeProt.OnOffProt();
        on.value = 1;
        onOff.body = on;
        BaseProt.SessionProt session = new BaseProt.SessionProt();
        session.seq = 0x0345;
        session.cmd = 6;
        session.body = onOff;
        BaseProt.UdpPackageProt frame = new BaseProt.UdpPackageProt(false);
        frame.setIds(new UniId(0, 0), gateway.id, 0x11, CoreData.getInstance().getLocalDevice().getUniId(), 0x99);
        frame.session = session;
        DataPacket packet = new DataPacket(found.addr);
        packet.length = packet.buffer().writeTag(frame).getWritePos();
        assertTrue(manager.send(packet, null));

        assertEquals("acknowledged with process code 0", "[837, 7, 0]", java.util.Arrays.toString(answers.poll(5, TimeUnit.SECONDS)));
        assertEquals("new state reported", "[64, -1, 1]", java.util.Arrays.toString(answers.poll(5, TimeUnit.SECONDS)));
        assertTrue(gateway.light(0x11).on);
        assertTrue(!gateway.light(0x12).on);
    }

    @Test
    public void theWanSessionsTickProbesAPeerThatHasTimedOut() throws Exception {
        manager = new NetManager(20000 + (int) (Math.random() * 20000));
        try (java.net.DatagramSocket peer = new java.net.DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"))) {
            WifiComm wan = new WifiComm(NetworkConfig.DeviceEntry.createGlobalInternet(), manager,
                    new CommAddr.IpAddr(0, new byte[] {127, 0, 0, 1}));
            wan.createComm(new CommAddr(peer.getLocalPort(), new byte[] {127, 0, 0, 1}, 2)); // never heard from
            for (int i = 0; i < 100 && wan.getStateObj().value != 3; i++) Thread.sleep(20);
            assertTrue(wan.scheduleTimeout(3000));
            peer.setSoTimeout(3000);
            java.net.DatagramPacket probe = new java.net.DatagramPacket(new byte[16], 16);
            peer.receive(probe);
            assertEquals(1, probe.getLength());
            wan.stop();
        }
    }
}
