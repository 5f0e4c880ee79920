/*
 * Pairs a String body with an Integer sequence number; unlike the other models in this package, it
 * does not extend their common base class.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Models a secured message request with a body and a sequence number
 */
public class SecureMessageRequest {


    private String body;
    /**
     * Starts at 0 rather than null, while body starts null, so a new request prints
     * sequenceNumber: 0 and body: null.
     */
    private Integer sequenceNumber = 0;

    /**
     * Get body
     *
     * @return body
     */
    public String getBody() {
        return body;
    }

    /**
     * Get sequenceNumber
     *
     * @return sequenceNumber
     */
    public Integer getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Set body
     *
     * @param body
     */
    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Set sequence number
     *
     * @param sequenceNumber
     */
    public void setSequenceNumber(Integer sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public String toString() {
        // The sequence number prints before the body.
        return "class SecureMessageRequest {\n"
                + "  sequenceNumber: " + sequenceNumber + "\n"
                + "  body: " + body + "\n"
                + "}\n";
    }
}
