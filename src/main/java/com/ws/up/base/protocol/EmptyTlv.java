/*
 * Binds tag 257 to a ByteItemProt payload so it decodes like the other TLVs.
 */
package com.ws.up.base.protocol;

public class EmptyTlv extends BaseProt.TlvVarProt {
    public EmptyTlv() {
        super(257, new BaseProt.ByteProt());
        BaseProt.ByteProt byteItemProt = (BaseProt.ByteProt) payload;
    }
}
