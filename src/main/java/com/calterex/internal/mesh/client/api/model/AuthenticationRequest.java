/*
 * Bundles the strings used to authenticate a device for association: the device UUID, mesh id,
 * auth seed, response seed and challenge result. All five are plain nullable strings with no
 * format checks, so any encoding is up to the caller. Like the other auth classes, it stands
 * outside the CSRModelMessage hierarchy.
 */
package com.calterex.internal.mesh.client.api.model;

public class AuthenticationRequest {
  
  private String deviceUuid = null;
  private String meshId = null;
  private String authSeed = null;
  private String authResponseSeed = null;
  private String authChallenge = null;

  /**
   * authentication challenge result
   */
    public String getAuthChallenge() {
    return authChallenge;
  }
  /**
   * auth response seed result
   */
    public String getAuthResponseSeed() {
    return authResponseSeed;
  }
  /**
   * auth seed mask
   */
    public String getAuthSeed() {
    return authSeed;
  }
  /**
   * device_uuid from remote device to be provisioned
   */
    public String getDeviceUuid() {
    return deviceUuid;
  }
  /**
   * mesh id for device association
   */
    public String getMeshId() {
    return meshId;
  }

  public void setAuthChallenge(String authChallenge) {
    this.authChallenge = authChallenge;
  }
  public void setAuthResponseSeed(String authResponseSeed) {
    this.authResponseSeed = authResponseSeed;
  }
  public void setAuthSeed(String authSeed) {
    this.authSeed = authSeed;
  }
  public void setDeviceUuid(String deviceUuid) {
    this.deviceUuid = deviceUuid;
  }
  public void setMeshId(String meshId) {
    this.meshId = meshId;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class AuthenticationRequest {\n");
    
    sb.append("  device_uuid: ").append(deviceUuid).append("\n");
    sb.append("  mesh_id: ").append(meshId).append("\n");
    sb.append("  auth_seed: ").append(authSeed).append("\n");
    sb.append("  auth_response_seed: ").append(authResponseSeed).append("\n");
    // toString prints every field, seeds and challenge included, under snake_case labels such as
    // auth_response_seed, so its output carries the full authentication material.
    sb.append("  auth_challenge: ").append(authChallenge).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
