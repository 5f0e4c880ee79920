/*
 * Receives the outcome of a KeyExchange REST request: the parsed response (null on failure), 0 or the
 * HTTP status, the request id and the parsed error body if one was sent.
 */
package com.calterex.internal.mesh.client.api.model;

public interface KeyExchangeResponseCallback {
    void onAckReceived(KeyExchangeResponse response, int status, int requestID, ErrorResponse error);
}
