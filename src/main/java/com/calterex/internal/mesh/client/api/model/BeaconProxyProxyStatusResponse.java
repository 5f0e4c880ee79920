/*
 * Groups a status, a status URL and a list of BeaconProxyProxyStatus entries, each of which
 * carries a deviceId. The list is initialised empty and returned live by getProxyStatus.
 * setProxyStatus swaps in the caller's reference.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class BeaconProxyProxyStatusResponse extends CSRModelMessage {

    /**
     * Only Pending, Completed and TimeOut exist, and StatusEnum.valueOf with any other name throws
     * IllegalArgumentException.
     */
    public enum StatusEnum {

        Pending,
        Completed,
        TimeOut
    }

    ;

    private StatusEnum status = null;

    private String statusUrl = null;

    private List<BeaconProxyProxyStatus> proxyStatus = new ArrayList<BeaconProxyProxyStatus>();


    public List<BeaconProxyProxyStatus> getProxyStatus() {
        return proxyStatus;
    }

    public void setProxyStatus(List<BeaconProxyProxyStatus> proxyStatus) {
        this.proxyStatus = proxyStatus;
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
        sb.append("class BeaconProxyProxyStatusResponse {\n");

        sb.append("  status: ").append(status).append("\n");
        sb.append("  status_url: ").append(statusUrl).append("\n");
        // For an empty ArrayList this line shows "[]", while a null list shows "null".
        sb.append("  proxy_status: ").append(proxyStatus).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
