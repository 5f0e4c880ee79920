/*
 * Binds tag 262 to a ListProt payload, exposed as codec.
 */
package com.ws.up.base.protocol;

public class ListTlv extends BaseProt.TlvVarProt {
    public BaseProt.NetKeyListProt codec = (BaseProt.NetKeyListProt) payload;

    public ListTlv() {
        super(262, new BaseProt.NetKeyListProt());
    }
}
