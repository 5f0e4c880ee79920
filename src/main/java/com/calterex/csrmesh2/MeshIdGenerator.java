/*
 * Makes the mesh id the REST interface knows a mesh by: a name-based UUID of the key derived from
 * the current network key, so the same network key or pass phrase always gives the same id.
 */
package com.calterex.csrmesh2;

import com.calterex.internal.mesh_le.KeyUtils;

import java.util.UUID;

final class MeshIdGenerator {

    private MeshIdGenerator() {
    }

    static String generate() {
        byte[] key = KeyUtils.deriveKey("MESHID");
        return key == null ? null : UUID.nameUUIDFromBytes(key).toString();
    }
}
