/*
 * Binds tag 256 to a ByteArrListProt payload, exposed as codec.
 */
package com.ws.up.base.protocol;

public class HeaderTlv extends BaseProt.TlvVarProt {
    public BaseProt.AddrListProt codec = (BaseProt.AddrListProt) payload;

    public HeaderTlv() {
        super(256, new BaseProt.AddrListProt());
    }
}
