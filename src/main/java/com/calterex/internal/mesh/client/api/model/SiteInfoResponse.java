/*
 * Describes a site by its string ID, its human-readable name and a state string, plus the list of
 * meshes it contains as SiteInfoObject entries. Every field has a plain getter and setter with no
 * validation. toString nests each mesh's own output under the meshes line.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A Site Info Response object
 */


public class SiteInfoResponse extends CSRModelMessage {
    

    /**
     * Null until set; no format or uniqueness check is made.
     */
    private String siteId = null;

    private String name = null;

    /**
     * State is free text rather than an enum, so any string, including null, is accepted.
     */
    private String state = null;

    /**
     * Starts empty, so a site with no meshes still returns a list instead of null.
     */
    private List<SiteInfoObject> meshes = new ArrayList<SiteInfoObject>();


    /**
     * An array of meshes belonging to the site, each item contains identifying information
     *
     * @return the meshes
     */
    public List<SiteInfoObject> getMeshes() {
        // Returns the stored list itself, so adding a SiteInfoObject to the result changes this
        // response.
        return meshes;
    }

    /**
     * A human readable name for the site
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * A string identifier for the site
     *
     * @return the siteId
     */
    public String getSiteId() {
        return siteId;
    }

    /**
     * The state of the site
     *
     * @return the state
     */
    public String getState() {
        return state;
    }

    /**
     * An array of meshes belonging to the site, each item contains identifying information
     *
     * @param meshes the meshes to set 
     */
    public void setMeshes(List<SiteInfoObject> meshes) {
        this.meshes = meshes;
    }

    /**
     * A human readable name for the site
     *
     * @param name the name to set 
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * A string identifier for the site
     *
     * @param siteId the siteId to set 
     */
    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    /**
     * The state of the site
     *
     * @param state the state to set 
     */
    public void setState(String state) {
        this.state = state;
    }
    

    @Override
    public String  toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class SiteInfoResponse {\n");
        
        sb.append("  site_id: ").append(siteId).append("\n");
        sb.append("  name: ").append(name).append("\n");
        sb.append("  state: ").append(state).append("\n");
        // Each mesh prints as its full class SiteInfoObject { ... } block, inside brackets and
        // separated by commas.
        sb.append("  meshes: ").append(meshes).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
