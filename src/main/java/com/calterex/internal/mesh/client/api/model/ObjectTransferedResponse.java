/*
 * Groups per-device ObjectTransfer results under an overall status of Pending, Completed or
 * TimeOut and a status URL. The overall status is a separate enum from each entry's success,
 * in_progress or failure status, and nothing here keeps the two consistent, so a response can be
 * Completed while an entry reports failure.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * ObjectTransferedResponse
 */
public class ObjectTransferedResponse extends CSRModelMessage {

    public enum StatusEnum {
        Pending, Completed, TimeOut
    }

    private StatusEnum status = null;
    private String statusUrl = null;
    /**
     * Starts as an empty ArrayList; getTransfer returns it directly and setTransfer replaces it
     * without copying, so callers share the list.
     */
    private List<ObjectTransfer> transfer = new ArrayList<>();

    /**
     * Get status
     *
     * @return status
     */
    public StatusEnum getStatus() {
        return status;
    }

    /**
     * Get status_url
     *
     * @return status_url
     */
    public String getStatusUrl() {
        return statusUrl;
    }

    /**
     * Get transfer
     *
     * @return transfer
     */
    public List<ObjectTransfer> getTransfer() {
        return transfer;
    }

    /**
     * Set status
     *
     * @param status
     */
    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    /**
     * Set status_url
     *
     * @param statusUrl
     */
    public void setStatusUrl(String statusUrl) {
        this.statusUrl = statusUrl;
    }

    /**
     * Set transfer
     *
     * @param transfer
     */
    public void setTransfer(List<ObjectTransfer> transfer) {
        this.transfer = transfer;
    }

    @Override
    public String toString() {
        // Each entry in the list prints as its own multi-line block inside the brackets.
        return "class ObjectTransferedResponse {\n"
                + "  status: " + status + "\n"
                + "  status_url: " + statusUrl + "\n"
                + "  transfer: " + transfer + "\n"
                + "}\n";
    }
}
