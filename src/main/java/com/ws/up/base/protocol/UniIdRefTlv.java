/*
 * Binds tag 263 to a raw byte body that is turned into a UniId on read and rebuilt from one on
 * write.
 */
package com.ws.up.base.protocol;

import com.ws.up.frame.UniId;

/** Tlv carrying a UniId
 */
public class UniIdRefTlv extends BaseProt.TlvVarProt {
    public UniId uniId;

    public UniIdRefTlv() {
        super(263, (byte[])null);
    }

    @Override
    public BaseProt readFields(BufProcessor buf) {
        super.readFields(buf);
        // The base read fills data first, and the UniId is then parsed from those bytes.
        uniId = new UniId(data);
        return this;
    }

    @Override
    public BaseProt writeFields(BufProcessor buf) {
        // data is refreshed before the base write, so whatever uniId holds at write time is what
        // gets sent; uniId must be set first.
        data = uniId.toBytes();
        super.writeFields(buf);
        return this;
    }
}
