/*
 * Binds tag 260 to an SsidPswProt payload holding two byte arrays, ssid and psw.
 */
package com.ws.up.base.protocol;

/** TLV carrying a pair of byte-array keys
 */
public class KeyPairTlv extends BaseProt.TlvVarProt {
    public BaseProt.WifiProt keys = (BaseProt.WifiProt) payload;

    public KeyPairTlv() {
        // Both arrays start as null, wrapped in BytesProt objects.
        this(null, null);
    }

    public KeyPairTlv(byte[] ssid, byte[] psw) {
        super(260, new BaseProt.WifiProt());
        // keys is already set here, because field initializers run after super and before this
        // line.
        setKeys(ssid, psw);
    }

    /** Adds to the inner serialized object raw data
     */
    public void setKeys(byte[] ssid, byte[] psw) {
        // Each call replaces both wrappers, so keys set earlier are dropped rather than merged.
        keys.ssid = new BaseProt.BytesProt(ssid);
        keys.psw = new BaseProt.BytesProt(psw);
    }
}
