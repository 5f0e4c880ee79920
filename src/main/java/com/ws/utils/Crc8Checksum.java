/*
 * Computes an MSB-first CRC-8 with a caller-chosen polynomial; the running value starts at zero,
 * carries across every update call and is never reset, and getValue returns its low eight bits.
 */
package com.ws.utils;

public class Crc8Checksum implements Marker {
    private int polynomial = 0x4d;
    private int crc = 0;

    public  Crc8Checksum(int polynomial) {
        this.polynomial = polynomial;
    }

    private final void feedByte(byte aByte) {
        int index;
        // XOR with a negative byte sign-extends and sets bits above 7, but left shifts only push
        // those higher, so the low eight bits stay right and the final mask drops the rest.
        crc ^= aByte;

        for (index = 0; index < 8; index++) {
            // the top bit is tested before the shift
            int shifted = crc << 1;

            if ((crc & 0x80) != 0) shifted ^= polynomial;

            crc = shifted;
        }

        crc &= 0xff;
    }

    @Override
    public long getValue() {
        return ((long) (crc & 0xff));
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        int index;
        for (index = 0; index < length; index++) {
            feedByte(data[offset + index]);
        }
    }

}
