/*
 * Wraps a list of LightState entries with a Pending, Completed or TimeOut status and a status URL
 * string. The list starts empty rather than null, while status and statusUrl start null.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * LightStateResponse
 */
public class LightStateResponse extends CSRModelMessage {

    public enum StatusEnum {
        Pending, Completed, TimeOut
    }
    private StatusEnum status = null;
    private String statusUrl = null;
    /**
     * getState returns this same list object and setState replaces the reference without copying,
     * so changes made through either are seen here; setState(null) makes getState return null.
     */
    private List<LightState> state = new ArrayList<>();

    /**
     * Get state
     *
     * @return state
     */
    public List<LightState> getState() {
        return state;
    }

    /**
     * Get status
     *
     * @return status
     */
    public StatusEnum getStatus() {
        return status;
    }

    /**
     * Get statusUrl
     *
     * @return statusUrl
     */
    public String getStatusUrl() {
        return statusUrl;
    }

    public void setState(List<LightState> state) {
        this.state = state;
    }


    /**
     * Set status
     *
     */
    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    /**
     * Set statusUrl
     *
     * @param statusUrl
     */
    public void setStatusUrl(String statusUrl) {
        this.statusUrl = statusUrl;
    }

    @Override
    public String toString() {
        // The list prints through its own toString, which calls LightState.toString for each
        // entry, so entries appear as nested multi-line blocks.
        return "class LightStateResponse {\n"
                + "  status: " + status + "\n"
                + "  status_url: " + statusUrl + "\n"
                + "  state: " + state + "\n"
                + "}\n";
    }
}
