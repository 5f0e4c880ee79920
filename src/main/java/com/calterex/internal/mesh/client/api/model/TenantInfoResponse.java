/*
 * Describes a tenant by three strings: its identifier, its human-readable name and its state. Each
 * has a plain getter and setter, all start null, and toString prints them one per labelled line.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * A Tenant Info Response object
 */


public class TenantInfoResponse extends CSRModelMessage {
    

    /**
     * Null until set, and no format or uniqueness check is made on the identifier.
     */
    private String tenantId = null;

    private String name = null;

    /**
     * Free-text state with no enum or check, so any string, including null, is kept as given.
     */
    private String state = null;


    /**
     * A human readable name for the tenant
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * The state of the tenant
     *
     * @return the state
     */
    public String getState() {
        return state;
    }

    /**
     * A string identifier for the tenant
     *
     * @return the tenantId
     */
    public String getTenantId() {
        return tenantId;
    }

    /**
     * A human readable name for the tenant
     *
     * @param name the name to set 
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The state of the tenant
     *
     * @param state the state to set 
     */
    public void setState(String state) {
        this.state = state;
    }

    /**
     * A string identifier for the tenant
     *
     * @param tenantId the tenantId to set 
     */
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
    

    @Override
    public String  toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class TenantInfoResponse {\n");
        
        // Labels use snake_case, such as tenant_id, and unset fields print as null.
        sb.append("  tenant_id: ").append(tenantId).append("\n");
        sb.append("  name: ").append(name).append("\n");
        sb.append("  state: ").append(state).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
