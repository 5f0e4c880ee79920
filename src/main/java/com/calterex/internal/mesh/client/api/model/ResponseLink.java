/*
 * Holds a single status URL string, null until set, which toString prints under the label
 * status_url.
 */
package com.calterex.internal.mesh.client.api.model;

public class ResponseLink extends CSRModelMessage {

    private String statusUrl = null;

    /**
     * Get status_url
     *
     * @return status_url
     */
    public String getStatusUrl() {
        // Returns null until setStatusUrl has been called.
        return statusUrl;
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
        return "class ResponseLink {\n"
                + "  status_url: " + statusUrl + "\n"
                + "}\n";
    }
}
