/*
 * A variable-length tag numbered 267 whose body is a list of 16-bit values. The constructor swaps
 * in a payload object that reads and writes the shorts list instead of the data array.
 */
package com.ws.up.base.protocol;

import java.util.ArrayList;

/**
 * Tag: short, len
 * */
public class ShortListTag extends BaseProt.TlvVarProt {

  public ArrayList<Short> shorts = new ArrayList<Short>();

  public ShortListTag(short val) {
    super(267, new byte[0]);

    this.shorts.add(val);

    this.data = null;
    this.payload = new BaseProt() {
      @Override
      public BaseProt readFields(BufProcessor bp) {
        ShortListTag.this.shorts.clear();
        // Reads length / 2 values, so length 6 gives three; values are signed, so 0xFFFF becomes
        // -1.
        for (int i = 0, count = ShortListTag.this.length / Short.BYTES;
             i < count; i++) {
          ShortListTag.this.shorts.add(bp.readShort((short) 0));
        }
        return this;
      }

      @Override
      public BaseProt writeFields(BufProcessor bp) {
        for (Short item : ShortListTag.this.shorts) {
          bp.writeShort(item.shortValue());
        }
        return this;
      }
    };
  }
}
