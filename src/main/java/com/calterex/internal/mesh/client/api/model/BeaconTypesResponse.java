/*
 * Wraps a status, a status URL and a list of BeaconTypes entries. The list begins empty and
 * getTypes returns it live, while setTypes replaces it with the caller's reference.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class BeaconTypesResponse extends CSRModelMessage {

    /**
     * There are three states only, and a status left unset stays null, which is distinct from all
     * of them, so callers checking for Completed must allow for null.
     */
    public enum StatusEnum {

        Pending,
        Completed,
        TimeOut
    }

    ;

    private StatusEnum status = null;

    private String statusUrl = null;

    private List<BeaconTypes> types = new ArrayList<BeaconTypes>();


    public StatusEnum getStatus() {
        return status;
    }

    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    public String getStatusUrl() {
        return statusUrl;
    }

    public void setStatusUrl(String statusUrl) {
        this.statusUrl = statusUrl;
    }

    public List<BeaconTypes> getTypes() {
        return types;
    }

    public void setTypes(List<BeaconTypes> types) {
        this.types = types;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class BeaconTypesResponse {\n");

        sb.append("  status: ").append(status).append("\n");
        sb.append("  status_url: ").append(statusUrl).append("\n");
        sb.append("  types: ").append(types).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
