/*
 * Carries one conflict record: an extension hash list, a proposed opcode, a reason code and the
 * device it came from. ExtensionConflictResponse gathers these in a list. Every field is a
 * nullable box with no checks, so any value, including null, is kept as given.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
  * This represents an ExtensionConflict
  */


public class ExtensionConflict extends CSRModelMessage {
  
  /**
   * Begins empty rather than null. getExtensionHash returns this very list and setExtensionHash
   * stores the caller's list by reference, so edits on either side are shared.
   */
  private List<Integer> extensionHash = new ArrayList<Integer>();
  private Integer proposedOpCode = null;
  private Integer reason = null;
  /**
   * Stays null until setDeviceId is called. toString then prints the word "null" for it.
   */
  private Integer deviceId = null;

  
  /**
   * Gets deviceId
   * @return deviceId
   **/
  public Integer getDeviceId() {
    return deviceId;
  }

  
  /**
   * Gets extensionHash
   * @return extensionHash
   **/
  public List<Integer> getExtensionHash() {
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
   * Gets reason
   * @return reason
   **/
  public Integer getReason() {
    return reason;
  }

  
  /**
   * Sets deviceId
   * @param deviceId The DeviceID
   **/
  public void setDeviceId(Integer deviceId) {
    this.deviceId = deviceId;
  }

  
  /**
   * Sets extensionHash
   * @param extensionHash The ExtensionHash
   **/
  public void setExtensionHash(List<Integer> extensionHash) {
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
   * Sets reason
   * @param reason The Reason
   **/
  public void setReason(Integer reason) {
    this.reason = reason;
  }


  @Override
  public String toString()  {
    
    // Labels follow field order, not getter order; a hash of [1, 2] prints as "  ExtensionHash:
    // [1, 2]".
    String output = "class ExtensionConflict {\n" +
                    "  ExtensionHash: " + extensionHash + "\n" + 
                    "  ProposedOpCode: " + proposedOpCode + "\n" + 
                    "  Reason: " + reason + "\n" + 
                    "  DeviceID: " + deviceId + "\n" + 
                    "}\n";
    return output;
  }
}
