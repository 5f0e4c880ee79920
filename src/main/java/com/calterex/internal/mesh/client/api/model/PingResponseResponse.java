/*
 * Wraps PingResponse entries with a status of Pending, Completed or TimeOut and a status URL.
 * Status and URL start null while the response list starts empty, so an object with no entries
 * prints response: [].
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Response object for when retrieving a device's ping response
 */
public class PingResponseResponse extends CSRModelMessage {

    public enum StatusEnum {
        Pending, Completed, TimeOut
    }
    private StatusEnum status = null;
    private String statusUrl = null;
    /**
     * getResponse returns the live list and setResponse stores the given reference, so appending
     * through either changes this object; after setResponse(null), getResponse returns null.
     */
    private List<PingResponse> response = new ArrayList<PingResponse>();

    /**
     * Get response
     *
     * @return response
     */
    public List<PingResponse> getResponse() {
        return response;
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
     * Set response
     *
     * @param response
     */
    public void setResponse(List<PingResponse> response) {
        this.response = response;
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
        // Each PingResponse prints as a nested block inside the list brackets, separated by
        // commas.
        return "class PingResponseResponse {\n"
                + "  status: " + status + "\n"
                + "  status_url: " + statusUrl + "\n"
                + "  response: " + response + "\n"
                + "}\n";
    }
}
