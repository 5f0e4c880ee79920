/*
 * Declares no fields, so toString always returns only the class header and the closing brace.
 */
package com.calterex.internal.mesh.client.api.model;

public class BearerGetStateRequest extends CSRModelMessage  {


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class BearerGetStateRequest {\n");
    
    sb.append("}\n");
    return sb.toString();
  }
}
