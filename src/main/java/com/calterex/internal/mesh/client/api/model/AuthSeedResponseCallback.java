/*
 * Receives the outcome of a AuthSeed REST request: the parsed response (null on failure), 0 or the
 * HTTP status, the request id and the parsed error body if one was sent.
 */
package com.calterex.internal.mesh.client.api.model;

public interface AuthSeedResponseCallback {
    void onAckReceived(AuthSeedResponse response, int status, int requestID, ErrorResponse error);
}
