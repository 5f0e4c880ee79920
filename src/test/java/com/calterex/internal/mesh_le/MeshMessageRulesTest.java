/*
 * Feeds sealed packets to MessageTransport.receive and watches what MeshSession's handler is
 * given. session sets the network key and local device id 0x8000 and installs a handler whose
 * sendMessageAtTime only queues a copy, so each dispatched message lands in the queue without
 * running. receive then polls that queue for one second, and null means the packet was dropped.
 * release resets both singletons so that no state carries into the next test.
 */
package com.calterex.internal.mesh_le;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calterex.internal.mesh.client.impl.ApiInvoker;
import com.calterex.internal.mesh.client.api.model.AuthSeedResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Encoding rules of mesh messages: sealing, the opcode table, the message specs, the REST model JSON. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // App joins the build with the platform part
public class MeshMessageRulesTest {

    /**
     * The same key is set as the network key and passed to MeshCrypto.seal, so packets sealed here
     * open on receive.
     */
    private static final byte[] KEY = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    private final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<>();

    @Before
    public void session() {
        MeshCrypto.setNetworkKey(KEY);
        MeshSession.getInstance().setDeviceId((short) 0x8000);
        MeshSession.getInstance().setMessageHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                // Every send and post path ends in sendMessageAtTime, so overriding it catches all
                // dispatches before the looper would run them.
                return messages.add(Message.obtain(msg));
            }
        });
    }

    @After
    public void release() {
        MessageTransport.getInstance().release();
        MeshSession.getInstance().release();
    }

    /** seq 000102, source, destination, then opcode and parameters. */
    private static byte[] packet(int src, int dest, int... opcodeAndParams) {
        // Header of 7 bytes: 0..2 the sequence (only bytes 1 and 2 are set), 3..4 the source, 5..6
        // the destination, then one byte per opcode or parameter; packet(0x8001, 0x8000, 0x73,
        // 0x50) is 9 bytes.
        byte[] p = new byte[7 + opcodeAndParams.length];
        p[1] = 1;
        p[2] = 2;
        ByteUtils.writeLong(src, p, 3, 2, true);
        ByteUtils.writeLong(dest, p, 5, 2, true);
        for (int i = 0; i < opcodeAndParams.length; i++)
            p[7 + i] = (byte) opcodeAndParams[i];
        return p;
    }

    private Message receive(byte[] wire) throws InterruptedException {
        MessageTransport.getInstance().receive(wire);
        return messages.poll(1, TimeUnit.SECONDS);
    }

    @Test
    public void dataBlockReachesHandlerWithItsFields() throws Exception {
        byte[] block = packet(0x8001, 0x8000, 0x73, 0x50, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        Message m = receive(MeshCrypto.seal(KEY, block, 50));
        // Opcode 0x73 is dispatched as message 214, its ten following bytes arriving as
        // DatagramOctets.
        assertEquals(214, m.what);
        assertEquals(0x8001, m.getData().getInt("DeviceIdSrc"));
        assertEquals(0x8000, m.getData().getInt("DESTDEVICEID"));
        assertArrayEquals(new byte[]{0x50, 1, 2, 3, 4, 5, 6, 7, 8, 9}, m.getData().getByteArray("DatagramOctets"));
        // broadcast is taken too
        assertEquals(214, receive(MeshCrypto.seal(KEY, packet(0x8001, 0, 0x73, 0x50, 1, 2, 3, 4, 5, 6, 7, 8, 9), 50)).what);
    }

    @Test
    public void packetsForOthersTamperedOrShortAreDropped() throws Exception {
        // Destination 0x8002 is neither the local id 0x8000 nor broadcast 0, so the packet is not
        // taken.
        assertNull(receive(MeshCrypto.seal(KEY, packet(0x8001, 0x8002, 0x73, 0x50, 1, 2, 3, 4, 5, 6, 7, 8, 9), 50)));
        byte[] wire = MeshCrypto.seal(KEY, packet(0x8001, 0x8000, 0x73, 0x50, 1, 2, 3, 4, 5, 6, 7, 8, 9), 50);
        // Flipping one bit of the sealed bytes makes the packet fail to open, and it is dropped.
        wire[9] ^= 1;
        assertNull(receive(wire));
        // a 10-octet block spec needs 18 bytes
        assertNull(receive(MeshCrypto.seal(KEY, packet(0x8001, 0x8000, 0x73, 0x50, 1, 2), 50)));
        // Calling dispatch directly on the same 11-byte packet returns false instead of posting a
        // message.
        assertFalse(MeshMessageSpec.dispatch(0x73, MeshSession.getInstance().getMessageHandler(), 0,
                new Packet(packet(0x8001, 0x8000, 0x73, 0x50, 1, 2))));
    }

    @Test
    public void twoByteOpcodesAndTableLengths() throws Exception {
        // Binds the two-byte opcode 8A 01 to message 999, with a 2-byte INT named Value at offset
        // 9, just after the 7-byte header and both opcode bytes.
        MeshMessageSpec.registerExtended((byte) 0x8a, (byte) 0x01, 999)
                .addField(MeshMessageSpec.FieldType.INT, 9, 2, "Value");
        // The first opcode byte becomes the high byte: 0x8a and 0x01 give 0x8a01.
        assertEquals(0x8a01, MeshOpcodeTable.packOpcode((byte) 0x8a, (byte) 0x01));
        // the table wants 11 bytes for 8A 01, the spec only 10
        assertNull(receive(MeshCrypto.seal(KEY, packet(0x8001, 0x8000, 0x8a, 0x01, 0x12), 50)));
        // With two parameter bytes the packet is 11 bytes long, and Value reads 0x12, 0x34 as
        // 0x1234.
        Message m = receive(MeshCrypto.seal(KEY, packet(0x8001, 0x8000, 0x8a, 0x01, 0x12, 0x34), 50));
        assertEquals(999, m.what);
        assertEquals(0x1234, m.getData().getInt("Value"));
    }

    @Test
    public void restModelsUseSnakeCaseJson() throws Exception {
        // The snake_case key auth_seed has to land in the field that getAuthSeed returns.
        AuthSeedResponse r = (AuthSeedResponse) ApiInvoker.deserialize("{\"auth_seed\":\"c2VlZA==\"}", "", AuthSeedResponse.class);
        assertEquals("c2VlZA==", r.getAuthSeed());
    }
}
