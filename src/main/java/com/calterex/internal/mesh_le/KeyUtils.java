/*
 * Derives purpose keys from the current network key: deriveKey(label) is the first 16 bytes of
 * HMAC-SHA256 keyed with the network key over the label, or null while no network key is set.
 */
package com.calterex.internal.mesh_le;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class KeyUtils {

	private KeyUtils() {
	}

	public static byte[] deriveKey(String label) {
		byte[] networkKey = MeshCrypto.getNetworkKey();
		if (networkKey == null)
			return null;
		return Arrays.copyOf(MeshCrypto.hmac(networkKey, label.getBytes(StandardCharsets.UTF_8)), 16);
	}
}
