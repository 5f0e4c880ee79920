/*
 * Binds tag 262 to a ListProt payload, exposed as codec.
 */
package com.ws.up.base.protocol;

public class ListTlv extends BaseProt.BaseTlv {
    public BaseProt.ListProt codec = (BaseProt.ListProt) payload;

    public ListTlv() {
        super(262, new BaseProt.ListProt());
    }
}
