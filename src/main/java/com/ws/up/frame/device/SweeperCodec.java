/*
 * Holds fixed command byte sequences for a sweeper and decodes a packed status word into error,
 * mode and two on/off flags.
 */
package com.ws.up.frame.device;

public class SweeperCodec {
    public static final byte[] CMD_9E = {(byte) 0x9E};
    public static final byte[] CMD_9F = {(byte) 0x9F};
    public static final byte[] CMD_72 = {(byte) 0x72};
    public static final byte[] CMD_BA = {(byte) 0xBA};

    public static final byte[] CMD_50 = {(byte) 0x50};
    public static final byte[] CMD_4F = {(byte) 0x4F};
    public static final byte[] CMD_52 = {(byte) 0x52};
    public static final byte[] CMD_51 = {(byte) 0x51};

    public static final byte[] CMD_03_01 = {(byte) 0x03, (byte) 0x01};
    public static final byte[] CMD_03_00 = {(byte) 0x03, (byte) 0x00};
    public static final byte[] CMD_07_01 = {(byte) 0x07, (byte) 0x01};
    public static final byte[] CMD_07_00 = {(byte) 0x07, (byte) 0x00};
    public static final byte[] CMD_8E = {(byte) 0x8E};

    public static class SweeperStatus {
        public int error;
        public int mode;
        public boolean fanOn;
        public boolean voiceOn;

        SweeperStatus() {
            error = 0;
            mode = 0;
            fanOn = false;
            voiceOn = false;
        }

        @Override
        public String toString() {
            return "SweeperStatus{" +
                    "error=" + error +
                    ", mode=" + mode +
                    ", fanOn=" + fanOn +
                    ", voiceOn=" + voiceOn +
                    '}';
        }
    }

    /**
     * Byte 0 of the code becomes the error, byte 1 the mode, and byte 2 the flags, where bit 0
     * means voice and bit 1 means fan. Bytes above these are ignored. The byte casts sign-extend,
     * so a byte of 0xFF reads as -1. For example, 0x030205 gives error 5, mode 2 and flags 3, so
     * voice and fan are both on.
     */
    public static SweeperStatus parseStatus(long code) {
        SweeperStatus result = new SweeperStatus();
        result.error = (byte) (code);
        result.mode = (byte) (code >> 8);
        byte status = (byte) (code >> 16);
        result.voiceOn = (status & 0x01) == 0x01;
        result.fanOn = (status & 0x02) == 0x02;
        return result;
    }
}
