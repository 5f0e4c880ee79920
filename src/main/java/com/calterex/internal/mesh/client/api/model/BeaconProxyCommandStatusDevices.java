/*
 * Declares no fields of its own, so toString always yields just the opening class line and the
 * closing brace.
 */
package com.calterex.internal.mesh.client.api.model;

public class BeaconProxyCommandStatusDevices extends CSRModelMessage  {


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class BeaconProxyCommandStatusDevices {\n");
    
    sb.append("}\n");
    return sb.toString();
  }
}
