/*
 * Collects the eight string values of a key exchange request: device UUID, mesh id, two auth
 * seeds, a hash, an initial vector, a diversifier and a signature. All are opaque Strings stored
 * and returned unchanged, with no encoding, length or format checks. It does not extend
 * CSRModelMessage. KeyExchangeResponse carries three of the same names (diversifier, initial
 * vector, signature) as separate fields of its own.
 */
package com.calterex.internal.mesh.client.api.model;

/**
  * This represents a key exchange request.
  */


public class KeyExchangeRequest {
  
  private String deviceUuid = null;
  private String meshId = null;
  private String authSeed = null;
  /**
   * A separate field from authSeed. Setting one never changes the other, and either may be null on
   * its own.
   */
  private String authSeed2 = null;
  private String ceidHash = null;
  private String initialVector = null;
  private String diversifier = null;
  /**
   * Null until setSignature runs. Nothing here computes or checks it against the other fields.
   */
  private String signature = null;

  
  /**
   * Gets authSeed
   * @return authSeed
   **/
  public String getAuthSeed() {
    return authSeed;
  }

  
  /**
   * Gets authSeed2
   * @return authSeed2
   **/
  public String getAuthSeed2() {
    return authSeed2;
  }

  
  /**
   * Gets ceidHash
   * @return ceidHash
   **/
  public String getCeidHash() {
    return ceidHash;
  }

  
  /**
   * Gets deviceUuid
   * @return deviceUuid
   **/
  public String getDeviceUuid() {
    return deviceUuid;
  }

  
  /**
   * Gets diversifier
   * @return diversifier
   **/
  public String getDiversifier() {
    return diversifier;
  }

  
  /**
   * Gets initialVector
   * @return initialVector
   **/
  public String getInitialVector() {
    return initialVector;
  }

  
  /**
   * Gets meshId
   * @return meshId
   **/
  public String getMeshId() {
    return meshId;
  }

  
  /**
   * Gets signature
   * @return signature
   **/
  public String getSignature() {
    return signature;
  }

  
  /**
   * Sets authSeed
   * @param authSeed The first key exchange seed
   **/
  public void setAuthSeed(String authSeed) {
    this.authSeed = authSeed;
  }

  
  /**
   * Sets authSeed2
   * @param authSeed2 The second key exchange seed
   **/
  public void setAuthSeed2(String authSeed2) {
    // Stores the reference as given, so an empty string and null are kept as different values.
    this.authSeed2 = authSeed2;
  }

  
  /**
   * Sets ceidHash
   * @param ceidHash The device hash
   **/
  public void setCeidHash(String ceidHash) {
    this.ceidHash = ceidHash;
  }

  
  /**
   * Sets deviceUuid
   * @param deviceUuid The device UUID
   **/
  public void setDeviceUuid(String deviceUuid) {
    this.deviceUuid = deviceUuid;
  }

  
  /**
   * Sets diversifier
   * @param diversifier The key exchange diversifier
   **/
  public void setDiversifier(String diversifier) {
    this.diversifier = diversifier;
  }

  
  /**
   * Sets initialVector
   * @param initialVector The key exchange initial vector
   **/
  public void setInitialVector(String initialVector) {
    this.initialVector = initialVector;
  }

  
  /**
   * Sets meshId
   * @param meshId The mesh ID
   **/
  public void setMeshId(String meshId) {
    this.meshId = meshId;
  }

  
  /**
   * Sets signature
   * @param signature The key exchange signature
   **/
  public void setSignature(String signature) {
    this.signature = signature;
  }


  @Override
  public String toString()  {
    
    // Prints every field verbatim under underscore labels, in declaration order starting with
    // device_uuid. An unset field appears as "null", for example "  mesh_id: null".
    String output = "class KeyExchangeRequest {\n" +
                    "  device_uuid: " + deviceUuid + "\n" + 
                    "  mesh_id: " + meshId + "\n" + 
                    "  auth_seed: " + authSeed + "\n" + 
                    "  auth_seed2: " + authSeed2 + "\n" + 
                    "  ceid_hash: " + ceidHash + "\n" + 
                    "  initial_vector: " + initialVector + "\n" + 
                    "  diversifier: " + diversifier + "\n" + 
                    "  signature: " + signature + "\n" + 
                    "}\n";
    return output;
  }
}
