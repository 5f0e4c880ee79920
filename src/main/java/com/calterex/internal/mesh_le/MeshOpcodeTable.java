/*
 * Builds a lookup table from opcode keys to integer length values, filled once when the class
 * loads. One-byte opcodes are keyed by their own value. Two-byte opcodes are folded by packOpcode
 * into a 16-bit key whose high byte is the first opcode byte.
 */
package com.calterex.internal.mesh_le;

import java.util.HashMap;

final class MeshOpcodeTable {
    /**
     * get returns null for an opcode that is not listed, and unboxing that null into an int throws
     * NullPointerException. The map is mutable and shared by the whole package.
     */
    static final HashMap<Integer, Integer> opcodeLengths = new HashMap<>();

    static
    {
        // Entries are not sorted by opcode; the stored values run from 1 to 18.
        opcodeLengths.put(0x50, 10);
        opcodeLengths.put(0x51, 10);
        opcodeLengths.put(0x52, 9);
        opcodeLengths.put(0x53, 13);
        opcodeLengths.put(0x54, 13);
        opcodeLengths.put(0x55, 13);
        opcodeLengths.put(0x56, 10);
        opcodeLengths.put(0x30, 11);
        opcodeLengths.put(0x31, 9);
        opcodeLengths.put(0x32, 8);
        opcodeLengths.put(0x33, 9);
        opcodeLengths.put(0x34, 11);
        opcodeLengths.put(0x35, 9);
        // Every two-byte key here has a first byte of 0x81 or above, so those keys are 0x8100 and
        // up and cannot clash with one-byte keys, which stay below 0x100.
        opcodeLengths.put(packOpcode((byte) 0x84, (byte) 0x00), 13);
        opcodeLengths.put(packOpcode((byte) 0x84, (byte) 0x01), 11);
        opcodeLengths.put(packOpcode((byte) 0x83, (byte) 0x00), 10);
        opcodeLengths.put(packOpcode((byte) 0x83, (byte) 0x01), 12);
        opcodeLengths.put(0x60, 15);
        opcodeLengths.put(0x62, 10);
        opcodeLengths.put(0x63, 18);
        opcodeLengths.put(0x64, 9);
        opcodeLengths.put(0x65, 14);
        opcodeLengths.put(0x66, 8);
        // put replaces on a repeated key; 0x66 is put twice with the same value 8, so the map
        // holds a single entry for it.
        opcodeLengths.put(0x66, 8);
        opcodeLengths.put(0x67, 13);
        opcodeLengths.put(0x68, 9);
        opcodeLengths.put(packOpcode((byte) 0x81, (byte) 0x00), 16);
        opcodeLengths.put(packOpcode((byte) 0x81, (byte) 0x01), 10);
        opcodeLengths.put(packOpcode((byte) 0x81, (byte) 0x02), 16);
        opcodeLengths.put(0x03, 11);
        opcodeLengths.put(0x04, 16);
        opcodeLengths.put(0x05, 18);
        opcodeLengths.put(0x06, 16);
        opcodeLengths.put(0x07, 9);
        opcodeLengths.put(0x08, 16);
        opcodeLengths.put(0x09, 9);
        opcodeLengths.put(0x0a, 17);
        opcodeLengths.put(0x0b, 10);
        opcodeLengths.put(0x0c, 12);
        opcodeLengths.put(0x12, 12);
        opcodeLengths.put(0x13, 9);
        opcodeLengths.put(0x14, 12);
        opcodeLengths.put(0x70, 10);
        opcodeLengths.put(0x71, 11);
        opcodeLengths.put(0x72, 10);
        opcodeLengths.put(0x73, 9);
        // Opcode 0x00 has the smallest value in the table, 1.
        opcodeLengths.put(0x00, 1);
        opcodeLengths.put(0x02, 6);
        opcodeLengths.put(0x1a, 18);
        opcodeLengths.put(packOpcode((byte) 0xef, (byte) 0x10), 18);
        opcodeLengths.put(packOpcode((byte) 0xef, (byte) 0x11), 18);
        // 0xef 0x40 and 0xef 0x42 both map to 2, the smallest value among the two-byte keys.
        opcodeLengths.put(packOpcode((byte) 0xef, (byte) 0x40), 2);
        opcodeLengths.put(packOpcode((byte) 0xef, (byte) 0x42), 2);
        opcodeLengths.put(0x78, 9);
        opcodeLengths.put(0x79, 17);
        opcodeLengths.put(0x7a, 9);
        opcodeLengths.put(0x7b, 9);
        opcodeLengths.put(0x0d, 10);
        opcodeLengths.put(0x0e, 11);
        opcodeLengths.put(0x0f, 14);
        opcodeLengths.put(0x10, 11);
        opcodeLengths.put(0x11, 14);
        opcodeLengths.put(packOpcode((byte) 0x8a, (byte) 0x00), 10);
        opcodeLengths.put(packOpcode((byte) 0x8a, (byte) 0x01), 11);
        opcodeLengths.put(packOpcode((byte) 0x8a, (byte) 0x02), 15);
        opcodeLengths.put(packOpcode((byte) 0x8a, (byte) 0x03), 16);
        opcodeLengths.put(packOpcode((byte) 0x8a, (byte) 0x04), 17);
        opcodeLengths.put(packOpcode((byte) 0x8a, (byte) 0x05), 18);
        opcodeLengths.put(packOpcode((byte) 0x8a, (byte) 0x06), 14);
        opcodeLengths.put(packOpcode((byte) 0x8a, (byte) 0x07), 10);
        opcodeLengths.put(packOpcode((byte) 0x8a, (byte) 0x08), 18);
        opcodeLengths.put(packOpcode((byte) 0x8a, (byte) 0x09), 17);
        opcodeLengths.put(packOpcode((byte) 0x8a, (byte) 0x0a), 13);
        opcodeLengths.put(packOpcode((byte) 0x8a, (byte) 0x0b), 12);
        opcodeLengths.put(packOpcode((byte) 0x8a, (byte) 0x0c), 10);
        opcodeLengths.put(packOpcode((byte) 0x8a, (byte) 0x0d), 10);
        opcodeLengths.put(packOpcode((byte) 0x8a, (byte) 0x0e), 10);
        opcodeLengths.put(packOpcode((byte) 0x82, (byte) 0x00), 14);
        opcodeLengths.put(packOpcode((byte) 0x82, (byte) 0x01), 15);
        opcodeLengths.put(packOpcode((byte) 0x89, (byte) 0x00), 10);
        opcodeLengths.put(packOpcode((byte) 0x89, (byte) 0x01), 11);
        opcodeLengths.put(packOpcode((byte) 0x89, (byte) 0x02), 9);
        opcodeLengths.put(packOpcode((byte) 0x89, (byte) 0x03), 10);
        opcodeLengths.put(packOpcode((byte) 0x89, (byte) 0x04), 10);
        opcodeLengths.put(packOpcode((byte) 0x89, (byte) 0x05), 11);
        opcodeLengths.put(packOpcode((byte) 0x89, (byte) 0x06), 10);
        opcodeLengths.put(packOpcode((byte) 0xef, (byte) 0x30), 17);
        opcodeLengths.put(0x69, 9);
        opcodeLengths.put(0x6a, 9);
        opcodeLengths.put(0x6b, 9);
        opcodeLengths.put(0x6c, 8);
        opcodeLengths.put(0x6d, 17);
        opcodeLengths.put(0x6e, 9);
        opcodeLengths.put(0x6f, 9);
        opcodeLengths.put(0x20, 11);
        opcodeLengths.put(0x21, 9);
        opcodeLengths.put(0x22, 12);
        opcodeLengths.put(0x23, 11);
        opcodeLengths.put(0x24, 12);
        opcodeLengths.put(0x25, 12);
        opcodeLengths.put(0x26, 11);
        opcodeLengths.put(0x27, 11);
        opcodeLengths.put(0x28, 12);
        opcodeLengths.put(0x29, 10);
        opcodeLengths.put(0x75, 11);
        opcodeLengths.put(0x76, 9);
        opcodeLengths.put(0x77, 11);
        opcodeLengths.put(0x7f, 16);
        opcodeLengths.put(packOpcode((byte) 0xef, (byte) 0x02), 13);
        opcodeLengths.put(packOpcode((byte) 0xef, (byte) 0x03), 18);
        opcodeLengths.put(packOpcode((byte) 0xef, (byte) 0x05), 17);
        opcodeLengths.put(packOpcode((byte) 0xef, (byte) 0x04), 16);
        opcodeLengths.put(0x41, 9);
        opcodeLengths.put(0x40, 18);
        opcodeLengths.put(0x42, 18);
        opcodeLengths.put(0x43, 13);
        opcodeLengths.put(0x44, 11);
        opcodeLengths.put(0x45, 17);
        opcodeLengths.put(0x46, 6);
        opcodeLengths.put(0x47, 8);
        opcodeLengths.put(0x48, 17);
    }

    // Combines a two-byte opcode into a single 16-bit key
    static int packOpcode(byte high, byte low)
    {
        // high is sign-extended when promoted to int, so 0x84 becomes 0xFFFFFF84 and shifts to
        // 0xFFFF8400. Every low byte used in this table is below 0x80 and promotes unchanged, so
        // 0x84 with 0x01 ORs to 0xFFFF8401.
        int code = ((high << 8) | low);
        // The mask drops the sign-extended upper bits, leaving 0x8401. For the low bytes used
        // here, the key equals the one MeshMessageSpec.registerExtended builds from the same two
        // bytes.
        return code & 0xffff;
    }
}
