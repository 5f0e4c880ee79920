/*
 * Models a server-platform device. Incoming frames are first offered to the base callback handling
 * and then to this class's own session parsing, and anything not consumed is forwarded through the
 * network to the frame's address. Own parsing reads a session tag and a process-code tag and then
 * handles command 1 (device address) or command 3 (device info).
 */
package com.ws.up.frame.device;

import com.ws.up.base.comm.DataPacket;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.UnsignedConversions;

/**
 * 服务平台设备
 */
public class ServerLink extends BaseDevice {

    public ServerLink(NetworkConfig.DeviceBaseConfig option, GlobalNetwork network) {
        super(option, network);
    }

    /**
     * Builds a device only for role 2 and returns null for any other role or a null option.
     */
    public static BaseDevice createDevice(NetworkConfig.DeviceBaseConfig option, GlobalNetwork server) {
        BaseDevice ret = null;

        if (option != null) {
            switch (option.role) {
                case 2:
                    ret = new ServerLink(option, server);
                    break;
            }
        }
        return ret;
    }

    // Socket frame arrived
    @Override
    public boolean handleFrameSafe(DataPacket frame) {
        // The || short-circuits, so the frame is forwarded only when callback handling did not
        // consume it.
        return handleFrame(frame) || network.sendToAddress(frame.addr, frame, getUniId());
    }

    @Override
    public boolean handleFrame(DataPacket packet) {
        if (super.handleFrame(packet)) {
            return true;
        }

        BufProcessor buf = packet.readBuffer(false);
        BaseProt.SessionProt prot = new BaseProt.SessionProt();
        buf.readTag(prot);
        // Only a status whose unsigned value is above 255 goes on to the process-code check; any
        // lower status leaves the packet unhandled.
        if (UnsignedConversions.toUnsignedInt(prot.seq) <= 255) {
            return false;
        }
        BaseProt.ProcessCodeProt result = new BaseProt.ProcessCodeProt();
        buf.readTag(result);

        // If isError returns true for this command, the packet is reported as unhandled.
        if (result.isError(prot.cmd)) return false;
        switch (prot.cmd) {
            case 1: {
                BaseProt.DeviceAddrProt deviceAddr = new BaseProt.DeviceAddrProt();
                deviceAddr.readFields(buf);
                // An all-zero id skips role handling, but the packet still counts as handled
                // because the switch falls through to return true.
                if (!deviceAddr.myId.isNonZero()) {
                    break;
                }
                byte role = deviceAddr.thisRole;
                if (role >= 0 && role <= 4) {
                    deviceAddr.getMajorVersion();
                }
            } break;
            case 3: {
                BaseProt.DeviceInfoProt deviceInfo = new BaseProt.DeviceInfoProt();
                deviceInfo.readFields(buf);
                network.getTargetConfigs(getUniId(), String.valueOf(deviceInfo.fwVer));
            } break;
            // Commands other than 1 and 3 are left for the caller, which then forwards the frame.
            default:
                return false;
        }
        return true;
    }
}
