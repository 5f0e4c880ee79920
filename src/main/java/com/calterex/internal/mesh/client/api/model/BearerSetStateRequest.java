/*
 * Holds three bearer settings, relay-active, enabled and promiscuous, as Integer fields that stay
 * null until set. The setters accept any number, and toString prints each setting on its own line.
 */
package com.calterex.internal.mesh.client.api.model;

public class BearerSetStateRequest extends CSRModelMessage {

    /**
     * The field is an Integer rather than an int, so an unset setting stays null and prints as
     * null instead of defaulting to 0.
     */
    private Integer bearerRelayActive = null;

    private Integer bearerEnabled = null;

    private Integer bearerPromiscuous = null;

    public Integer getBearerRelayActive() {
        return bearerRelayActive;
    }

    public void setBearerRelayActive(Integer bearerRelayActive) {
        this.bearerRelayActive = bearerRelayActive;
    }

    public Integer getBearerEnabled() {
        return bearerEnabled;
    }

    public void setBearerEnabled(Integer bearerEnabled) {
        this.bearerEnabled = bearerEnabled;
    }

    public Integer getBearerPromiscuous() {
        return bearerPromiscuous;
    }

    public void setBearerPromiscuous(Integer bearerPromiscuous) {
        this.bearerPromiscuous = bearerPromiscuous;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class BearerSetStateRequest {\n");

        sb.append("  BearerRelayActive: ").append(bearerRelayActive).append("\n");
        sb.append("  BearerEnabled: ").append(bearerEnabled).append("\n");
        sb.append("  BearerPromiscuous: ").append(bearerPromiscuous).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
