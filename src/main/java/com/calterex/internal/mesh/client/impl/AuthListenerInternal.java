/*
 * The key derivations of the REST authentication handshake, implemented inside
 * MeshSecurityApiImpl.startAuthentication from the keys stored there.
 */
package com.calterex.internal.mesh.client.impl;

import com.calterex.internal.mesh.client.api.ApiException;

interface AuthListenerInternal {
    byte[] getMeshIdChallenge(byte[] authSeed, byte[] ceAuthSeed) throws ApiException;

    Boolean computeChallengeResponse(byte[] gwChallenge, byte[] authSeed, byte[] ceAuthSeed, byte[] authMaskSeed,
                                     String meshId) throws ApiException;

    byte[] getCEIdHash(byte[] authSeed, byte[] authSeed2) throws ApiException;

    byte[] getSessionKey(byte[] diversifier) throws ApiException;
}
