/*
 * Pairs an opcode number with a payload kept as an unparsed String; neither is checked or
 * converted here.
 */
package com.calterex.internal.mesh.client.api.model;

/**
  * This represents a IssueExtendedOpcodeMessage
  */


public class IssueExtendedOpcodeMessageRequest extends CSRModelMessage {
  
  private String payload = null;
  private Integer opcode = null;

  
  /**
   * Gets opcode
   * @return opcode
   **/
  public Integer getOpcode() {
    return opcode;
  }

  
  /**
   * Gets payload
   * @return payload
   **/
  public String getPayload() {
    // Returns the string exactly as stored, with no decoding.
    return payload;
  }

  
  /**
   * Sets opcode
   * @param opcode The OpCode
   **/
  public void setOpcode(Integer opcode) {
    this.opcode = opcode;
  }

  
  /**
   * Sets payload
   * @param payload The Payload
   **/
  public void setPayload(String payload) {
    this.payload = payload;
  }


  @Override
  public String toString()  {
    
    // The payload prints before the opcode, under lower-case labels.
    String output = "class IssueExtendedOpcodeMessageRequest {\n" +
                    "  payload: " + payload + "\n" + 
                    "  opcode: " + opcode + "\n" + 
                    "}\n";
    return output;
  }
}
