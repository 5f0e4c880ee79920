/*
 * Runs the mesh REST client's HTTP calls. invokeAPIauth sends one request on a background thread
 * with the JSON form of the body (snake_case field names, as the model classes print them) and
 * reports the status, the body and, on a non-2xx status, the error body to the callback under the
 * request id it returned. deserialize turns a JSON body back into a model object.
 */
package com.calterex.internal.mesh.client.impl;

import com.calterex.internal.mesh.client.api.ApiException;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ApiInvoker {

    /** Status reported when no HTTP answer arrived at all. */
    private static final int NO_RESPONSE = 503;

    private static final ApiInvoker instance = new ApiInvoker();
    private static final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private final AtomicInteger nextRequestId = new AtomicInteger(1);

    public static class ApiResponse {
        public int status;
        public String response = "";
        public String errResponse;
        public int requestID;
    }

    public interface ApiResponseCallback {
        void onResponse(ApiResponse response);
    }

    public static ApiInvoker getInstance() {
        return instance;
    }

    public String escapeString(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    public static Object deserialize(String json, String containerType, Class<?> cls) throws ApiException {
        try {
            return gson.fromJson(json, cls);
        } catch (RuntimeException e) {
            throw new ApiException(500, e.getMessage());
        }
    }

    /**
     * Starts the request and returns its id at once; the callback runs on the request's thread.
     * Example: host "https://gw:443/auth", path "/authenticate", method "POST" posts the body's
     * JSON to https://gw:443/auth/authenticate with the given headers and query parameters.
     */
    public int invokeAPIauth(String host, String path, String method, Map<String, String> queryParams, Object body,
                             Map<String, String> headerParams, String contentType, ApiResponseCallback callback) {
        final int requestId = nextRequestId.getAndIncrement();
        StringBuilder url = new StringBuilder(host).append(path);
        char sep = '?';
        for (Map.Entry<String, String> q : queryParams.entrySet()) {
            url.append(sep).append(escapeString(q.getKey())).append('=').append(escapeString(q.getValue()));
            sep = '&';
        }
        new Thread(() -> {
            ApiResponse response = new ApiResponse();
            response.requestID = requestId;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                for (Map.Entry<String, String> h : headerParams.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
                conn.setRequestProperty("Content-Type", contentType);
                if (body != null) {
                    conn.setDoOutput(true);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
                    }
                }
                response.status = conn.getResponseCode();
                if (response.status >= 200 && response.status < 300) {
                    response.response = read(conn.getInputStream());
                } else {
                    response.errResponse = read(conn.getErrorStream());
                }
                conn.disconnect();
            } catch (IOException e) {
                response.status = NO_RESPONSE;
            }
            if (callback != null) {
                callback.onResponse(response);
            }
        }, "ApiInvoker-" + requestId).start();
        return requestId;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream s = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = s.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            return buf.toString("UTF-8");
        }
    }
}
