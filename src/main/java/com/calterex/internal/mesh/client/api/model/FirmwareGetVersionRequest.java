/*
 * A field-less request whose only behaviour is a fixed two-line toString.
 */
package com.calterex.internal.mesh.client.api.model;

/**
  * This represents a Firmware get version request
  */


public class FirmwareGetVersionRequest extends CSRModelMessage {

  @Override
  public String toString()  {
    
    String output = "class FirmwareGetVersionRequest {\n" +
                    "}\n";
    return output;
  }
}
