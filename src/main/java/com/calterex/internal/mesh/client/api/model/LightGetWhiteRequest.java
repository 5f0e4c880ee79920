/*
 * A field-less request whose toString always returns the same two lines.
 */
package com.calterex.internal.mesh.client.api.model;

/**
  * This represents a LightGetWhiteRequest message
  */


public class LightGetWhiteRequest extends CSRModelMessage {

  @Override
  public String toString()  {
    
    String output = "class LightGetWhiteRequest {\n" +
                    "}\n";
    return output;
  }
}
