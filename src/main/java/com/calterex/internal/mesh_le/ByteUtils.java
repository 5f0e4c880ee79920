/*
 * Reads and writes unsigned integers of 1 to 8 bytes in either byte order, copies byte ranges and
 * reverses arrays in place. The boolean argument is true for big-endian (most significant byte
 * first); for byte ranges, false returns the copy reversed.
 */
package com.calterex.internal.mesh_le;

import java.util.Arrays;

public final class ByteUtils {

	private ByteUtils() {
	}

	/** Example: writeLong(0x0102, buf, 0, 2, true) gives 01 02, with false 02 01. */
	public static void writeLong(long value, byte[] buf, int offset, int length, boolean bigEndian) {
		for (int i = 0; i < length; i++) {
			int shift = 8 * (bigEndian ? length - 1 - i : i);
			buf[offset + i] = (byte) (value >>> shift);
		}
	}

	public static long readLong(byte[] buf, int offset, int length, boolean bigEndian) {
		long value = 0;
		for (int i = 0; i < length; i++) {
			int shift = 8 * (bigEndian ? length - 1 - i : i);
			value |= (buf[offset + i] & 0xffL) << shift;
		}
		return value;
	}

	public static int readInt(byte[] buf, int offset, int length, boolean bigEndian) {
		return (int) readLong(buf, offset, length, bigEndian);
	}

	public static byte[] readBytes(byte[] buf, int offset, int length, boolean bigEndian) {
		byte[] out = Arrays.copyOfRange(buf, offset, offset + length);
		if (!bigEndian)
			reverse(out);
		return out;
	}

	public static void reverse(byte[] buf) {
		for (int i = 0, j = buf.length - 1; i < j; i++, j--) {
			byte b = buf[i];
			buf[i] = buf[j];
			buf[j] = b;
		}
	}
}
