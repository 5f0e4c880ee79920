/*
 * A variable-length tag numbered 259 whose data is the string encoded with the platform default
 * charset.
 */
package com.ws.up.base.protocol;

/**
 * 字符串
 * */
public class StringTag extends BaseProt.TlvVarProt {

  public StringTag(String value) {
    super(259, value.getBytes());
  }

  @Override
  public BaseProt readFields(BufProcessor bp) {
    super.readFields(bp);
    String string = new String(this.data);

    return this;
  }
}
