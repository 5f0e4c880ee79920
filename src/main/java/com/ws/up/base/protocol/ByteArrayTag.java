/*
 * A variable-length tag numbered 269 whose value is the given byte array, passed straight to
 * TlvVarProt.
 */
package com.ws.up.base.protocol;

public class ByteArrayTag extends BaseProt.TlvVarProt {

  public ByteArrayTag(byte[] value) {
    super(269, value);
  }

}
