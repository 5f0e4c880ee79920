/*
 * Binds tag 258 to an ArrayProt payload, either a fresh empty one or the array passed in.
 */
package com.ws.up.base.protocol;

public class GenericTlv extends BaseProt.TlvVarProt {
    public GenericTlv() {
        super(258, new BaseProt.ArrayProt());
        BaseProt.ArrayProt context = (BaseProt.ArrayProt) payload;
    }

    public GenericTlv(BaseProt.ArrayProt context) {
        super(258, context);}
}
