/*
 * Gathers a beacon type, a beacon interval, a mesh interval, a mesh time and a txPower value, each
 * an Integer or enum left null until set. No units or ranges are applied, and the setters keep
 * whatever is passed. toString prints the fields in declaration order, one per line.
 */
package com.calterex.internal.mesh.client.api.model;

public class BeaconSetStatusRequest extends CSRModelMessage {

    /**
     * Has the same constants as BeaconSetPayload.BeaconTypeEnum but is a separate type, so values
     * are not interchangeable without a name-based conversion.
     */
    public enum BeaconTypeEnum {

        CSR,
        iBeacon,
        Eddystone_URL,
        Eddystone_UID,
        LTE_direct,
        Lumicast
    }

    ;

    private BeaconTypeEnum beaconType = null;

    private Integer beaconInterval = null;

    private Integer meshInterval = null;

    private Integer meshTime = null;

    private Integer txPower = null;

    public BeaconTypeEnum getBeaconType() {
        return beaconType;
    }

    public void setBeaconType(BeaconTypeEnum beaconType) {
        this.beaconType = beaconType;
    }

    public Integer getBeaconInterval() {
        return beaconInterval;
    }

    public void setBeaconInterval(Integer beaconInterval) {
        this.beaconInterval = beaconInterval;
    }

    public Integer getMeshInterval() {
        return meshInterval;
    }

    public void setMeshInterval(Integer meshInterval) {
        this.meshInterval = meshInterval;
    }

    public Integer getMeshTime() {
        return meshTime;
    }

    public void setMeshTime(Integer meshTime) {
        this.meshTime = meshTime;
    }

    /**
     * The accessors use the TXPower spelling rather than getTxPower, and since the first two
     * letters are uppercase, java.beans introspection names the property TXPower.
     */
    public Integer getTXPower() {
        return txPower;
    }

    public void setTXPower(Integer txPower) {
        this.txPower = txPower;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class BeaconSetStatusRequest {\n");

        sb.append("  BeaconType: ").append(beaconType).append("\n");
        sb.append("  BeaconInterval: ").append(beaconInterval).append("\n");
        sb.append("  MeshInterval: ").append(meshInterval).append("\n");
        sb.append("  MeshTime: ").append(meshTime).append("\n");
        sb.append("  TXPower: ").append(txPower).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
