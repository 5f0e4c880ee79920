/*
 * Holds a single auth seed string returned as a response. Unlike the message classes, it does not
 * extend CSRModelMessage, and toString prints the seed in full.
 */
package com.calterex.internal.mesh.client.api.model;

public class AuthSeedResponse {
  
  private String authSeed = null;

  /**
   * auth seed mask
   */
    public String getAuthSeed() {
    return authSeed;
  }

  public void setAuthSeed(String authSeed) {
    this.authSeed = authSeed;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class AuthSeedResponse {\n");
    
    sb.append("  auth_seed: ").append(authSeed).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
