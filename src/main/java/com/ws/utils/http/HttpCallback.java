/*
 * Single-method listener through which each send in this package hands back its HttpResponse,
 * whether the request succeeded or failed.
 */
package com.ws.utils.http;

public interface HttpCallback {
    void onResponse(HttpResponse response);
}
