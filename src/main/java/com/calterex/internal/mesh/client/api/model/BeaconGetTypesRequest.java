/*
 * Asks for the supported beacon types and has no fields; toString always prints only the class
 * header and closing brace.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * no request parameters
 */
public class BeaconGetTypesRequest extends CSRModelMessage {
  
  

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class BeaconGetTypesRequest {\n");
    
    sb.append("}\n");
    return sb.toString();
  }
}
