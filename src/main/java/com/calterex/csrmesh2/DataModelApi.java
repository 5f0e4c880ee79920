/*
 * Data model of the mesh: sends a block of 1 to 10 octets to a device. Replies from devices reach
 * the MeshService handler as message 214 with DeviceIdSrc, DESTDEVICEID and DatagramOctets.
 * Needs a bound MeshService with the BLUETOOTH bearer.
 */
package com.calterex.csrmesh2;

import com.calterex.internal.mesh_le.MessageTransport;

public class DataModelApi {

    /**
     * Sends data to deviceId and returns the mesh request id. With acknowledged set the block is
     * resent until the device answers with a data block, or message 201 reports the timeout.
     */
    public static int sendData(int deviceId, byte[] data, boolean acknowledged) {
        MeshService service = MeshService.getInstance();
        if (service == null || service.getActiveBearer() != MeshService.Bearer.BLUETOOTH) {
            throw new IllegalStateException("Only valid for BLUETOOTH bearer");
        }
        if (data == null || data.length == 0 || data.length > 10) {
            throw new IllegalArgumentException("data must be 1 to 10 bytes long.");
        }
        return MessageTransport.getInstance().send(deviceId, MessageTransport.DATA_BLOCK_SEND, data,
                acknowledged ? MessageTransport.DATA_BLOCK_MESSAGE : -1);
    }
}
