/*
 * A field-less request whose toString always yields the same two lines.
 */
package com.calterex.internal.mesh.client.api.model;

/**
  * This represents a general light get state request
  */


public class LightGetStateRequest extends CSRModelMessage {

  @Override
  public String toString()  {
    
    String output = "class LightGetStateRequest {\n" +
                    "}\n";
    return output;
  }
}
