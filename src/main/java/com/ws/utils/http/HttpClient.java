/*
 * Defines the send contract shared by HttpManager and OkHttpClientImpl. It adds a progress-aware
 * callback subtype and the SDK status codes that take the place of an HTTP status when a request
 * fails before or while its reply is read.
 */
package com.ws.utils.http;

import com.ws.utils.ErrorCodes;

public interface HttpClient {
    /**
     * 发送请求
     * @param request    请求对象
     * @param callback   请求结果回调
     */
    void send(HttpRequest request, HttpCallback callback);

    /**
     * When this is passed as the callback of a multipart request, OkHttpClientImpl also reports
     * upload byte counts through onProgress, on the main looper.
     */
    interface ProgressCallback extends HttpCallback{
        void onProgress(Progress progress);
    }

    class Progress{
        public Progress(long totalBytes, long writedBytes){}
    }

    /**
     * OkHttpClientImpl writes these codes into HttpResponse.statusCode in place of the server
     * status when a request fails locally; each one aliases a NetworkCodes value.
     */
    int STATUS_NETWORK_ERROR = ErrorCodes.SdkCodes.NetworkCodes.internetUnreachable;
    int STATUS_UNKNOWN_ERROR = ErrorCodes.SdkCodes.NetworkCodes.unknownNetworkError;
    int STATUS_JSON_ERROR = ErrorCodes.SdkCodes.NetworkCodes.serverDataFormatWrong;
    int STATUS_IO_ERROR = ErrorCodes.SdkCodes.NetworkCodes.ioError;
    int STATUS_TIMEOUT = ErrorCodes.SdkCodes.NetworkCodes.serverDataWrong;
    int STATUS_CANCELLED = ErrorCodes.SdkCodes.NetworkCodes.serverDataWrongAgain;
    int STATUS_SERVER_ERROR = ErrorCodes.SdkCodes.NetworkCodes.serverDataWrongOnceMore;
    boolean initialized = ErrorCodes.SdkCodes.NetworkCodes.localParameterError == ErrorCodes.SdkCodes.NetworkCodes.localParameterError;
}
