/*
 * Groups PowerState entries under an overall status of Pending, Completed or TimeOut and a status
 * URL string. Status and URL start null; the list starts as an empty ArrayList.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * PowerStateResponse
 */
public class PowerStateResponse extends CSRModelMessage {

    public enum StatusEnum {
        Pending, Completed, TimeOut
    }
    private StatusEnum status = null;
    private String statusUrl = null;
    /**
     * getState returns this list directly and setState replaces it without copying, so entries
     * added through the getter become part of this response.
     */
    private List<PowerState> state = new ArrayList<>();

    /**
     * Get state
     *
     * @return state
     */
    public List<PowerState> getState() {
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
     * Get status_url
     *
     * @return status_url
     */
    public String getStatusUrl() {
        return statusUrl;
    }

    /**
     * Set state
     *
     * @param state
     */
    public void setState(List<PowerState> state) {
        this.state = state;
    }

    /**
     * Set status
     *
     * @param status
     */
    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    /**
     * Set status_url
     *
     * @param statusUrl
     */
    public void setStatusUrl(String statusUrl) {
        this.statusUrl = statusUrl;
    }

    @Override
    public String toString() {
        // The list's toString calls each PowerState's toString, giving nested multi-line blocks
        // inside brackets.
        return "class PowerStateResponse {\n"
                + "  status: " + status + "\n"
                + "  status_url: " + statusUrl + "\n"
                + "  state: " + state + "\n"
                + "}\n";
    }
}
