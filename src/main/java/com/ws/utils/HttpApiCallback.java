/*
 * Adapts an HttpManager result to an HttpApiPool.ResponseCallback. A successful response with a
 * JSON body becomes an ApiResponse parsed from that body's text, with code 0; anything else yields
 * a null response with code 1000. A null callback makes it do nothing.
 */
package com.ws.utils;

import com.ws.utils.http.HttpCallback;
import com.ws.utils.http.HttpResponse;

import org.json.JSONObject;

class HttpApiCallback implements HttpCallback {
    final HttpApiPool.ResponseCallback callback;
    final HttpApiPool.ApiRequest request;

    HttpApiCallback(HttpApiPool pool, HttpApiPool.ResponseCallback callback, HttpApiPool.ApiRequest request) {
        this.callback = callback;
        this.request = request;
    }

    @Override
    public void onResponse(HttpResponse response) {
        JSONObject jo = response.body;
        if(response.isSuccess() && jo != null) {
            if(this.callback != null) {
                this.callback.onResponse(this.request, new HttpApiPool.ApiResponse(response.body.toString()), 0);
            }
        } else if(this.callback != null) {
            this.callback.onResponse(this.request, null, 1000);
        }

    }
}
