/*
 * Integer encoding for sensor values: the same byte-order rules as ByteUtils, under the names
 * SensorValue uses.
 */
package com.calterex.internal.mesh_le;

public final class ByteCodec {

	private ByteCodec() {
	}

	public static void encode(long value, byte[] buf, int offset, int length, boolean bigEndian) {
		ByteUtils.writeLong(value, buf, offset, length, bigEndian);
	}

	public static long decodeLong(byte[] buf, int offset, int length, boolean bigEndian) {
		return ByteUtils.readLong(buf, offset, length, bigEndian);
	}

	public static int decodeInt(byte[] buf, int offset, int length, boolean bigEndian) {
		return ByteUtils.readInt(buf, offset, length, bigEndian);
	}
}
