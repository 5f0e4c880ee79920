/*
 * Collects OpcodeMessage entries with a Long time stamp. Unlike most fields in this package,
 * timeStamp starts at 0L rather than null, so an unset value reads as 0.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class OpcodeMessageResponse extends CSRModelMessage {

    private Long timeStamp = 0L;
    /**
     * Shared with callers by reference through the getter and setter; the list starts empty.
     */
    private List<OpcodeMessage> message = new ArrayList<OpcodeMessage>();

    /**
     * Get message
     *
     * @return message
     */
    public List<OpcodeMessage> getMessage() {
        return message;
    }

    /**
     * Get time_stamp
     *
     * @return time_stamp
     */
    public Long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Set message
     *
     * @param message
     */
    public void setMessage(List<OpcodeMessage> message) {
        this.message = message;
    }

    /**
     * Set time_stamp
     *
     * @param timeStamp
     */
    public void setTimeStamp(Long timeStamp) {
        // A null argument is still accepted, after which getTimeStamp returns null.
        this.timeStamp = timeStamp;
    }

    @Override
    public String toString() {
        return "class OpcodeMessageResponse {\n"
                + "  time_stamp: " + timeStamp + "\n"
                + "  message: " + message + "\n"
                + "}\n";
    }
}
