/*
 * Wraps the outcome of a time state query: a status, a URL string for checking that status, and a
 * list of TimeState entries. The fields are read and replaced directly. The list starts empty, and
 * toString nests each entry's own output.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A Time StateResponse object
 */


public class TimeStateResponse extends CSRModelMessage {
    /**
     * The status of the timestateget operation
     */
    public enum StatusEnum {
      /**
       * A separate type from the StatusEnum of each other response class, although the constants
       * match, so values pass between them only by name. A null status is a fourth case callers
       * can see.
       */
      Pending, Completed, TimeOut
    };

    

    private StatusEnum status = null;

    private String statusUrl = null;

    /**
     * Starts empty, so a response with no entries still gives a list; setState(null) replaces it
     * with null.
     */
    private List<TimeState> state = new ArrayList<TimeState>();


    /**
     * Time state returned
     *
     * @return the state
     */
    public List<TimeState> getState() {
        // Returns the live list, not a copy, so changes made through it show in this response.
        return state;
    }

    /**
     * The status of the timestateget operation
     *
     * @return the status
     */
    public StatusEnum getStatus() {
        return status;
    }

    /**
     * URL to get the status of the timestateget operation
     *
     * @return the statusUrl
     */
    public String getStatusUrl() {
        return statusUrl;
    }

    /**
     * Time state returned
     *
     * @param state the state to set 
     */
    public void setState(List<TimeState> state) {
        this.state = state;
    }

    /**
     * The status of the timestateget operation
     *
     * @param status the status to set 
     */
    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    /**
     * URL to get the status of the timestateget operation
     *
     * @param statusUrl the statusUrl to set 
     */
    public void setStatusUrl(String statusUrl) {
        this.statusUrl = statusUrl;
    }
    

    @Override
    public String  toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class TimeStateResponse {\n");
        
        sb.append("  status: ").append(status).append("\n");
        sb.append("  status_url: ").append(statusUrl).append("\n");
        // Each TimeState prints as its own class TimeState { ... } block inside the list's
        // brackets.
        sb.append("  state: ").append(state).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
