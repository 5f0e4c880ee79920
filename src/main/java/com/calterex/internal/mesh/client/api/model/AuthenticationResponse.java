/*
 * Holds the answer to an authentication request as two strings, the result and an auth mask seed.
 * Both are null until set and are printed in full by toString, and the class does not extend
 * CSRModelMessage.
 */
package com.calterex.internal.mesh.client.api.model;

public class AuthenticationResponse {
  
  private String response = null;
  private String authMaskSeed = null;

  /**
   * auth mask seed
   */
    public String getAuthMaskSeed() {
    return authMaskSeed;
  }
  /**
   * authentication result
   */
    public String getResponse() {
    return response;
  }

  public void setAuthMaskSeed(String authMaskSeed) {
    this.authMaskSeed = authMaskSeed;
  }
  public void setResponse(String response) {
    this.response = response;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class AuthenticationResponse {\n");
    
    sb.append("  response: ").append(response).append("\n");
    sb.append("  auth_mask_seed: ").append(authMaskSeed).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
