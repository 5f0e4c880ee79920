/*
 * Pairs a list of LightWhite entries with a status of Pending, Completed or TimeOut and a status
 * URL. Status and URL start null; the list starts as an empty ArrayList, so getWhite returns null
 * only after setWhite(null).
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * LightWhiteResponse
 */
public class LightWhiteResponse extends CSRModelMessage {

    public enum StatusEnum {
        Pending, Completed, TimeOut
    }
    private StatusEnum status = null;
    private String statusUrl = null;
    /**
     * The getter and setter share this reference with callers and make no copy, so adding to the
     * list returned by getWhite changes this object's contents.
     */
    private List<LightWhite> white = new ArrayList<>();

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
     * Get white
     *
     * @return white
     */
    public List<LightWhite> getWhite() {
        return white;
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

    /**
     * Set white
     *
     * @param white
     */
    public void setWhite(List<LightWhite> white) {
        this.white = white;
    }

    @Override
    public String toString() {
        // The Java field statusUrl is printed under the label status_url.
        return "class LightWhiteResponse {\n"
                + "  status: " + status + "\n"
                + "  status_url: " + statusUrl + "\n"
                + "  white: " + white + "\n"
                + "}\n";
    }
}
