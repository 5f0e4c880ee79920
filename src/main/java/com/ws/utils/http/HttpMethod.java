/*
 * HTTP verbs a request may carry; OkHttpClientImpl acts only on GET, POST, PUT and DELETE.
 */
package com.ws.utils.http;

public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE,
    OPTIONS,
    HEAD,
    TRACE,
    CONNECT,
    PATCH
}
