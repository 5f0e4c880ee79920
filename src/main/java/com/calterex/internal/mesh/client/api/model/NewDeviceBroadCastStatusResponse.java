/*
 * Reports the state of an association flow together with a list of ErrorInfo entries and an
 * Integer timestamp. The flow state and timestamp start null and the error list starts empty, so a
 * new object prints error_codes: [] rather than null. toString uses underscore labels such as
 * assoc_flow_state for the camel-case fields.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * NewDeviceBroadCastStatusResponse
 */
public class NewDeviceBroadCastStatusResponse extends CSRModelMessage {

    /**
     * The constants are lowercase with underscores, such as in_progress, and name() and toString
     * return them exactly as written.
     */
    public enum AssocFlowStateEnum {
        not_started, initiated, in_progress, complete, failed
    }

    private AssocFlowStateEnum assocFlowState = null;
    private List<ErrorInfo> errorCodes = new ArrayList<>();
    /**
     * As an Integer it holds values only up to 2147483647, and it stays null until set.
     */
    private Integer timestamp = null;

    /**
     * Get assoc_flow_state
     *
     * @return assoc_flow_state
     */
    public AssocFlowStateEnum getAssocFlowState() {
        return assocFlowState;
    }

    /**
     * Get error_codes
     *
     * @return error_codes
     */
    public List<ErrorInfo> getErrorCodes() {
        return errorCodes;
    }

    /**
     * Get timestamp
     *
     * @return timestamp
     */
    public Integer getTimestamp() {
        return timestamp;
    }

    /**
     * Set assoc_flow_state
     *
     * @param assocFlowState
     */
    public void setAssocFlowState(AssocFlowStateEnum assocFlowState) {
        this.assocFlowState = assocFlowState;
    }

    /**
     * Set error_codes
     *
     * @param errorCodes
     */
    public void setErrorCodes(List<ErrorInfo> errorCodes) {
        this.errorCodes = errorCodes;
    }

    /**
     * Set timestamp
     *
     * @param timestamp
     */
    public void setTimestamp(Integer timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "class NewDeviceBroadCastStatusResponse {\n"
                + "  assoc_flow_state: " + assocFlowState + "\n"
                + "  error_codes: " + errorCodes + "\n"
                + "  timestamp: " + timestamp + "\n"
                + "}\n";
    }
}
