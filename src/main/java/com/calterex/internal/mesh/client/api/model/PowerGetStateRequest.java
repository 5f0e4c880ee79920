/*
 * Request type with no fields of its own; toString prints only the class label and braces.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * PowerGetStateRequest
 */
public class PowerGetStateRequest extends CSRModelMessage {

    @Override
    public String toString() {
        return "class PowerGetStateRequest {\n"
                + "}\n";
    }
}
