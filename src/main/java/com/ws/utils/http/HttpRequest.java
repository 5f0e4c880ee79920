/*
 * Mutable description of one request that OkHttpClientImpl reads to build the outgoing call.
 * method, url and headers are fixed at construction, while jsonBody, file, files and parseJson can
 * be changed afterwards. jsonBody becomes the query string for GET, JSON text for other methods,
 * or string form fields in a multipart upload; a single file replaces it as the body.
 */
package com.ws.utils.http;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class HttpRequest {

    /**
     * 请求方法
     */
    public final HttpMethod method;
    /**
     * 请求地址
     */
    public final String url;
    /**
     * 请求头
     */
    public final HashMap<String, String> headers;
    /**
     * 请求参数(json格式)
     */
    public JSONObject jsonBody;
    /**
     * 需要上传的文件
     */
    public File file;
    /**
     * 是否将响应体解析为json
     */
    public boolean parseJson;

    /**
     * Every constructor resets the optional fields to the same defaults: no body, no file or
     * files, JSON parsing of the response on, and multipart off.
     */
    public HttpRequest(HttpMethod method, String url, HashMap<String, String> headers){
        this.jsonBody = null;
        this.file = null;
        this.files = null;
        this.parseJson = true;
        this.multipart = false;
        this.method = method;
        this.url = url;
        this.headers = headers;
    }

    /**
     * Applies the same defaults, then sets file as the raw request body for the methods that
     * attach a body.
     */
    public HttpRequest(HttpMethod method, String url, HashMap<String, String> headers, File file){
        this.jsonBody = null;
        this.file = null;
        this.files = null;
        this.parseJson = true;
        this.multipart = false;
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.file = file;
    }

    /**
     * data is kept as jsonBody; for GET it is turned into query parameters rather than sent as a
     * body.
     */
    public HttpRequest(HttpMethod method, String url, HashMap<String, String> headers, JSONObject data){
        this.jsonBody = null;
        this.file = null;
        this.files = null;
        this.parseJson = true;
        this.multipart = false;
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.jsonBody = data;
    }

    /**
     * Returns a fresh map on each call, so callers may add to it; Accept-Language takes the
     * default Locale's toString form, for example en_US.
     */
    public static HashMap<String, String> defaultHeaders(){
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", Locale.getDefault().toString());
        headers.put("content-type", "application/json");
        return headers;
    }

    /**
     * 要上传的文件，multipart方式请求时上传。
     */
    public HashMap<String, File> files;

    /**
     * This is the only value OkHttpClientImpl checks to choose the multipart branch; when it
     * returns true, files must be non-null or send throws NullPointerException.
     */
    public boolean isMultipart() {
        return multipart || files != null;
    }

    private boolean multipart;
}
