/*
 * A decrypted mesh control packet: 3-byte sequence number, 2-byte source id, 2-byte destination
 * id (both big-endian), then the opcode and its parameters. MeshMessageSpec reads fields from it
 * by offset.
 */
package com.calterex.internal.mesh_le;

final class Packet {
	private final byte[] data;

	Packet(byte[] data) {
		this.data = data;
	}

	int length() {
		return data.length;
	}

	byte getByte(int offset) {
		return data[offset];
	}

	int getInt(int offset, int length, boolean bigEndian) {
		return ByteUtils.readInt(data, offset, length, bigEndian);
	}

	long getLong(int offset, int length, boolean bigEndian) {
		return ByteUtils.readLong(data, offset, length, bigEndian);
	}

	byte[] getBytes(int offset, int length, boolean bigEndian) {
		return ByteUtils.readBytes(data, offset, length, bigEndian);
	}
}
