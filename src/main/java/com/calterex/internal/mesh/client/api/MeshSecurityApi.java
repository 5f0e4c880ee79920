/*
 * Public face of the mesh REST security API: the authentication states and the two calls
 * MeshService makes. getInstance hands out the one MeshSecurityApiImpl that does the work.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.impl.MeshSecurityApiImpl;

public interface MeshSecurityApi {

    enum AuthenticationState {
        NOT_AUTHENTICATED, AUTHENTICATION_INPROGRESS, AUTHENTICATED, AUTHENTICATION_FAILED, AUTHENTICATION_EXPIRED
    }

    static MeshSecurityApi getInstance() {
        return MeshSecurityApiImpl.getInstance();
    }

    int startAuthentication(String appCode, String devID, String groupID, byte[] netKey, byte[] dh, AuthListener listener)
            throws ApiException;

    AuthenticationState getAuthenticationState();
}
