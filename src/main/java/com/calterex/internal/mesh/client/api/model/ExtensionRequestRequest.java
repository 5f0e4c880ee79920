/*
 * Carries an extension request: a hash list, a proposed opcode and an opcode range. It has only
 * accessors and a printable form, with no validation or defaults beyond an empty hash list and
 * null numbers.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
  * This represents a ExtensionRequest message
  */


public class ExtensionRequestRequest extends CSRModelMessage {
  
  /**
   * This represents the extension hash sent in the message
   */
   
  private List<Integer> extensionHash = new ArrayList<Integer>();
  
  /**
   * This represents the proposed opcode sent in the message
   */
   
  private Integer proposedOpCode = null;
  
  /**
   * This represents the opcode range sent in the message
   */
   
  private Integer range = null;

  
  /**
   * Gets extensionHash
   * @return extensionHash
   **/
  public List<Integer> getExtensionHash() {
    // Returns the stored list itself, not a copy. Adding to it changes what toString and later
    // getters see.
    return extensionHash;
  }

  
  /**
   * Gets proposedOpCode
   * @return proposedOpCode
   **/
  public Integer getProposedOpCode() {
    return proposedOpCode;
  }

  
  /**
   * Gets range
   * @return range
   **/
  public Integer getRange() {
    return range;
  }

  
  /**
   * Sets extensionHash
   * @param extensionHash The ExtensionHash
   **/
  public void setExtensionHash(List<Integer> extensionHash) {
    // Keeps the caller's reference. Passing null makes the getter return null and toString print
    // "null".
    this.extensionHash = extensionHash;
  }

  
  /**
   * Sets proposedOpCode
   * @param proposedOpCode The ProposedOpCode
   **/
  public void setProposedOpCode(Integer proposedOpCode) {
    this.proposedOpCode = proposedOpCode;
  }

  
  /**
   * Sets range
   * @param range The Range
   **/
  public void setRange(Integer range) {
    this.range = range;
  }


  @Override
  public String toString()  {
    
    // With proposedOpCode 5 and range unset, this prints "  ProposedOpCode: 5" and "  Range:
    // null".
    String output = "class ExtensionRequestRequest {\n" +
                    "  ExtensionHash: " + extensionHash + "\n" + 
                    "  ProposedOpCode: " + proposedOpCode + "\n" + 
                    "  Range: " + range + "\n" + 
                    "}\n";
    return output;
  }
}
