/*
 * Wraps the result of a sensor-state query: a status value, a status URL string, and a list of
 * SensorState entries. toString nests each entry's own multi-line text inside the list's brackets.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class SensorStateResponse extends CSRModelMessage {
    /**
     * Asynchronous request status.
     */
    public enum StatusEnum {
        Pending, Completed, TimeOut
    }

    private StatusEnum status = null;
    private String statusUrl = null;
    /**
     * Defaults to an empty mutable list. getState returns this same instance, and setState keeps
     * the passed list, or null, without copying.
     */
    private List<SensorState> state = new ArrayList<SensorState>();

    public List<SensorState> getState() {
        return state;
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

    public void setState(List<SensorState> state) {
        this.state = state;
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
        sb.append("class SensorStateResponse {\n");

        sb.append("  status: ").append(status).append("\n");
        sb.append("  status_url: ").append(statusUrl).append("\n");
        sb.append("  state: ").append(state).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
