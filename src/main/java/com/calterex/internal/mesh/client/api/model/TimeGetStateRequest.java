/*
 * Carries no fields of its own; toString always returns only the header class TimeGetStateRequest
 * { and a closing brace.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Request the time get state operation
 */


public class TimeGetStateRequest extends CSRModelMessage {
    
    

    @Override
    public String  toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class TimeGetStateRequest {\n");
        
        sb.append("}\n");
        return sb.toString();
    }
}
