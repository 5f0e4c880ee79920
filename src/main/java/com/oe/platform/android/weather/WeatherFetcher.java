/*
 * Fetches current weather for the coordinates held in Global.emptyWeather (latitude in high,
 * longitude in low, where the home screen puts them), and separately unwraps
 * the standard JSON envelope of other server responses. fetchWeather sends an asynchronous GET
 * through the shared HttpClient. On success it writes temperature, unit and weather code back into
 * Global.emptyWeather (value, unit, level) and stores a Gson-mapped WeatherInfo in Global.weatherInfo. It then tells
 * the caller's BooleanCallback and every registered WeatherCallback. parseJsonResponse is
 * independent of that flow: it turns an okhttp Response into a JSONObject only for a successful
 * status whose body carries rspCode 0.
 */
package com.oe.platform.android.weather;

import com.google.gson.Gson;
import com.oe.platform.android.w.BooleanCallback;
import com.oe.platform.android.w.IntCallback;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.entity.WeatherInfo;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.ws.utils.ListenerList;
import com.ws.utils.http.HttpClient;
import com.ws.utils.http.HttpManager;
import com.ws.utils.http.HttpMethod;
import com.ws.utils.http.HttpRequest;
import com.ws.utils.logging.Logger;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherFetcher {
    public interface WeatherCallback {
        void onWeatherLoaded(WeatherInfo weatherInfo);
    }

    static {
        MediaType.parse("application/json");
    }

    private static final String logTag = WeatherFetcher.class.getSimpleName();

    private static HttpClient httpClient = HttpManager.getInstance();

    /**
     * Listeners told after a fetch that produced a non-null WeatherInfo; they run after the
     * caller's own callback has received true.
     */
    public static ListenerList<WeatherCallback> weatherCallbacks = new ListenerList<>();

    //解析出固定的返回格式信息
    public static JSONObject parseJsonResponse(Response response, boolean showPrompt, IntCallback callback) {
        // A no-op stands in for a null callback so every failure branch can report without
        // checking.
        if (callback == null) callback = rspCode -> {
        };
        JSONObject responseJson = null;

        if (!response.isSuccessful()) {
            if (showPrompt) {
                UiUtils.showShortToast(String.format(UiUtils.getStringRes(R.string.http_wrong_status), response.code(), response.message()));
            }
            callback.onValue(3);
            Logger.error(logTag, "Http请求错误, 状态码: " + response.code() + ", 信息: " + response.message());
            return null;
        }
        String body = null;
        try {
            ResponseBody responseBody = response.body();
            // Any exception while reading leaves body null, so it ends in the code 5 branch rather
            // than escaping.
            body = responseBody.string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (body == null) {
            if (showPrompt) {
                UiUtils.showShortToast(UiUtils.getStringRes(R.string.response_body_empty));
            }
            callback.onValue(5);
            return null;
        }
        try {
            responseJson = new JSONObject(body);
        } catch (JSONException e) {
            e.printStackTrace();
            if (showPrompt) {
                UiUtils.showShortToast(UiUtils.getStringRes(R.string.response_body_format_error));
            }
            callback.onValue(1);
            return null;
        }

        // Integer.MIN_VALUE marks an absent field: {"rspCode":0} returns the object, while
        // {"data":1} reports 2.
        int rspCode = responseJson.optInt("rspCode", Integer.MIN_VALUE);
        if (rspCode == Integer.MIN_VALUE) {
            if (showPrompt) {
                UiUtils.showShortToast(UiUtils.getStringRes(R.string.no_response_code));
            }
            callback.onValue(2);
            return null;
        } else if (rspCode != 0) {
            // errDispMsg becomes the prompt text, with a localized unknown-error string when the
            // field is missing.
            String message = responseJson.optString("errDispMsg", UiUtils.getStringRes(R.string.unknown_error));
            if (showPrompt) {
                UiUtils.showShortToast(message);
            }
            callback.onValue(rspCode);
            Logger.error(logTag, "状态码: " + rspCode + ", 信息: " + body);
            return null;
        } else {
            return responseJson;
        }
    }

    /**
     * Reports true only when the response has current.temperature; every other outcome reports
     * false. A null cb is replaced by a no-op.
     */
    public static void fetchWeather(BooleanCallback cb) {
        if (cb == null) {
            cb = refreshed -> {
            };
        }
        // Latitude and longitude are read at call time, so Global.emptyWeather must hold the
        // location before this is called.
        String url = System.getProperty("standin.weather.url", "https://weatherapi.market.xiaomi.com/wtr-v3/weather/all") + "?latitude=" + Global.emptyWeather.high + "&longitude=" + Global.emptyWeather.low + "&isLocated=true&days=1&appKey=YOUR_APP_KEY&sign=YOUR_SIGN&alpha=false&isGlobal=false&locale=zh-cn";
        Logger.debug(logTag, "Get weather from url: " + url);
        final BooleanCallback callback = cb;
        httpClient.send(new HttpRequest(HttpMethod.GET, url, null), response -> {
            try {
                if (response.isSuccess()) {
                    Logger.info(logTag, "Get weather info: " + response.body);
                    JSONObject weatherInfoNode = response.body;
                    // An errCode field counts as failure whatever else the body holds.
                    if (weatherInfoNode.has("errCode")) {
                        callback.onChanged(false);
                        return;
                    }
                    if (weatherInfoNode.has("current")) {
                        JSONObject currentNode = weatherInfoNode.getJSONObject("current");
                        if (currentNode.has("temperature")) {
                            JSONObject cNode = currentNode.getJSONObject("temperature");
                            // Missing fields fall back to Double.MIN_VALUE for the value, ℃ for
                            // the unit and 99 for the weather code.
                            Global.emptyWeather.value = cNode.optDouble("value", Double.MIN_VALUE);
                            Global.emptyWeather.unit = cNode.optString("unit", "℃");
                            Global.emptyWeather.level = currentNode.optInt("weather", 99);

                            // The whole body is mapped again by Gson. Global.weatherInfo is only
                            // replaced when mapping yields an object, so the previous result
                            // survives a null.
                            WeatherInfo weatherInfo = new Gson().fromJson(weatherInfoNode.toString(), WeatherInfo.class);
                            if (weatherInfo != null) {
                                Global.weatherInfo = weatherInfo;
                            }
                            callback.onChanged(true);
                            if (weatherInfo != null) {
                                weatherCallbacks.forEach(l -> l.onWeatherLoaded(weatherInfo));
                            }
                            return;
                        } else {
                            callback.onChanged(false);
                            return;
                        }
                    } else {
                        callback.onChanged(false);
                        return;
                    }
                } else {
                    Logger.debug(logTag, "Get weather failed!");
                }
            } catch (Exception e) {
                Logger.errorWithThrowable(logTag, "Failed to execute weather", e);
            }
            // Reached for a non-success response and for any exception, for example getJSONObject
            // throwing when "current" is not an object.
            callback.onChanged(false);
        });
    }
}
