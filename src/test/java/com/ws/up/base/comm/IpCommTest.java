/*
 * Drives IpComm on a loopback address with a Port handler that only records outgoing packets, and
 * feeds acknowledgements and answers in through getChannelState(). A StateListener puts each
 * result status into a queue, which the tests poll with timeouts; they expect 0 for success and 1
 * for a timeout. On the output side only one request is in flight at a time, and the next goes out
 * only after the first is acknowledged.
 */
package com.ws.up.base.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The queue, timeout and acknowledgement paths of an IP endpoint's two channels (IoStateMachine). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // App joins the build with the platform part
public class IpCommTest {

    /** Accepts every request and remembers what went out; answers come from the test. */
    static class Port extends IoStateMachine.IoHandler {
        /**
         * CopyOnWriteArrayList, as the comm's own thread adds while the test thread reads.
         */
        final List<DataPacket> sent = new CopyOnWriteArrayList<>();

        /**
         * Only the timed send is recorded; returning true tells the comm that the packet was
         * handed over.
         */
        @Override public boolean onSendTimed(Comm dest, DataPacket data, long timeout) { sent.add(data); return true; }
        @Override public boolean onReceiveTimed(Comm source, DataPacket data, long timeout) { return true; }
        @Override public boolean onSend(Comm dest, DataPacket data) { return true; }
        @Override public boolean onReceive(Comm source, DataPacket data) { return true; }
        @Override public boolean isEnabled() { return true; }
        @Override public boolean onConnect(Comm lan) { return true; }
        @Override public boolean onDisconnect(Comm lan) { return true; }
    }

    private final CommAddr addr = new CommAddr(18188, new byte[] {127, 0, 0, 1}, 2);
    private final Port port = new Port();
    private final IpComm comm = new IpComm(addr, port);
    /**
     * Filled from the comm's threads; onSent and onFailed both put their status here, so the value
     * alone tells them apart.
     */
    private final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
    private final Comm.StateListener listener = new Comm.StateListener() {
        @Override public void onSent(DataPacket dp, int status) { results.add(status); }
        @Override public void onFailed(DataPacket dp, int status) { results.add(status); }
    };

    private DataPacket packet(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        // The packet length is the count of given bytes, so packet() with no arguments builds an
        // empty packet.
        return new DataPacket(addr, b, b.length);
    }

    private void waitForSent(int n) throws InterruptedException {
        // Waits at most 200 × 10 ms, about 2 s, and never fails by itself; the caller asserts.
        for (int i = 0; i < 200 && port.sent.size() < n; i++) Thread.sleep(10);
    }

    @Test
    public void sendsOneRequestAtATimeAndReportsTheAcknowledgement() throws Exception {
        DataPacket first = packet(1), second = packet(2);
        assertTrue(comm.sendRead(first, listener, 2000));
        assertTrue(comm.sendRead(second, listener, 2000));
        waitForSent(1);
        // Extra time in which a second send would show up if the channel did not hold it back.
        Thread.sleep(100);
        assertEquals(1, port.sent.size()); // the second waits for the first

        // Acknowledges the first request; its status 0 arrives and frees the channel for the
        // second.
        comm.getChannelState().deliverOutput(0, comm, first);
        assertEquals(Integer.valueOf(0), results.poll(2, TimeUnit.SECONDS));
        waitForSent(2);
        assertEquals(second, port.sent.get(1));
    }

    @Test
    public void aRequestWithoutAcknowledgementFailsAfterItsTimeout() throws Exception {
        assertTrue(comm.sendRead(packet(1), listener, 300));
        // With no acknowledgement within 300 ms, the request ends in status 1.
        assertEquals(Integer.valueOf(1), results.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void anEmptyPacketIsNotSent() throws Exception {
        assertTrue(comm.sendRead(packet(), listener, 2000));
        // An empty packet reports 0, and the port never sees it.
        assertEquals(Integer.valueOf(0), results.poll(2, TimeUnit.SECONDS));
        assertTrue(port.sent.isEmpty());
    }

    @Test
    public void aReadWaitsForTheAnswerAndCopiesItIn() throws Exception {
        // Built with no data; deliverInput's three bytes are copied into it and its length becomes
        // 3.
        DataPacket read = new DataPacket(addr);
        assertTrue(comm.sendWrite(read, listener, 2000));
        Thread.sleep(100);
        comm.getChannelState().deliverInput(0, comm, packet(7, 8, 9));
        assertEquals(Integer.valueOf(0), results.poll(2, TimeUnit.SECONDS));
        assertEquals(3, read.length);
        assertArrayEquals(new byte[] {7, 8, 9}, java.util.Arrays.copyOf(read.data, 3));
    }
}
