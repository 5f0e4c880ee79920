/*
 * Sends API requests asynchronously. send posts a task to TaskPool's serial pool; the task builds
 * the URL from the configured server plus the request's path, maps the target's method code to an
 * HttpRequest, and hands it to HttpManager with an HttpApiCallback. Every failure before the
 * network call, and every network failure, reaches the ResponseCallback as a null response with
 * code 1000. ApiRequest and ApiResponse share ApiMessage's body string and method-name table, and
 * ApiTarget identifies an endpoint by version, uri and method code.
 */
package com.ws.utils;

import com.ws.utils.http.HttpManager;
import com.ws.utils.http.HttpMethod;
import com.ws.utils.http.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpApiPool {
    private String[] servers = null;
    /**
     * serverIndex is only ever set to 0, so every request goes to servers[0].
     */
    private int serverIndex = 0;

    public HttpApiPool(String[] servers) {
        if(servers == null) {
            throw new IllegalArgumentException("HttpApiPool must init with valid server uris: " + servers);
        } else {
            // Cloned so that later changes to the caller's array do not redirect requests.
            this.servers = (String[])servers.clone();
            this.serverIndex = 0;
        }
    }

    public boolean send(final ApiRequest request, final ResponseCallback callback) {
        // Returns whether the task was queued; the request itself runs later on the serial pool,
        // so its outcome arrives only through callback.
        return TaskPool.getSerialPool().post(() -> {
            String path;
            try {
                path = request.buildUrl();
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                if(callback != null) {
                    callback.onResponse(request, null, 1000);
                }

                return;
            }

            String url = HttpApiPool.this.servers[HttpApiPool.this.serverIndex] + "/" + path;
            HttpRequest req = null;
            JSONObject params = null;

            // If the body is not valid JSON, params stays null and is passed as-is to PUT and POST
            // requests.
            try {
                params = new JSONObject(request.getParams());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            // Codes follow ApiMessage.METHOD_NAMES. 0 GET and 3 DELETE send an empty JSON body
            // because buildUrl already put the parameters in the query string. 2 PUT and 4 POST
            // send params as the body. 1 HEAD, 5 OPTIONS and any other code are reported with code
            // 1000 and no request is sent.
            switch(request.target.method) {
                case 0:
                    req = new HttpRequest(HttpMethod.GET, url, HttpRequest.defaultHeaders(), new JSONObject());
                    break;
                case 1:
                case 5:
                default:
                    if(callback != null) {
                        callback.onResponse(request, null, 1000);
                    }

                    return;
                case 2:
                    req = new HttpRequest(HttpMethod.PUT, url, HttpRequest.defaultHeaders(), params);
                    break;
                case 3:
                    req = new HttpRequest(HttpMethod.DELETE, url, HttpRequest.defaultHeaders(), new JSONObject());
                    break;
                case 4:
                    req = new HttpRequest(HttpMethod.POST, url, HttpRequest.defaultHeaders(), params);
            }

            HttpManager.getInstance().send(req, new HttpApiCallback(HttpApiPool.this, callback, request));
        });
    }

    public static class ApiResponse extends ApiMessage {
        public int code = -1;
        public String reason = "Not initialized Object";
        public String errorDispMsg = "Not initialized Object";

        public ApiResponse(String body) {
            this(body, true);
        }

        /**
         * With needParse false, code, reason and errorDispMsg keep their "Not initialized Object"
         * defaults, and only body is stored.
         */
        public ApiResponse(String body, boolean needParse) {
            new HashMap<>();
            this.body = body;
            if(needParse) {
                this.parse(body);
            }

        }

        public boolean parse(String body) {
            try {
                Map map = Util.parseMap(body, "UTF-8");
                // The status comes from rspCode, or from recode when rspCode is absent. If neither
                // holds an Integer, the cast or unboxing throws, parse returns false, and code
                // stays -1.
                this.code = (Integer) (map.containsKey("rspCode")?map.get("rspCode"):map.get("recode"));
                map.remove("rspCode");
                // For a non-zero code, reason and errorDispMsg are copied from the map and become
                // null when absent; code 0 gets fixed success texts instead.
                if(this.code != 0) {
                    this.reason = map.get("reason") != null?map.get("reason").toString():null;
                    this.errorDispMsg = map.get("errorDispMsg") != null?map.get("errorDispMsg").toString():null;
                    map.remove("rspCode");
                    map.remove("reason");
                } else {
                    this.reason = "success";
                    this.errorDispMsg = "no error";
                }

                // Subclasses receive the remaining entries through onParsed to read their own
                // fields, and its result becomes parse's result.
                return this.onParsed(map);
            } catch (Throwable ex) {
                return false;
            }
        }

        protected boolean onParsed(Map<String, Object> paramMap) {
            return true;
        }

        public String toDebugString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("rspCode:");
            sb.append(this.code);
            sb.append(", ");
            sb.append("reason:");
            sb.append(this.reason);
            sb.append(", ");
            sb.append("errorDispMsg:");
            sb.append(this.errorDispMsg);
            sb.append(", ");
            sb.append("body:");
            sb.append(this.getBody());
            sb.append("}");
            return sb.toString();
        }

        public String getBody() {
            return this.body;
        }

        /** The body as a JSON object; a body that is not one throws JSONException. */
        public JSONObject getJson() throws JSONException {
            return new JSONObject(this.body);
        }

        public JSONObject getJsonBody() throws JSONException {
            return getJson();
        }

        public String toString() {
            return this.toDebugString();
        }
    }

    public static class ApiRequest extends ApiMessage {
        /**
         * The counter is shared by all requests in the process, so ids start at 0 and increase by
         * one per construction, even across threads.
         */
        private static AtomicLong ID_COUNTER = new AtomicLong(0L);
        public ApiTarget target;
        public long timeout = 20000L;
        public final long id;

        /**
         * params becomes the message body, which getParams returns and buildUrl encodes for GET
         * and DELETE.
         */
        public ApiRequest(ApiTarget target, String params) {
            this.id = ID_COUNTER.getAndIncrement();
            this.target = target;
            this.body = params;
        }

        public static String encodeParam(String value) {
            try {
                // URLEncoder produces form encoding, so the replacements turn "+" into %20 and
                // restore ! ' ( ) ~. For example, "a b(c)" becomes "a+b%28c%29" and then
                // "a%20b(c)". On an encoding error the input is returned unchanged.
                value = URLEncoder.encode(value, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "\'").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
            } catch (UnsupportedEncodingException ex) {
                ;
            }

            return value;
        }

        public String describe() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("version:");
            sb.append(this.target.version);
            sb.append(",");
            sb.append("uri:");
            sb.append(this.target.uri);
            sb.append(",");
            sb.append("method:");
            sb.append(this.getMethodName());
            sb.append(", ");
            sb.append("params:");
            sb.append(this.getParams());
            sb.append("}");
            return sb.toString();
        }

        public String getParams() {
            return this.body;
        }

        public String getMethodName() {
            return ApiMessage.methodName(this.target.method);
        }

        /**
         * Only GET (0) and DELETE (3) get a query string: uri "dev/list" with params "{}" yields
         * "dev/list?body=%7B%7D", which BodyParamParser.extractBody turns back into "{}". An empty
         * params string adds nothing, and other methods return the bare uri.
         */
        public String buildUrl() throws UnsupportedEncodingException {
            ApiTarget target = this.target;
            String token = "";
            // GET and DELETE carry their parameters in the query string.
            if(target.method == 0 || target.method == 3) {
                String enStr = encodeParam(this.getParams());
                if(enStr != null && enStr.length() > 0) {
                    token = "?body=" + enStr;
                }

                token = this.target.uri + token;
            } else {
                token = this.target.uri;
            }

            return token;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("id:");
            sb.append(this.id);
            sb.append(", ");
            sb.append("timeout:");
            sb.append(this.timeout);
            sb.append(", ");
            sb.append("api:");
            sb.append(this.describe());
            sb.append("}");
            return sb.toString();
        }
    }

    public static interface ResponseCallback {
        void onResponse(ApiRequest request, ApiResponse response, int code);
    }

    public abstract static class ApiMessage {
        public static final String[] METHOD_NAMES = {"GET", "HEAD", "PUT", "DELETE", "POST", "OPTIONS", "INVALID"};
        public String body = "{}";

        /**
         * Clamps the code into the table, so negative codes read as GET and codes above 6 as
         * INVALID; methodName(-3) is GET and methodName(9) is INVALID.
         */
        public static String methodName(int method) {
            if(method < 0) {
                method = 0;
            }
            int index = method > 6 ? 6 : method;
            return METHOD_NAMES[index];
        }

        /**
         * Returns an empty object instead of throwing when body is not valid JSON.
         */
        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object = new JSONObject(body);
            } catch (JSONException ex) {
            }
            return object;
        }

        public static class ApiTarget {
            public int version = 0;
            public String uri = "";
            /**
             * The default 6 names INVALID, which send rejects with code 1000.
             */
            public int method = 6;

            public ApiTarget() {
            }

            public ApiTarget(int version, String uri, int method) {
                this.version = version;
                this.uri = uri;
                this.method = method;
            }

            @Override
            public boolean equals(Object o) {
                boolean same = false;
                if(o != null && o instanceof ApiTarget) {
                    ApiTarget other = (ApiTarget) o;
                    if(other.version == version && other.method == method && uri.equals(other.uri)) {
                        same = true;
                    }
                }
                return same;
            }

            @Override
            public int hashCode() {
                // Sums the same three fields that equals compares, so equal targets hash alike.
                // Different targets can still collide, for example version 1 with method 2 and
                // version 2 with method 1 on the same uri.
                return version + method + uri.hashCode();
            }

            @Override
            public String toString() {
                return "{version:" + version + ",uri:" + uri + ",method:" + ApiMessage.methodName(method) + "}";
            }
        }
    }
}
