/*
 * Has no fields, so toString always produces only the class header and the closing brace.
 */
package com.calterex.internal.mesh.client.api.model;

public class BeaconProxyGetDevicesRequest extends CSRModelMessage  {


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class BeaconProxyGetDevicesRequest {\n");
    
    sb.append("}\n");
    return sb.toString();
  }
}
