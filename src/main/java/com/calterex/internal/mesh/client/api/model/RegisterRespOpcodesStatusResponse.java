/*
 * Carries one status URL string, null until set; toString shows it under the label status_url.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Response object holding the status URL of a response opcode registration.
 */
public class RegisterRespOpcodesStatusResponse extends CSRModelMessage {

    private String statusUrl = null;

    /**
     * Get status_url
     *
     * @return status_url
     */
    public String getStatusUrl() {
        return statusUrl;
    }

    /**
     * Set status_url
     *
     * @param statusUrl
     */
    public void setStatusUrl(String statusUrl) {
        // Any string, including null, is stored as given; nothing here checks its format.
        this.statusUrl = statusUrl;
    }

    @Override
    public String toString() {
        return "class RegisterRespOpcodesStatusResponse {\n"
                + "  status_url: " + statusUrl + "\n"
                + "}\n";
    }
}
