/*
 * Turns an HttpRequest into a call on one shared, lazily built OkHttpClient and reports the outcome to an
 * HttpCallback as an HttpResponse. send validates the request, copies the headers and url into a
 * Request builder, picks one body (multipart form, single file or JSON text), attaches it according
 * to the method and passes the built Request to enqueue. enqueue registers a Callback whose two
 * methods turn either a Response or an IOException into an HttpResponse. Multipart bodies sent
 * with a ProgressCallback are wrapped so that each chunk written posts a byte count to the main
 * looper.
 */
package com.ws.utils.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Handshake;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import org.json.JSONException;
import org.json.JSONObject;

class OkHttpClientImpl implements HttpClient {
    /**
     * Shared by every instance and every request; getClient creates it on first use with two
     * five-second settings.
     */
    private static OkHttpClient client = null;
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");

    private static OkHttpClient getClient() {
        if(client == null){
            synchronized (OkHttpClientImpl.class){
                if(client == null){
                    client = new OkHttpClient.Builder()
                            .connectTimeout(5, TimeUnit.SECONDS)
                            .readTimeout(5, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return client;
    }

    /**
     * The listener captures request and callback, and each of its two methods makes one
     * onResponse call when callback is non-null.
     */
    private void enqueue(HttpRequest request, HttpCallback callback, Request call){
        OkHttpClientImpl.getClient().newCall(call).enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                // With no callback, the reply body is never read.
                if(callback == null) return;
                HttpResponse res = new HttpResponse();

                Handshake handshake = response.handshake();
                if(handshake!=null)handshake.peerCertificates();

                // The value of response.code() is kept unless a catch block below replaces it with a
                // STATUS_ code, so a read or parse failure hides the server status.
                res.statusCode = response.code();
                try {
                    ResponseBody body = response.body();
                    if(body!=null){
                        // With parseJson on and isSuccessful() true, the text must be a JSON object,
                        // otherwise the JSONException branch runs. With isSuccessful() false, body is an
                        // empty object and the text becomes the exception message, while the
                        // server status is kept. With parseJson off or no request, the bytes go to
                        // rawBody unparsed.
                        if(request!=null && request.parseJson) {
                            String text = body.string();
                            if (response.isSuccessful()) {
                                res.body = new JSONObject(text);
                            } else {
                                res.body = new JSONObject();
                                res.exception = new Exception(text);
                            }
                        }else{
                            res.rawBody = body.bytes();
                        }
                    }
                } catch (IOException e) {
                    res.exception = e;
                    e.printStackTrace();
                    res.statusCode = STATUS_IO_ERROR;
                } catch (JSONException e){
                    e.printStackTrace();
                    res.statusCode = STATUS_JSON_ERROR;
                    res.exception = e;
                } catch (Exception e) {
                    res.exception = e;
                    res.statusCode = STATUS_UNKNOWN_ERROR;
                    e.printStackTrace();
                }
                callback.onResponse(res);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if(callback!=null){
                    HttpResponse err = new HttpResponse(request,
                            STATUS_NETWORK_ERROR,
                            null,
                            null,
                            e);
                    callback.onResponse(err);
                }
                // Printed even when no callback is set.
                e.printStackTrace();
            }
        });
    }

    /**
     * Shared by all instances; getAndIncrement hands out 0, 1, 2 in call order and wraps on int
     * overflow.
     */
    private static AtomicInteger requestCounter = new AtomicInteger(0);

    @Override
    public void send(HttpRequest request, HttpCallback callback) {
        // Both checks throw on the caller's thread before anything is queued, so no callback fires
        // for these errors; TextUtils.isEmpty rejects a null url as well as an empty one.
        if(request == null){
            throw new NullPointerException("Do not pass a null http request!");
        }
        String url = request.url;
        HashMap<String, String> headers = request.headers;
        if(TextUtils.isEmpty(url)){
            throw new NullPointerException("Do not pass a null url!");
        }
        Request.Builder http = new Request.Builder();

        if(headers != null) {
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                // Headers with a null value are dropped rather than sent.
                if(value == null) continue;
                http.addHeader(key, value);
            }
        }

        http.url(url);

        // A null jsonBody still yields a body of "{}" when neither multipart nor a file applies.
        String data = request.jsonBody == null ? "{}" : request.jsonBody.toString();

        File file = request.file;

        /**
         * Okhttp需要知道文件类型，需要我们手动设置
         */
        boolean multipart = request.isMultipart();
        RequestBody body;
        if(multipart){
            MultipartBody.Builder builder = new MultipartBody.Builder();
            for (String k : request.files.keySet()){
                File f = request.files.get(k);
                if(f==null) continue;
                String type = "*/*";
                try {
                    type = f.toURI().toURL().openConnection().getContentType();
                }catch (Exception e){}
                builder.addFormDataPart(k, f.getName(), RequestBody.create(MediaType.parse(type), f));
            }
            builder.setType(MultipartBody.FORM);
            if(request.jsonBody != null) {
                Iterator<String> keys = request.jsonBody.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    // Every jsonBody value must come back from optString as non-null; one that
                    // does not aborts send with IllegalArgumentException before any call is
                    // queued.
                    String v = request.jsonBody.optString(k, null);
                    if (v == null) {
                        throw new IllegalArgumentException("Only string supported");
                    }
                    builder.addFormDataPart(k, v);
                }
            }
            body = builder.build();
            // Only multipart bodies are wrapped, so a single file or JSON body reports no progress
            // even with a ProgressCallback. The lambda passed to enqueue below is not a
            // ProgressCallback, so progress reaches the caller through this wrapper alone.
            if(callback instanceof ProgressCallback){
                body = new ProgressRequestBody(body, (ProgressCallback) callback);
            }
        }else if(file!=null) {
            String type = "*/*";
            try {
                type = file.toURI().toURL().openConnection().getContentType();
            }catch (Exception e){}
            body = RequestBody.create(MediaType.parse(type), file);
        } else {
            body = RequestBody.create(JSON_MEDIA_TYPE, data);
        }
        switch (request.method) {
            case GET :
                http = http.url(HttpManager.buildUrl(url, request.jsonBody));
                http = http.get();
                break;
            case POST :
                http = http.post(body);
                break;
            case PUT :
                http = http.put(body);
                break;
            case DELETE :
                http = http.delete(body);
                break;
        }
        final Request httpReq = http.build();
        int currentId = requestCounter.getAndIncrement();
        // The wrapping lambda lets callback be null, in which case the response is dropped.
        enqueue(request, (HttpResponse response) ->{
            if(callback !=null){
                callback.onResponse(response);
            }
        }, httpReq);
    }

    /**
     * Passes type and length queries straight to delegate and writes delegate's bytes through a
     * counting sink, so the bytes sent are unchanged.
     */
    private class ProgressRequestBody extends RequestBody {
        //实际的待包装请求体
        private RequestBody delegate;
        //进度回调接口
        private ProgressCallback listener;
        private ProgressHandler handler;

        /**
         * 构造函数，赋值
         * @param delegate 待包装的请求体
         * @param listener 回调接口
         */
        public ProgressRequestBody(RequestBody delegate, ProgressCallback listener) {
            this.delegate = delegate;
            this.listener = listener;
            // handler is always null when the constructor runs, so each body gets its own
            // ProgressHandler tied to the main looper.
            if(handler == null) {
                handler = new ProgressHandler();
            }
        }

        /**
         * 重写调用实际的请求体的contentType
         * @return MediaType
         */
        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        /**
         * 重写调用实际的请求体的contentLength
         * @return contentLength
         */
        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        /**
         * 重写进行写入
         * @param sink BufferedSink
         */
        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The counting wrapper is built anew on each call, around that call's sink, so a
            // retried request writes and counts its body again.
            //包装完成的BufferedSink
            BufferedSink bufferedSink = Okio.buffer(wrapSink(sink));
            //写入
            delegate.writeTo(bufferedSink);
            //必须调用flush，否则最后一部分数据可能不会被写入
            bufferedSink.flush();
        }

        /**
         * 写入，回调进度接口
         * @param sink BufferedSink
         * @return Sink
         */
        private Sink wrapSink(BufferedSink sink) {
            // Each chunk goes to the wrapped sink before it is counted. contentLength is looked up
            // on the first chunk and again whenever it is still 0. For example, a 17384-byte body
            // written as 8192, 8192 and 1000 bytes posts Progress(17384, 8192), then (17384,
            // 16384), then (17384, 17384).
            ForwardingSink sink1 = new ForwardingSink(sink) {
                long bytesWritten = 0;
                long contentLength = 0;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    // 先写入被包装的sink
                    super.write(source, byteCount);
                    // 获得contentLength的值，后续不再调用
                    if (contentLength == 0) {
                        contentLength = ProgressRequestBody.this.contentLength();
                    }
                    // 增加当前写入的字节数
                    bytesWritten += byteCount;
                    //回调，进行UI更新，下面会有这个Handler的定义
                    Message msg = Message.obtain();
                    // 0x01 is the only what value ProgressHandler acts on; Message.obtain reuses
                    // pooled messages.
                    msg.what = 0x01;
                    msg.obj = new Progress(contentLength, bytesWritten);
                    handler.sendMessage(msg);
                }
            };
            return sink1;
        }

        /**
         * UI更新Handler
         */
        class ProgressHandler extends Handler {

            public ProgressHandler() {
                // Binding to the main looper moves onProgress from the writing thread to the main
                // thread, in the order the chunks were written.
                super(Looper.getMainLooper());
            }

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0x01) {
                    //这里便是UI更新，这里的数据已经是转换到主线程的msg了
                    Progress progress =
                            (Progress) msg.obj;
                    if (listener != null) {
                        listener.onProgress(progress);
                    }
                }
            }
        }
    }
}
