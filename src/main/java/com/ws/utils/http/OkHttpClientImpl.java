/*
 * Turns an HttpRequest into a call on one shared, lazily built w and reports the outcome to an
 * HttpCallback as an HttpResponse. send validates the request, copies the headers and url into a
 * z.a_2 builder, picks one body (multipart form, single file or JSON text), attaches it according
 * to the method and passes the built z to enqueue. enqueue registers a listener whose two a
 * methods turn either a b0 reply or an IOException into an HttpResponse. Multipart bodies sent
 * with a ProgressCallback are wrapped so that each chunk written posts a byte count to the main
 * looper.
 */
package com.ws.utils.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import d.a0;
import d.b0;
import d.c0;
import d.r;
import d.u;
import d.v;
import d.w;
import d.z;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okio.l;

import org.json.JSONException;
import org.json.JSONObject;

class OkHttpClientImpl implements HttpClient {
    /**
     * Shared by every instance and every request; getClient creates it on first use with two
     * five-second settings.
     */
    private static w client = null;
    public static final u JSON_MEDIA_TYPE = u.a("application/json");

    private static w getClient() {
        if(client == null){
            synchronized (OkHttpClientImpl.class){
                if(client == null){
                    client = new w.b_2()
                            .a(5, TimeUnit.SECONDS)
                            .b(5, TimeUnit.SECONDS)
                            .a();
                }
            }
        }
        return client;
    }

    /**
     * The listener captures request and callback, and each of its two a methods makes one
     * onResponse call when callback is non-null.
     */
    private void enqueue(HttpRequest request, HttpCallback callback, z call){
        OkHttpClientImpl.getClient().a(call).a(new d.f_2() {

            @Override
            public void a(d.e_2 call, b0 response) {
                // With no callback, the reply body is never read.
                if(callback == null) return;
                HttpResponse res = new HttpResponse();

                r handshake = response.n();
                if(handshake!=null)handshake.c();

                // The value of response.c() is kept unless a catch block below replaces it with a
                // STATUS_ code, so a read or parse failure hides the server status.
                res.statusCode = response.c();
                try {
                    c0 body = response.a();
                    if(body!=null){
                        // With parseJson on and o() true, the text must be a JSON object,
                        // otherwise the JSONException branch runs. With o() false, body is an
                        // empty object and the text becomes the exception message, while the
                        // server status is kept. With parseJson off or no request, the bytes go to
                        // rawBody unparsed.
                        if(request!=null && request.parseJson) {
                            String text = body.n();
                            if (response.o()) {
                                res.body = new JSONObject(text);
                            } else {
                                res.body = new JSONObject();
                                res.exception = new Exception(text);
                            }
                        }else{
                            res.rawBody = body.a();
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
            public void a(d.e_2 call, IOException e) {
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
        z.a_2 http = new z.a_2();

        if(headers != null) {
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                // Headers with a null value are dropped rather than sent.
                if(value == null) continue;
                http.b(key, value);
            }
        }

        http.b(url);

        // A null jsonBody still yields a body of "{}" when neither multipart nor a file applies.
        String data = request.jsonBody == null ? "{}" : request.jsonBody.toString();

        File file = request.file;

        /**
         * Okhttp需要知道文件类型，需要我们手动设置
         */
        boolean multipart = request.isMultipart();
        a0 body;
        if(multipart){
            v.a_2 builder = new v.a_2();
            for (String k : request.files.keySet()){
                File f = request.files.get(k);
                if(f==null) continue;
                String type = "*/*";
                try {
                    type = f.toURI().toURL().openConnection().getContentType();
                }catch (Exception e){}
                builder.a(k, f.getName(), a0.a(u.a(type), f));
            }
            builder.a(v.f);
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
                    builder.a(k, v);
                }
            }
            body = builder.a();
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
            body = a0.a(u.a(type), file);
        } else {
            body = a0.a(JSON_MEDIA_TYPE, data);
        }
        switch (request.method) {
            case GET :
                http = http.b(HttpManager.buildUrl(url, request.jsonBody));
                http = http.c();
                break;
            case POST :
                http = http.b(body);
                break;
            case PUT :
                http = http.c(body);
                break;
            case DELETE :
                http = http.a(body);
                break;
        }
        final z httpReq = http.a();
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
    private class ProgressRequestBody extends a0 {
        //实际的待包装请求体
        private a0 delegate;
        //进度回调接口
        private ProgressCallback listener;
        //包装完成的BufferedSink
        private okio.d_2 bufferedSink;
        private ProgressHandler handler;

        /**
         * 构造函数，赋值
         * @param delegate 待包装的请求体
         * @param listener 回调接口
         */
        public ProgressRequestBody(a0 delegate, ProgressCallback listener) {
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
        public u b() {
            return delegate.b();
        }

        /**
         * 重写调用实际的请求体的contentLength
         * @return contentLength
         */
        @Override
        public long a() throws IOException {
            return delegate.a();
        }

        /**
         * 重写进行写入
         * @param sink BufferedSink
         */
        @Override
        public void a(okio.d_2 sink) throws IOException {
            // The counting wrapper is built on the first call and kept in bufferedSink for later
            // calls.
            if (bufferedSink == null) {
                //包装完成的BufferedSink
                bufferedSink = l.a(wrapSink(sink));
            }
            //写入
            delegate.a(bufferedSink);
            //必须调用flush，否则最后一部分数据可能不会被写入
            bufferedSink.flush();
        }

        /**
         * 写入，回调进度接口
         * @param sink BufferedSink
         * @return Sink
         */
        private okio.r wrapSink(okio.d_2 sink) {
            // Each chunk goes to the wrapped sink before it is counted. contentLength is looked up
            // on the first chunk and again whenever it is still 0. For example, a 17384-byte body
            // written as 8192, 8192 and 1000 bytes posts Progress(17384, 8192), then (17384,
            // 16384), then (17384, 17384).
            okio.g sink1 = new okio.g(sink) {
                long bytesWritten = 0;
                long contentLength = 0;

                @Override
                public void a(okio.c_2 source, long byteCount) throws IOException {
                    // 先写入被包装的sink
                    super.a(source, byteCount);
                    // 获得contentLength的值，后续不再调用
                    if (contentLength == 0) {
                        contentLength = ProgressRequestBody.this.a();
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
