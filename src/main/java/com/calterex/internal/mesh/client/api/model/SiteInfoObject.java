/*
 * Describes one mesh by its mesh ID string and the list of its gateway UUID strings, both set and
 * read directly. The list starts empty and is returned and stored by reference, never copied.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A Site Info object
 */


public class SiteInfoObject extends CSRModelMessage {
    

    private String meshId = null;

    /**
     * UUIDs are plain strings with no format or duplicate check, so entries are kept exactly as
     * given.
     */
    private List<String> gatewaysUuid = new ArrayList<String>();


    /**
     * UUIDs of the mesh's gateways
     *
     * @return the gatewaysUuid
     */
    public List<String> getGatewaysUuid() {
        return gatewaysUuid;
    }

    /**
     * The mesh ID
     *
     * @return the meshId
     */
    public String getMeshId() {
        return meshId;
    }

    /**
     * UUIDs of the mesh's gateways
     *
     * @param gatewaysUuid the gatewaysUuid to set 
     */
    public void setGatewaysUuid(List<String> gatewaysUuid) {
        this.gatewaysUuid = gatewaysUuid;
    }

    /**
     * The mesh ID
     *
     * @param meshId the meshId to set 
     */
    public void setMeshId(String meshId) {
        this.meshId = meshId;
    }
    

    @Override
    public String  toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class SiteInfoObject {\n");
        
        sb.append("  mesh_id: ").append(meshId).append("\n");
        // Uses snake_case labels, and the list prints in ArrayList form, such as [a, b].
        sb.append("  gateways_uuid: ").append(gatewaysUuid).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
