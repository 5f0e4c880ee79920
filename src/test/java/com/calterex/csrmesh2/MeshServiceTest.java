/*
 * Runs MeshService against the two lights that MeshRadio.install(2) puts on the air. connectBridge
 * binds the service, routes every message it sends to a client HandlerThread that queues copies,
 * sets the pass phrase, scan callback and Bluetooth bearer, then waits for message 1 and exactly
 * one connected bridge. Each test reads the service's replies from that queue by their what code
 * through await, and release destroys the service, stops the thread and closes the lights.
 */
package com.calterex.csrmesh2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelUuid;

import com.calterex.internal.mesh.client.api.MeshSecurityApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.mesh.MeshRadio;
import standin.mesh.StandInLight;
import standin.mesh.StandInMesh;

/** MeshService over Bluetooth against stand-in lights: bridge, discovery, association, data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // App joins the build with the platform part
public class MeshServiceTest {

    /**
     * Filled on the client thread and drained on the test thread, so it must be a blocking,
     * thread-safe queue.
     */
    private final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<>();
    private HandlerThread client;
    private MeshService service;
    private StandInMesh mesh;

    @Before
    public void connectBridge() throws Exception {
        mesh = MeshRadio.install(2);
        service = Robolectric.setupService(MeshService.class);
        // onBind is called directly with the NSD flag off; the binder it returns is not used.
        service.onBind(new Intent().putExtra(MeshService.EXTRA_START_NSD_FLAG, false));
        client = new HandlerThread("client");
        client.start();
        service.setHandler(new Handler(client.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles msg once handleMessage returns, so a copy is queued instead.
                messages.add(Message.obtain(msg));
            }
        });
        // as the comm layer's MeshLan sets it up
        service.setNetworkPassPhrase("00112233445566778899aabbccddeeff");
        // Scan results are handed back to processMeshAdvert, which is how advertisements seen by
        // the scanner reach the mesh layer.
        service.setLeScanCallback((device, rssi, record) -> service.processMeshAdvert(device, record, rssi));
        service.setBluetoothBearerEnabled(2);
        service.setMeshListeningMode(true, false);
        // Message 1 reports a connected bridge, so the await below returns only once auto-connect
        // has found one.
        service.startAutoConnect(1);
        await(1);
        assertEquals(1, service.getConnectedBridges().size());
    }

    @After
    public void release() {
        service.onDestroy();
        client.quit();
        mesh.close();
    }

    private Message await(int what) throws InterruptedException {
        // One 10 s deadline covers the whole wait; messages with other codes are discarded while
        // polling, so a later await can no longer see them.
        long end = System.currentTimeMillis() + 10000;
        for (Message m; (m = messages.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
            if (m.what == what)
                return m;
        throw new AssertionError("no message " + what);
    }

    @Test
    public void associatesAnnouncedLight() throws Exception {
        StandInLight light = mesh.lights.get(1);
        service.setDeviceDiscoveryFilterEnabled(true);
        Message found;
        do {
            // Discovery may report the other light first, so 101 messages are read until one
            // carries the chosen light's UUID.
            found = await(101);
        } while (!((ParcelUuid) found.getData().getParcelable("UUID")).getUuid().equals(light.uuid));
        int hash = found.getData().getInt("UUIDHASH31");
        // The hash reported must equal getDeviceHash31FromUuid of the light's UUID, and
        // associateDevice then addresses the light by it.
        assertEquals(MeshService.getDeviceHash31FromUuid(light.uuid), hash);

        // The last argument is the device id the light is given: message 102 reports it as
        // DeviceIdSrc and the light keeps it as deviceId.
        service.associateDevice(hash, 0L, false, 0x8001);
        Message done = await(102);
        assertEquals(0x8001, done.getData().getInt("DeviceIdSrc"));
        assertEquals(hash, done.getData().getInt("UUIDHASH31"));
        assertNotNull(done.getData().getByteArray("EXTRA_RESET_KEY"));
        assertTrue(light.isAssociated());
        assertEquals(0x8001, light.deviceId);
    }

    @Test
    public void associationNobodyAnswersTimesOutAndFreesTheNext() throws Exception {
        // A 100 ms resend interval with one retry makes an association that gets no answer fail
        // with message 201 well inside await's 10 s.
        service.setResendInterval(100);
        service.setRetryCount(1);
        int request = service.associateDevice(12345, 0L, false, 0x8002);
        Message failed = await(201);
        // The failure report names the reply it expected (102), the hash, and the request id that
        // associateDevice returned.
        assertEquals(102, failed.getData().getInt("_EXPECTEDMESSAGE"));
        assertEquals(12345, failed.getData().getInt("UUIDHASH31"));
        assertEquals(request, failed.getData().getInt("MESHREQUESTID"));
        // A second association to the same hash also runs to its own timeout, which shows the
        // failed one no longer holds the queue.
        service.associateDevice(12345, 0L, false, 0x8002);
        await(201);
    }

    @Test
    public void lostBridgeIsReportedAndAutoConnectTakesOneAgain() throws Exception {
        String bridge = service.getConnectedBridges().get(0);
        // Dropping the bridge reports message 2 with its address; the auto-connect started in
        // connectBridge then links one again and reports it with message 1.
        service.disconnectBridge(bridge);
        assertEquals(bridge, await(2).getData().getString("_ Device Address"));
        assertEquals(1, await(1).getData().getInt("_Number bridges connected"));
        assertEquals(1, service.getConnectedBridges().size());
    }

    @Test
    public void restAuthenticationThatThrowsReportsAFailure() {
        List<MeshSecurityApi.AuthenticationState> states = new ArrayList<>();
        service.setRestParams(MeshService.ServerComponent.AUTH, "127.0.0.1", "9", "/security", "http");
        // With the interrupt flag set, the security API's wait throws; Thread.interrupted in the
        // finally block clears the flag so it cannot leak into later tests.
        Thread.currentThread().interrupt(); // the security API's wait for the server then throws
        try {
            service.authenticateRest("device-1", new byte[16], states::add);
        } finally {
            Thread.interrupted();
        }
        // Only the last state reported is checked, so any states before it are allowed.
        assertEquals(MeshSecurityApi.AuthenticationState.AUTHENTICATION_FAILED, states.get(states.size() - 1));
    }

    @Test
    public void hobStateAndWindDirectionDecodeToTheConstantsWritten() {
        // Encoding a constant and reading the value map back must give the same enum constant for
        // each sensor type.
        assertEquals(SensorValue.CookerHobState.LEVEL_9, SensorValue.cookerHobBackLeftState(
                SensorValue.CookerHobState.LEVEL_9).getValue().get("cookerHobState"));
        assertEquals(SensorValue.Direction.WEST,
                SensorValue.windDirection(SensorValue.Direction.WEST).getValue().get("direction"));
    }
}
