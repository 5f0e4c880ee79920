/*
 * Receiver of outgoing packets: the core hands a device's packets to its sink, which routes them
 * to the comm object for their address. deliver sends without feedback, send and sendRead report
 * through the listener.
 */
package com.ws.up.base.comm;

public interface PacketSink {
    void deliver(DataPacket packet);

    boolean send(DataPacket packet, Comm.StateListener listener);

    boolean sendRead(DataPacket packet, Comm.StateListener listener);
}
