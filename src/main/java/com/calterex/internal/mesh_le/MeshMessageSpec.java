/*
 * Keeps a registry of decoders for incoming packets, keyed by opcode. Each spec pairs a message id
 * with an ordered list of fields that say where to read a value in a Packet and under which Bundle
 * key to store it. register and registerExtended create and store specs and return them, so
 * addField calls can be chained. dispatch looks up the opcode, rejects packets shorter than the
 * spec's minimum, and has sendMessage post a Message whose what is the spec's message id.
 */
package com.calterex.internal.mesh_le;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

final class MeshMessageSpec {
	enum FieldType {
		UNKNOWN,
		INT,
		LONG,
		BYTE_ARRAY,
		BYTE,
		BOOLEAN
	}

	private class Field
	{
		public FieldType type;
		public int offset;
		public int length;
		public String key;
		/**
		 * addField leaves this at true, so every field is read with the big-endian flag set.
		 */
		public boolean bigEndian = true;
		public Field(FieldType type, int offset, int length, String key)
		{
			this.type = type;
			this.offset = offset;
			this.length = length;
			this.key = key;
		}
	}

	private int messageId;
	private int minLength;

	private ArrayList<Field> fields = new ArrayList<Field>();

	/**
	 * Registering an opcode that already has a spec replaces the earlier spec.
	 */
	private static HashMap<Integer, MeshMessageSpec> specsByOpcode = new HashMap<Integer, MeshMessageSpec>();

	static MeshMessageSpec registerExtended(byte highOpcode, byte lowOpcode, int messageId)
	{
		MeshMessageSpec spec = new MeshMessageSpec();
		spec.messageId = messageId;
		// The base minimum of 8 bytes grows by each field's count in addField.
		spec.minLength = 8;

		// Both bytes are masked before combining, so 0x84 and 0x01 give the key 0x8401.
		int opcode = ((highOpcode & 0xff) << 8) | (lowOpcode & 0xff);
		specsByOpcode.put(opcode, spec);

		return spec;
	}

	static MeshMessageSpec register(byte opcode, int messageId)
	{
		MeshMessageSpec spec = new MeshMessageSpec();
		spec.messageId = messageId;
		spec.minLength = 8;

		// One-byte opcodes are keyed 0 to 255, below any two-byte key whose high byte is non-zero.
		specsByOpcode.put((int) opcode & 0xff, spec);

		return spec;
	}

	static MeshMessageSpec getSpec(int opcode)
	{
		return specsByOpcode.get(opcode);
	}

	static boolean dispatch(int opcode, Handler handler, int messageId, Packet packet)
	{
		if (specsByOpcode.containsKey(opcode))
		{
			MeshMessageSpec spec = specsByOpcode.get(opcode);

			// A short packet is refused before any field is read, so sendMessage never sees it.
			if (packet.length() < spec.minLength)
			{
				return false;
			}
			specsByOpcode.get(opcode).sendMessage(handler, messageId, packet);
			return true;
		}

		return false;
	}

	int getMessageId()
	{
		return messageId;
	}

	MeshMessageSpec addField(FieldType type, int index, int count, String key)
	{
		fields.add(new Field(type, index, count, key));
		// The count is added whatever the offset; for example, fields with counts 2 and 4 raise
		// the minimum from 8 to 14.
		minLength += count;

		return this;
	}

	void sendMessage(Handler handler, int meshRequestId, Packet packet)
	{
		Message message = handler.obtainMessage(messageId);
		// A spec without fields sends a bare message with no bundle, so not even the device ids
		// are included.
		if (fields.size() > 0)
		{
			Bundle data = new Bundle();

			// Source and destination ids are two bytes each at offsets 3 and 5, read with the same
			// flag as the field default.
			data.putInt("DeviceIdSrc", packet.getInt(3, 2, true));
			data.putInt("DESTDEVICEID", packet.getInt(5, 2, true));
			data.putInt("MESHREQUESTID", meshRequestId);

			for (Field field : fields)
			{
				switch (field.type)
				{
					case INT:
					{
						data.putInt(field.key, packet.getInt(field.offset, field.length, field.bigEndian));
						break;
					}

					case LONG:
					{
						data.putLong(field.key, packet.getLong(field.offset, field.length, field.bigEndian));
						break;
					}

					case BYTE_ARRAY:
					{
						data.putByteArray(field.key, packet.getBytes(field.offset, field.length, field.bigEndian));
						break;
					}

					case BYTE:
					{
						data.putByte(field.key, packet.getByte(field.offset));
						break;
					}
					
					case BOOLEAN:
					{
						data.putBoolean(field.key, packet.getByte(field.offset) != 0);
						break;
					}
				}
			}
			message.setData(data);
		}
		message.sendToTarget();
	}
}
