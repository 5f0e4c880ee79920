/*
 * Wraps the result of a sensor-types query: a status from StatusEnum, a status URL string, and one
 * SensorTypes entry per device. The accessors store and return fields unchanged, and toString
 * lists status, status_url and types.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class SensorTypesResponse extends CSRModelMessage {
    /**
     * Asynchronous request status.
     */
    public enum StatusEnum {
        Pending, Completed, TimeOut
    }

    private StatusEnum status = null;
    private String statusUrl = null;
    /**
     * An empty mutable list by default. getTypes returns this same instance, and setTypes keeps
     * the caller's list, or null.
     */
    private List<SensorTypes> types = new ArrayList<SensorTypes>();
    /**
     * Asynchronous request status.
     */
    public StatusEnum getStatus() {
        return status;
    }

    public String getStatusUrl() {
        return statusUrl;
    }

    public List<SensorTypes> getTypes() {
        return types;
    }
    public void setStatus(StatusEnum status) {
        this.status = status;
    }
    public void setStatusUrl(String statusUrl) {
        this.statusUrl = statusUrl;
    }

    public void setTypes(List<SensorTypes> types) {
        this.types = types;
    }

    @Override
    public String toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class SensorTypesResponse {\n");

        sb.append("  status: ").append(status).append("\n");
        sb.append("  status_url: ").append(statusUrl).append("\n");
        sb.append("  types: ").append(types).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
