/*
 * Carries a list of Integer values named arbitraryData and an Integer rspTTl for a ping request.
 * The list starts empty and rspTTl starts null; toString labels them ArbitraryData and RspTTL.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class PingRequestRequest  extends CSRModelMessage {

    /**
     * The list is returned and replaced by reference, so values added through getArbitraryData
     * appear in this request; the Integers are not range-checked.
     */
    private List<Integer> arbitraryData = new ArrayList<Integer>();
    private Integer rspTTl = null;

    /**
     * Get ArbitraryData
     *
     * @return ArbitraryData
     */
    public List<Integer> getArbitraryData() {
        return arbitraryData;
    }

    /**
     * Get RspTTL
     *
     * @return RspTTL
     */
    public Integer getRspTTl() {
        return rspTTl;
    }

    /**
     * Set ArbitraryData
     *
     * @param arbitraryData
     */
    public void setArbitraryData(List<Integer> arbitraryData) {
        this.arbitraryData = arbitraryData;
    }

    /**
     * Set RspTTL
     *
     * @param rspTTl
     */
    public void setRspTTl(Integer rspTTl) {
        this.rspTTl = rspTTl;
    }

    @Override
    public String toString() {
        return "class PingRequestRequest {\n" +
                "  ArbitraryData: " + arbitraryData + "\n" +
                "  RspTTL: " + rspTTl + "\n" +
                "}\n";
    }
}
