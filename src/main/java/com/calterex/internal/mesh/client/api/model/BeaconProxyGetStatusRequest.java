/*
 * Declares no fields, so every instance prints identically, as the class header followed by a
 * closing brace.
 */
package com.calterex.internal.mesh.client.api.model;

public class BeaconProxyGetStatusRequest extends CSRModelMessage {


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class BeaconProxyGetStatusRequest {\n");

        sb.append("}\n");
        return sb.toString();
    }
}
