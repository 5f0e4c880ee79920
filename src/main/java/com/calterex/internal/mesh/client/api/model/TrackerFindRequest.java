/*
 * Names the asset device to look for through one boxed integer, with a plain getter and setter and
 * a toString that prints it as AssetDeviceID.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Request the tracker find operation
 */


public class TrackerFindRequest extends CSRModelMessage {
    

    /**
     * Null until set, and no range check is made on the ID.
     */
    private Integer assetDeviceId = null;


    /**
     * Asset to be located
     *
     * @return the assetDeviceId
     */
    public Integer getAssetDeviceId() {
        return assetDeviceId;
    }

    /**
     * Asset to be located
     *
     * @param assetDeviceId the assetDeviceId to set 
     */
    public void setAssetDeviceId(Integer assetDeviceId) {
        this.assetDeviceId = assetDeviceId;
    }
    

    @Override
    public String  toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class TrackerFindRequest {\n");
        
        sb.append("  AssetDeviceID: ").append(assetDeviceId).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
