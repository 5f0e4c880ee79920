/*
 * Receives each authentication state change of the mesh REST security API.
 */
package com.calterex.internal.mesh.client.api;

public interface AuthListener {
    void notifyAuthenticationState(MeshSecurityApi.AuthenticationState state);
}
