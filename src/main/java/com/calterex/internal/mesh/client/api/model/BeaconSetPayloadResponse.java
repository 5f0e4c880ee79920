/*
 * Bundles a status, a status URL and a list of BeaconSetPayload records. The list starts empty, so
 * getSetPayload can be filled directly. toString places each record's multi-line text inside the
 * set_payload brackets.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class BeaconSetPayloadResponse extends CSRModelMessage {

    public enum StatusEnum {

        Pending,
        Completed,
        TimeOut
    }

    ;

    private StatusEnum status = null;

    private String statusUrl = null;

    /**
     * The elements are typed as BeaconSetPayload, not BeaconSetPayloadRequest, so each entry also
     * carries a deviceId.
     */
    private List<BeaconSetPayload> setPayload = new ArrayList<BeaconSetPayload>();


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

    public List<BeaconSetPayload> getSetPayload() {
        return setPayload;
    }

    /**
     * This is the bean-style setter for the field named setPayload, hence the doubled prefix, and
     * it stores the given reference, null included.
     */
    public void setSetPayload(List<BeaconSetPayload> setPayload) {
        this.setPayload = setPayload;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class BeaconSetPayloadResponse {\n");

        sb.append("  status: ").append(status).append("\n");
        sb.append("  status_url: ").append(statusUrl).append("\n");
        sb.append("  set_payload: ").append(setPayload).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
