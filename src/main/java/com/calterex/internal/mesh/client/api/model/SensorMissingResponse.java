/*
 * Wraps the result of a missing-sensor query: a status from StatusEnum, a status URL string, and
 * one SensorMissing entry per device. The accessors only store and return fields, and toString
 * nests each entry's own toString inside the list's brackets.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class SensorMissingResponse extends CSRModelMessage {
    /**
     * Asynchronous request status.
     */
    public enum StatusEnum {
        Pending, Completed, TimeOut
    }

    private StatusEnum status = null;
    private String statusUrl = null;
    /**
     * An empty mutable list by default. getMissing returns this same list, and setMissing keeps
     * the caller's list, or null, as given.
     */
    private List<SensorMissing> missing = new ArrayList<SensorMissing>();

    public List<SensorMissing> getMissing() {
        return missing;
    }
    /**
     * Asynchronous request status.
     */
    public StatusEnum getStatus() {
        return status;
    }

    public String getStatusUrl() {
        return statusUrl;
    }

    public void setMissing(List<SensorMissing> missing) {
        this.missing = missing;
    }
    public void setStatus(StatusEnum status) {
        this.status = status;
    }
    public void setStatusUrl(String statusUrl) {
        this.statusUrl = statusUrl;
    }

    @Override
    public String toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class SensorMissingResponse {\n");

        sb.append("  status: ").append(status).append("\n");
        sb.append("  status_url: ").append(statusUrl).append("\n");
        sb.append("  missing: ").append(missing).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
