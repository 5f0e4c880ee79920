/*
 * One frame on its way through the comm layer: the remote address it goes to or came from, a byte
 * buffer and the count of bytes in use. Senders write the channel header and the session frame
 * into buffer(); readers get readBuffer(), which skips the channel header chosen by the address's
 * channel type (nothing for BLE, the session for mesh, the UDP package header for UDP) and stands
 * at the session frame. A packet is valid until someone clears valid; queues then drop it.
 */
package com.ws.up.base.comm;

import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.frame.CoreData;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class DataPacket implements Cloneable {
    /** Buffer size of a new packet, the same as the read loops' datagram buffers. */
    public static final int CAPACITY = 384;

    /** Remote address: the destination of an outgoing packet, the sender of an incoming one. */
    public CommAddr addr;
    /** Destination the packet was built for. */
    public CommAddr dest;
    public byte[] data;
    /** Number of bytes of data in use. */
    public int length;
    public AtomicBoolean valid = new AtomicBoolean(true);

    public DataPacket(CommAddr addr) {
        this(addr, new byte[CAPACITY], 0);
    }

    /** An empty packet over the given buffer: whoever fills it sets length (a read loop, a sender). */
    public DataPacket(CommAddr addr, byte[] data) {
        this(addr, data, 0);
    }

    public DataPacket(CommAddr addr, byte[] data, int length) {
        this.addr = addr;
        this.dest = addr;
        this.data = data;
        this.length = length;
    }

    public int capacity() {
        return data != null ? data.length : 0;
    }

    /** A processor that writes from the start of the buffer; its write position is the length. */
    public BufProcessor buffer() {
        return data != null ? new BufProcessor(data, 0) : null;
    }

    /**
     * A processor standing at the session frame. The channel header is read without keys, so an
     * encrypted UDP package must have been decoded in place before (its key tags are then zero).
     */
    public BufProcessor readBuffer(boolean isRecv) {
        BufProcessor p = new BufProcessor(Arrays.copyOf(data, Math.max(length, 0)), 0);
        if (addr != null && addr.getChannelType() == 2) {
            p.readTag(new BaseProt.UdpPackageProt(isRecv));
        }
        return p;
    }

    /** Hands the packet to the core's sink without waiting for an answer. */
    public void send() {
        CoreData.getInstance().comms.deliver(this);
    }

    @Override
    public DataPacket clone() {
        DataPacket p = new DataPacket(addr, data != null ? data.clone() : null, length);
        p.dest = dest;
        p.valid = new AtomicBoolean(valid.get());
        return p;
    }

    @Override
    public String toString() {
        return "{ addr: " + addr + ", length: " + length + " }";
    }
}
