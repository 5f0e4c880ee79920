/*
 * Turns an OkHttp response into the JSON body of a successful call, or returns null after
 * reporting the failure. Checks run in order: HTTP status, reading the body, JSON parsing,
 * presence of "rspCode", then rspCode equal to 0. The first check that fails can show a toast and
 * passes a code to the callback.
 */
package com.oe.platform.android.http;

import com.oe.platform.android.callback.ResultCallback;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;

import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");

    private static final String TAG = ResponseParser.class.getSimpleName();

    /**
     * 解析响应内容，失败时通过回调返回错误码并返回null
     */
    public static JSONObject parseResponse(Response response, boolean toastError, ResultCallback callback) {
        if (callback == null) {
            // Replaces a null callback with a no-op so the failure paths below need no null
            // checks.
            callback = (code) -> {
            };
        }
        if (!response.isSuccessful()) {
            if (toastError) {
                UiUtils.showShortToast(String.format(UiUtils.getStringRes(R.string.http_wrong_status), response.code(), response.message()));
            }
            // Local failure codes are 3 for HTTP status, 5 for an unreadable body, 1 for invalid
            // JSON and 2 for a missing rspCode; a nonzero rspCode from the server is passed on
            // unchanged.
            callback.onResult(3);
            return null;
        }
        String bodyStr = null;
        try {
            // A null body makes this throw; the exception is caught, leaving bodyStr null and
            // leading to code 5.
            bodyStr = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bodyStr == null) {
            if (toastError) {
                UiUtils.showShortToast(UiUtils.getStringRes(R.string.response_body_empty));
            }
            callback.onResult(5);
            return null;
        }
        JSONObject body;
        try {
            body = new JSONObject(bodyStr);
        } catch (JSONException e) {
            e.printStackTrace();
            if (toastError) {
                UiUtils.showShortToast(UiUtils.getStringRes(R.string.response_body_format_error));
            }
            callback.onResult(1);
            return null;
        }
        // Integer.MIN_VALUE marks a missing or non-numeric rspCode; optInt also accepts a numeric
        // string such as "0".
        int code = body.optInt("rspCode", Integer.MIN_VALUE);
        if (code == Integer.MIN_VALUE) {
            if (toastError) {
                UiUtils.showShortToast(UiUtils.getStringRes(R.string.no_response_code));
            }
            callback.onResult(2);
            return null;
        }
        if (code != 0) {
            // Shows the server's errDispMsg, or the unknown_error resource when that field is
            // absent.
            String msg = body.optString("errDispMsg", UiUtils.getStringRes(R.string.unknown_error));
            if (toastError) {
                UiUtils.showShortToast(msg);
            }
            callback.onResult(code);
            return null;
        }
        return body;
    }
}
