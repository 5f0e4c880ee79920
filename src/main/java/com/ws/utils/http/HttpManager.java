/*
 * Process-wide entry point that forwards every send to a lazily created OkHttpClientImpl and
 * builds query strings from JSON objects for GET requests.
 */
package com.ws.utils.http;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

public class HttpManager implements HttpClient {
    private HttpClient delegate;
    private static HttpManager instance;

    private HttpManager(HttpClient delegate) {
        this.delegate = delegate;
    }

    /**
     * The second null check inside the lock stops a thread that waited on the lock from replacing
     * an instance another thread has just created.
     */
    public static HttpManager getInstance() {
        if(instance == null){
            synchronized (HttpManager.class){
                if(instance == null){
                    instance = new HttpManager(new OkHttpClientImpl());
                }
            }
        }
        return instance;
    }

    public static HttpManager getClient() {
        return getInstance();
    }

    /**
     * Uses the default-charset overload, so spaces become '+' rather than %20.
     */
    public static String urlEncode(String url) {
        return URLEncoder.encode(url);
    }

    public static String buildUrl(String url, JSONObject data){
        if(data==null) return url;
        StringBuilder sb = new StringBuilder(url);
        Iterator<String> iterator = data.keys();
        boolean firstKey = true;
        while(iterator.hasNext()){
            sb.append(firstKey?"?":"&");
            firstKey = false;
            String k = iterator.next();
            String v = data.optString(k, null);
            sb.append(urlEncode(k));
            // When optString yields null for a key, only the encoded key is appended, without '='.
            if (v != null) {
                sb.append("=");
                sb.append(urlEncode(v));
            }
        }
        return sb.toString();
    }

    @Override
    public void send(HttpRequest request, HttpCallback callback) {
        this.delegate.send(request, callback);
    }
}
