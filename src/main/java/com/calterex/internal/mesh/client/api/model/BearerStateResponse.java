/*
 * Wraps a status, a status URL and a list of BearerState entries. The list starts empty and
 * getState hands back the live list. toString embeds each BearerState's own lines within the state
 * brackets.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class BearerStateResponse extends CSRModelMessage {

    public enum StatusEnum {

        Pending,
        Completed,
        TimeOut
    }

    ;

    private StatusEnum status = null;

    private String statusUrl = null;

    private List<BearerState> state = new ArrayList<BearerState>();


    public List<BearerState> getState() {
        return state;
    }

    /**
     * Stores the reference passed in without copying, so passing null makes both getState and the
     * printed state line null.
     */
    public void setState(List<BearerState> state) {
        this.state = state;
    }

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


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class BearerStateResponse {\n");

        sb.append("  status: ").append(status).append("\n");
        sb.append("  status_url: ").append(statusUrl).append("\n");
        sb.append("  state: ").append(state).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
