/*
 * Key handling and cryptography of the mesh. It keeps the network key (set directly, or derived
 * from a pass phrase as the first 16 bytes of SHA-256 over pass phrase and salt), hashes device
 * UUIDs into ids, and seals and opens mesh control packets:
 *   wire = seq(3) | AES-CTR(rest of packet, counter block = seq followed by zeros)
 *          | first 4 bytes of HMAC-SHA256(key, packet) | ttl(1)
 * encrypt is single-block AES (ECB, zero-padded) cut to the wanted length, used for nonces and
 * for wrapping keys during association.
 */
package com.calterex.internal.mesh_le;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class MeshCrypto {

	static final String NETWORK_KEY = "NETKEY";
	/** Sequence number, MIC and TTL around at least a source, a destination and an opcode. */
	private static final int MIN_WIRE_LENGTH = 3 + 5 + 4 + 1;

	private static final HashMap<String, byte[]> keys = new HashMap<String, byte[]>();

	private MeshCrypto() {
	}

	static synchronized void setNetworkKey(byte[] key) {
		keys.put(NETWORK_KEY, key.clone());
	}

	static synchronized void deriveNetworkKey(String label, String passPhrase, String salt) {
		keys.put(label, passPhraseKey(passPhrase, salt));
	}

	static synchronized byte[] getNetworkKey() {
		return keys.get(NETWORK_KEY);
	}

	static byte[] passPhraseKey(String passPhrase, String salt) {
		return Arrays.copyOf(sha256((passPhrase + salt).getBytes(StandardCharsets.UTF_8)), 16);
	}

	/**
	 * Hash of data read from the end of its SHA-256 digest: the last 4 bytes when shortHash is
	 * set, else the last 8, in the byte order given.
	 */
	static long hash(byte[] data, boolean bigEndian, boolean shortHash) {
		byte[] digest = sha256(data);
		int length = shortHash ? 4 : 8;
		return ByteUtils.readLong(digest, digest.length - length, length, bigEndian);
	}

	/** Key that wraps the network and device keys sent to a device during association. */
	public static byte[] associationKey(int uuidHash, long authCode) {
		byte[] seed = new byte[12];
		ByteUtils.writeLong(uuidHash, seed, 0, 4, true);
		ByteUtils.writeLong(authCode, seed, 4, 8, true);
		return Arrays.copyOf(sha256(seed), 16);
	}

	public static byte[] encrypt(byte[] data, byte[] key, int length) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		byte[] padded = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
		return Arrays.copyOf(cipher.doFinal(padded), length);
	}

	public static byte[] seal(byte[] key, byte[] packet, int ttl) {
		byte[] body = ctr(key, packet, 3, packet.length - 3);
		byte[] wire = new byte[packet.length + 5];
		System.arraycopy(packet, 0, wire, 0, 3);
		System.arraycopy(body, 0, wire, 3, body.length);
		System.arraycopy(hmac(key, packet), 0, wire, packet.length, 4);
		wire[wire.length - 1] = (byte) ttl;
		return wire;
	}

	/** Returns the packet, or null when the wire form is too short or its MIC does not match. */
	public static byte[] open(byte[] key, byte[] wire) {
		if (key == null || wire == null || wire.length < MIN_WIRE_LENGTH)
			return null;
		byte[] packet = Arrays.copyOf(wire, wire.length - 5);
		byte[] body = ctr(key, wire, 3, packet.length - 3);
		System.arraycopy(body, 0, packet, 3, body.length);
		byte[] mic = Arrays.copyOf(hmac(key, packet), 4);
		return Arrays.equals(mic, Arrays.copyOfRange(wire, packet.length, packet.length + 4)) ? packet : null;
	}

	private static byte[] ctr(byte[] key, byte[] data, int offset, int length) {
		try {
			byte[] counter = new byte[16];
			System.arraycopy(data, 0, counter, 0, 3);
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(counter));
			return cipher.doFinal(data, offset, length);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] hmac(byte[] key, byte[] data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
