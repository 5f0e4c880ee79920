/*
 * The REST session a completed key exchange leaves behind: both sides' keys, IVs and sequence
 * numbers, the device UUID and whether the session is authenticated. reset empties it.
 */
package com.calterex.internal.mesh.client.impl;

public class SessionData {
    private boolean authenticated;
    private byte[] ivCE;
    private byte[] ivGW;
    private byte[] keyCE;
    private byte[] keyGW;
    private int seqNoCE;
    private int seqNoGW;
    private String deviceUUID;

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public void setIvCE(byte[] ivCE) {
        this.ivCE = ivCE;
    }

    public void setIvGW(byte[] ivGW) {
        this.ivGW = ivGW;
    }

    public void setKeyCE(byte[] keyCE) {
        this.keyCE = keyCE;
    }

    public void setKeyGW(byte[] keyGW) {
        this.keyGW = keyGW;
    }

    public void setSeqNoCE(int seqNoCE) {
        this.seqNoCE = seqNoCE;
    }

    public void setSeqNoGW(int seqNoGW) {
        this.seqNoGW = seqNoGW;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public void reset() {
        authenticated = false;
        ivCE = ivGW = keyCE = keyGW = null;
        seqNoCE = seqNoGW = 0;
        deviceUUID = null;
    }
}
