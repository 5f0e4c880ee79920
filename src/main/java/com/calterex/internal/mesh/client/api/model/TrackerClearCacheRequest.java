/*
 * Carries no fields of its own; toString always returns only the header class
 * TrackerClearCacheRequest { and a closing brace.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Request the tracker clear cache operation
 */


public class TrackerClearCacheRequest extends CSRModelMessage {
    
    

    @Override
    public String  toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class TrackerClearCacheRequest {\n");
        
        sb.append("}\n");
        return sb.toString();
    }
}
