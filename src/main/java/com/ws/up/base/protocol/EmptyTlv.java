/*
 * Binds tag 257 to a ByteItemProt payload so it decodes like the other TLVs.
 */
package com.ws.up.base.protocol;

public class EmptyTlv extends BaseProt.BaseTlv {
    public EmptyTlv() {
        super(257, new BaseProt.ByteItemProt());
        BaseProt.ByteItemProt byteItemProt = (BaseProt.ByteItemProt) payload;
    }
}
