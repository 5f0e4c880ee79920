/*
 * Holds the single interval for a time set-state request, read and written through a plain getter
 * and setter and printed by toString.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Request the time set state operation
 */


public class TimeSetStateRequest extends CSRModelMessage {
    

    /**
     * Boxed, so an unset interval stays null and prints as null; no range or unit is enforced
     * here.
     */
    private Integer interval = null;


    /**
     * The interval to set
     *
     * @return the interval
     */
    public Integer getInterval() {
        return interval;
    }

    /**
     * The interval to set
     *
     * @param interval the interval to set 
     */
    public void setInterval(Integer interval) {
        this.interval = interval;
    }
    

    @Override
    public String  toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class TimeSetStateRequest {\n");
        
        sb.append("  Interval: ").append(interval).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
