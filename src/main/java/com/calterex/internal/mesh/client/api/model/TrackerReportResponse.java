/*
 * Wraps the outcome of a tracker report query: a status, a URL string for checking that status,
 * and a list of TrackerReport entries. The fields are read and replaced directly. The list starts
 * empty, and toString nests each entry's own output under the report line.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A Tracker report response object
 */


public class TrackerReportResponse extends CSRModelMessage {
    /**
     * The status of the trackerreportget operation
     */
    public enum StatusEnum {
      /**
       * Matches the constants of the other response StatusEnum types but is its own type, so
       * values pass between them only by name. Null is also possible when unset.
       */
      Pending, Completed, TimeOut
    };

    

    private StatusEnum status = null;

    private String statusUrl = null;

    /**
     * Starts empty, so a response with no reports still gives a list; setReport(null) replaces it
     * with null.
     */
    private List<TrackerReport> report = new ArrayList<TrackerReport>();


    /**
     * An array of TrackerReport objects
     *
     * @return the report
     */
    public List<TrackerReport> getReport() {
        // Returns the live list, not a copy, so changes through it show in this response.
        return report;
    }

    /**
     * The status of the trackerreportget operation
     *
     * @return the status
     */
    public StatusEnum getStatus() {
        return status;
    }

    /**
     * URL to get the status of the trackerreportget operation
     *
     * @return the statusUrl
     */
    public String getStatusUrl() {
        return statusUrl;
    }

    /**
     * An array of TrackerReport objects
     *
     * @param report the report to set 
     */
    public void setReport(List<TrackerReport> report) {
        this.report = report;
    }

    /**
     * The status of the trackerreportget operation
     *
     * @param status the status to set 
     */
    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    /**
     * URL to get the status of the trackerreportget operation
     *
     * @param statusUrl the statusUrl to set 
     */
    public void setStatusUrl(String statusUrl) {
        this.statusUrl = statusUrl;
    }
    

    @Override
    public String  toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class TrackerReportResponse {\n");
        
        sb.append("  status: ").append(status).append("\n");
        sb.append("  status_url: ").append(statusUrl).append("\n");
        // Each TrackerReport prints as its full class block, inside brackets and separated by
        // commas.
        sb.append("  report: ").append(report).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
