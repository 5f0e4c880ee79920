/*
 * A tag with no body: reading consumes no bytes, and writing emits only the single byte 3.
 */
package com.ws.up.base.protocol;

/**
 * 不带数据的Tag，只写入类型字节
 * */
public class EmptyTag extends BaseProt {

  @Override
  public BaseProt readFields(BufProcessor bp) {
    return this;
  }

  @Override
  public BaseProt writeFields(BufProcessor bp) {
    bp.writeByte((byte) 3);
    return this;
  }
}
