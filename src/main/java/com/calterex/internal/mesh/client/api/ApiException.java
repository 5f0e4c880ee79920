/*
 * Checked error of the mesh REST client: an HTTP-like status code with a message, raised by the
 * security API when a handshake step fails or times out.
 */
package com.calterex.internal.mesh.client.api;

public class ApiException extends Exception {

    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
