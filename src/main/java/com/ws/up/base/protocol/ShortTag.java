/*
 * Stores one 16-bit value preceded by a length byte of 2; on read that length byte is consumed
 * without being checked.
 */
package com.ws.up.base.protocol;

/**
 * 只存储Short的值
 * */
public class ShortTag extends BaseProt {
  public int value;

  public ShortTag() {}

  public ShortTag(int val) {
    this.value = val;
  }

  @Override
  public BaseProt readFields(BufProcessor bp) {
    bp.readByte((byte) Short.BYTES); //占用2字节
    this.value = bp.readShort((short) this.value) & 0xffff; //unsigned int
    return this;
  }

  @Override
  public BaseProt writeFields(BufProcessor bp) {
    bp.writeByte((byte) Short.BYTES);
    // Only the low 16 bits are written: 70000 goes out as 4464.
    bp.writeShort((short) this.value);
    return this;
  }
}
