/*
 * Holds just a status URL string, null until set, and prints it under the label status_url.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * ObjectTransferResponseLink
 */
public class ObjectTransferResponseLink extends CSRModelMessage {

    private String statusUrl = null;

    /**
     * Get status_url
     *
     * @return status_url
     */
    public String getStatusUrl() {
        // Returns null when setStatusUrl was never called, since the field has no other initial
        // value.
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
        return "class ObjectTransferResponseLink {\n"
                + "  status_url: " + statusUrl + "\n"
                + "}\n";
    }
}
