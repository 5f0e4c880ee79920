/*
 * Carries a 16-bit unsigned value under a caller-chosen tag; TlvMap uses it for tags 288 and 289.
 * The value is kept both as an int and as two big-endian bytes in data.
 */
package com.ws.up.base.protocol;

import com.ws.utils.HexCodec;

/** Handler for TLV carrier of int varNumber
 */
public class VarIntTlv extends BaseProt.TlvVarProt {
    public int value;


    public VarIntTlv(int tag, int value) {
        super();
        this.tag = tag;
        this.value = value;
        //unsigned short, big-endian
        this.data = new byte[2];
        this.data[0] = (byte) (value >> 8);
        this.data[1] = (byte) value;
    }

    @Override
    public BaseProt readFields(BufProcessor buf) {
        super.readFields(buf);
        // Masking each byte with 0xff keeps the result unsigned, in 0..65535.
        value = ((this.data[0] & 0xff) << 8) | (this.data[1] & 0xff);
        return this;
    }

    @Override
    public BaseProt writeFields(BufProcessor buf) {
        // Only data is written, so assigning value after construction does not change the encoded
        // bytes.
        super.writeFields(buf);
        return this;
    }

    @Override
    public String toString() {
        return "TLVVarInt{" +
                "value=" + value +
                ", tag=" + tag +
                ", length=" + length +
                ", bytes=" + HexCodec.toHex(data) +
                '}';
    }
}
