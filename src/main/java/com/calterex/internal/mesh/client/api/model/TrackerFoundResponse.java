/*
 * Wraps the outcome of an asset find: a status, a URL string for checking that status, and a list
 * of TrackerFound results. The fields are read and replaced directly with no checks. The list
 * starts empty, and toString nests each result's own multi-line output.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A Tracker FoundResponse object
 */


public class TrackerFoundResponse extends CSRModelMessage {
    /**
     * The status of the trackerassetfind operation
     */
    public enum StatusEnum {
      /**
       * Separate from the other responses' StatusEnum types despite the same constants, so
       * conversion between them goes by name. A null status is also possible.
       */
      Pending, Completed, TimeOut
    };

    

    private StatusEnum status = null;

    private String statusUrl = null;

    /**
     * Starts empty, so a response with no results still returns a list; setFound(null) replaces it
     * with null.
     */
    private List<TrackerFound> found = new ArrayList<TrackerFound>();


    /**
     * An array of TrackerFound objects
     *
     * @return the found
     */
    public List<TrackerFound> getFound() {
        // Returns the stored list itself, so additions through it change this response.
        return found;
    }

    /**
     * The status of the trackerassetfind operation
     *
     * @return the status
     */
    public StatusEnum getStatus() {
        return status;
    }

    /**
     * URL to get the status of the trackerassetfind operation
     *
     * @return the statusUrl
     */
    public String getStatusUrl() {
        return statusUrl;
    }

    /**
     * An array of TrackerFound objects
     *
     * @param found the found to set 
     */
    public void setFound(List<TrackerFound> found) {
        this.found = found;
    }

    /**
     * The status of the trackerassetfind operation
     *
     * @param status the status to set 
     */
    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    /**
     * URL to get the status of the trackerassetfind operation
     *
     * @param statusUrl the statusUrl to set 
     */
    public void setStatusUrl(String statusUrl) {
        this.statusUrl = statusUrl;
    }
    

    @Override
    public String  toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class TrackerFoundResponse {\n");
        
        sb.append("  status: ").append(status).append("\n");
        sb.append("  status_url: ").append(statusUrl).append("\n");
        // Each TrackerFound prints as its full class block, inside brackets and separated by
        // commas.
        sb.append("  found: ").append(found).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
