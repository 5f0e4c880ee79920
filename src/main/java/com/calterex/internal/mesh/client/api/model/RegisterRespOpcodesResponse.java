/*
 * Holds only the status of an opcode registration, null until set, and prints it under the label
 * status.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Response object when registering response opcodes
 */
public class RegisterRespOpcodesResponse extends CSRModelMessage {

    /**
     * Adds Failure to the Pending, Completed and TimeOut set used by the other response types in
     * this package.
     */
    public enum StatusEnum {
        Pending, Completed, TimeOut, Failure
    }

    private StatusEnum status = null;

    /**
     * The status of the registration attempt
     *
     * @return status
     */
    public StatusEnum getStatus() {
        return status;
    }

    /**
     * The status of the registration attempt
     *
     * @param status
     */
    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "class RegisterRespOpcodesResponse {\n"
                + "  status: " + status + "\n"
                + "}\n";
    }
}
