/*
 * Serializes an extended command record in this order: a leading zero byte, code, a 16-bit count,
 * a packed delay byte, a type byte and a type-specific payload. readFields builds the payload from
 * an on/off pair for type 0 or from an RGBCW record for type 3. writeFields emits the stored
 * fields in the same order.
 */
package com.ws.up.base.protocol;

import java.util.Arrays;

public class ExtTag extends BaseProt {

  public int code;

  public int count;

  /**
   * 延时：低7位为数值，最高位为单位（0: 100ms, 1: 1s）
   * */
  private byte delay;
  private int type;
  private byte[] payload;


  @Override
  public BaseProt readFields(BufProcessor bp) {
    bp.readByte((byte) 0);              // skip
    // readByte returns a signed byte, so a code of 0xF0 is stored as -16; count is masked to
    // 0-65535.
    this.code = bp.readByte((byte) code);
    this.count = bp.readShort((short) count) & 0xffff;
    this.delay = bp.readByte(delay);
    this.type = bp.readByte((byte) type);
    if (this.type == 0) {
      BaseProt.ModeProt.OnOffProt pairTag = new BaseProt.ModeProt.OnOffProt();
      pairTag.readFields(bp);
      setSimplePayload(pairTag);
    } else if (this.type == 3) {
      BaseProt.ModeProt.RgbcwProt rgbcwProt = new BaseProt.ModeProt.RgbcwProt(0);
      // Steps back over the type byte because RgbcwProt reads its own type byte; setNestedPayload
      // then drops that byte again.
      bp.setReadPos(bp.getReadPos() - 1);
      rgbcwProt.readFields(bp);
      setNestedPayload(rgbcwProt);
    }

    return this;
  }

  public ExtTag setSimplePayload(BaseProt.ModeProt.OnOffProt value) {
    this.type = 0x00;
    this.payload = new byte[] {value.c, value.d};
    return this;
  }

  public ExtTag setNestedPayload(BaseProt.ModeProt.RgbcwProt value) {
    this.type = 0x03;
    byte[] temp = new byte[256];
    BufProcessor bs = new BufProcessor(temp, 0);
    value.writeFields(bs); //将value写入临时缓冲
    this.payload = Arrays.copyOfRange(temp, 1, bs.getWritePos()); //skip type
    return this;
  }

  @Override
  public BaseProt writeFields(BufProcessor bp) {
    bp.writeByte((byte) 0);
    bp.writeByte((byte) this.code);
    bp.writeShort((short) this.count);
    bp.writeByte((byte) this.delay);
    bp.writeByte((byte) this.type);
    bp.writeBytes(this.payload);
    return this;
  }




  public ExtTag setDelay(long timeMs) {
    if (timeMs < 0 || timeMs > 128 * 1000) {
      throw new IllegalArgumentException("delay < 0 || delay > 128 * 1000! delay: " + timeMs);
    }

    double temp = timeMs;
    boolean sec = false;
    // 5000 ms gives 50 units of 100 ms, byte 0x32, and 30000 ms gives 30 s, byte 0x9E with the
    // unit bit set. 11999 ms rounds to 120, and 128000 ms is capped at 127, giving 0xFF.
    if (timeMs < 12000) { // 100 ms units
      temp /= 100d;
      sec = false;
    } else { // second
      temp /= 1000d;
      sec = true;
    }

    long factor = Math.min(Math.round(temp), 0x7f);

    // 低7位为数值，最高位为单位标志
    this.delay = (byte) (sec ? (factor | 0x80) : (factor & 0x7f));
    return this;
  }

  public ExtTag setCode(int code) {
    this.code = code;

    return this;
  }

  public ExtTag setCount(int count) {
    this.count = count;

    return this;
  }

}
