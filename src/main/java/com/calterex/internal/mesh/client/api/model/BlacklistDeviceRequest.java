/*
 * Carries a single signature as a list of Integers that starts empty and prints through the list's
 * toString, for example "signature: [1, 2, 3]" for an ArrayList.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class BlacklistDeviceRequest extends CSRModelMessage {

    private List<Integer> signature = new ArrayList<Integer>();

    public List<Integer> getSignature() {
        return signature;
    }

    /**
     * Keeps the caller's list reference rather than a copy.
     */
    public void setSignature(List<Integer> signature) {
        this.signature = signature;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class BlacklistDeviceRequest {\n");

        sb.append("  signature: ").append(signature).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
