/*
 * Binds tag 256 to a ByteArrListProt payload, exposed as codec.
 */
package com.ws.up.base.protocol;

public class HeaderTlv extends BaseProt.BaseTlv {
    public BaseProt.ByteArrListProt codec = (BaseProt.ByteArrListProt) payload;

    public HeaderTlv() {
        super(256, new BaseProt.ByteArrListProt());
    }
}
