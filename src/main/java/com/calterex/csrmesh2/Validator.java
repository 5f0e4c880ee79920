/*
 * Argument checks of MeshService: mesh ids are 16-bit (1 to 0xFFFF), device hashes are 31-bit
 * UUID hashes (not negative).
 */
package com.calterex.csrmesh2;

final class Validator {

    private Validator() {
    }

    static void checkId(int id) {
        if (id < 1 || id > 0xffff) {
            throw new IllegalArgumentException("Id out of range. Must be between 1 and 65535.");
        }
    }

    static void checkDeviceHash(int deviceHash) {
        if (deviceHash < 0) {
            throw new IllegalArgumentException("Device hash must be a 31 bit value.");
        }
    }
}
