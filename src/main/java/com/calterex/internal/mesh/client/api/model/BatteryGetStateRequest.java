/*
 * Battery state query with no parameters; toString always yields only the class header line and a
 * closing brace.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * no parameters
 */
public class BatteryGetStateRequest extends CSRModelMessage {
  
  

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class BatteryGetStateRequest {\n");
    
    sb.append("}\n");
    return sb.toString();
  }
}
