/*
 * Holds the three string values of a key exchange reply: diversifier, initial vector and
 * signature. Like KeyExchangeRequest, it stands alone rather than extending CSRModelMessage. Each
 * value is kept as an opaque String with no processing.
 */
package com.calterex.internal.mesh.client.api.model;

/**
  * This represents a key exchange response.
  */


public class KeyExchangeResponse {
  
  /**
   * Null until set. The getter returns exactly the stored reference.
   */
  private String diversifier = null;
  private String initialVector = null;
  private String signature = null;

  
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
   * Gets signature
   * @return signature
   **/
  public String getSignature() {
    return signature;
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
   * Sets signature
   * @param signature The key exchange signature
   **/
  public void setSignature(String signature) {
    this.signature = signature;
  }


  @Override
  public String toString()  {
    
    // The initial vector prints under the label "initial_vector", which differs from the field
    // name initialVector.
    String output = "class KeyExchangeResponse {\n" +
                    "  diversifier: " + diversifier + "\n" + 
                    "  initial_vector: " + initialVector + "\n" + 
                    "  signature: " + signature + "\n" + 
                    "}\n";
    return output;
  }
}
