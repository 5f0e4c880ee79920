/*
 * Requests registration of response opcodes by giving a proposed opcode and a range, both boxed
 * Integers that start null.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Request object to register response opcodes
 */
public class RegisterResponseOpcodesRequest extends CSRModelMessage {

    private Integer proposedOpCode = null;
    /**
     * Nothing here checks that range is positive or that proposedOpCode plus range stays within
     * any bound; both are stored as given.
     */
    private Integer range = null;

    /**
     * Get proposedOpCode
     *
     * @return proposedOpCode
     */
    public Integer getProposedOpCode() {
        return proposedOpCode;
    }

    /**
     * Get range
     *
     * @return Range
     */
    public Integer getRange() {
        return range;
    }

    /**
     * Set proposedOpCode
     *
     * @param proposedOpCode
     */
    public void setProposedOpCode(Integer proposedOpCode) {
        this.proposedOpCode = proposedOpCode;
    }

    /**
     * Set range
     *
     * @param range
     */
    public void setRange(Integer range) {
        this.range = range;
    }

    @Override
    public String toString() {
        // The labels ProposedOpCode and Range are capitalised, unlike the field names.
        return "class RegisterResponseOpcodesRequest {\n"
                + "  ProposedOpCode: " + proposedOpCode + "\n"
                + "  Range: " + range + "\n"
                + "}\n";
    }
}
