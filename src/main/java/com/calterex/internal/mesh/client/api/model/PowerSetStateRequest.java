/*
 * Carries a single power state to set, one of Off, On, Standby or OnFromStandby, null until set.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * PowerSetStateRequest
 */
public class PowerSetStateRequest extends CSRModelMessage {

    /**
     * This enum is declared separately from the same-named constants in PowerState and LightState,
     * so a value of one type cannot be assigned to another without conversion.
     */
    public enum StateEnum {
        Off, On, Standby, OnFromStandby
    }
    private StateEnum state = null;

    /**
     * Get state
     *
     * @return state
     */
    public StateEnum getState() {
        return state;
    }

    /**
     * Set state
     *
     * @param state
     */
    public void setState(StateEnum state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "class PowerSetStateRequest {\n"
                + "  State: " + state + "\n"
                + "}\n";
    }
}
