/*
 * Request type with no fields of its own; toString outputs only its class label and an empty body.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * PowerToggleStateRequest
 */
public class PowerToggleStateRequest extends CSRModelMessage {

    @Override
    public String toString() {
        return "class PowerToggleStateRequest {\n"
                + "}\n";
    }
}
