/*
 * Result object handed to HttpCallback. statusCode holds either the server status or one of
 * HttpClient's STATUS_ codes, and the parsed JSON body, the raw bytes or the exception is filled
 * in depending on how the request ended.
 */
package com.ws.utils.http;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {
    public int statusCode;
    public JSONObject body;
    public byte[] rawBody;
    public Throwable exception;

    /**
     * All fields start empty, with statusCode 0, which isSuccess treats as failure.
     */
    public HttpResponse(){

    }

    /**
     * Sets only status, body and exception; rawBody stays null.
     */
    public HttpResponse(HttpRequest req, int code, Map<String, List<String>> header, JSONObject body, Throwable exception){
        this.statusCode = code;
        this.body = body;
        this.exception = exception;
    }

    /**
     * 请求是否成功
     * @return true：请求成功
     */
    public boolean isSuccess(){
        // The range is 200 through 299, so 200 and 299 count as success while 199 and 300 do not.
        return this.statusCode>=200 && this.statusCode<300;
    }

    @Override
    public String toString() {
        try{
            JSONObject out = new JSONObject();
            out.put("status", statusCode);
            if(body!=null){
                out.put("body", body);
            }
            // Bytes print as a decimal list such as "[72, 105]", not as text.
            if(rawBody != null){
                out.put("rawBody", Arrays.toString(rawBody));
            }
            if(exception!=null){
                out.put("exception", exception.getLocalizedMessage());
            }
            return out.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when a JSONException is thrown while building the JSON form.
        return "{}";
    }
}
