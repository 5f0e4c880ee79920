/*
 * Fetches the current status of every device in a network with one asynchronous GET and hands the
 * parsed list to a callback. The access token is wrapped in a JSON string under "body" in the
 * object that goes with the request. Each array entry becomes a DeviceStatus, and its named tags
 * are converted into integer-keyed StatusTag entries through the static tagIds table. The callback
 * runs from the HttpManager response handler, whether the request succeeds or fails.
 */
package com.ws.up.frame.network;

import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.utils.JsonUtil;
import com.ws.utils.Pair2;
import com.ws.utils.ValueCallback;
import com.ws.utils.http.HttpManager;
import com.ws.utils.http.HttpMethod;
import com.ws.utils.http.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStatusFetcher {
    public static class DeviceStatus {
        public long ltUtc;
        public long utc;
        public int shortId;
        /**
         * Keyed by the integer ids from tagIds, not by the names in the response.
         */
        public HashMap<Integer, StatusTag> tags;

        /**
         * Maps tag names in the response to the integer keys used in tags. A name that is not
         * listed here is dropped while parsing.
         */
        public static final HashMap<String, Integer> tagIds;

        static {
            tagIds = new HashMap<>();
            tagIds.put("battery", 0x10);
            tagIds.put("chipTemp", 0x11);

            tagIds.put("ir", 0x20);
            tagIds.put("doorSensor", 0x21);
            tagIds.put("onOff", 0x22);
            tagIds.put("temp", 0x23);
            tagIds.put("humidity", 0x24);

            tagIds.put("aqiLv", 0x29);
            tagIds.put("pm25Lv", 0x2A);
            tagIds.put("gas", 0x2B);
            tagIds.put("water", 0x2C);
            tagIds.put("smog", 0x2D);
            tagIds.put("overCurr", 0x2E);
            tagIds.put("overVolt", 0x2F);

            tagIds.put("idle", 0x30);

            tagIds.put("custom1", 0x4E);
            tagIds.put("lux", 0x50);
            tagIds.put("workingTime", 0x51);

            tagIds.put("devType", 0x54);
            tagIds.put("onOffType", 0x55);
            tagIds.put("curr", 0x56);
            tagIds.put("volt", 0x57);
            tagIds.put("power", 0x58);
            tagIds.put("pm25", 0x53);
            tagIds.put("custom2", 0x9E);

            tagIds.put("consumption", 0xA0);

            tagIds.put("custom4", 0xBE);
        }

        public DeviceStatus() {
            this.ltUtc = 0;
            this.utc = 0;
            this.shortId = 0;
            this.tags = new HashMap<>();
        }

        public JSONObject toJson() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("ltUtc", ltUtc);
            obj.put("utc", utc);
            obj.put("shortId", shortId);
            if (tags != null) {
                // Each tag is written as a nested object under its integer key.
                JSONObject tagsObj = new JSONObject();
                for (Integer key : tags.keySet()) {
                    StatusTag tag = tags.get(key);
                    tagsObj.put(String.valueOf(key), tag == null ? JSONObject.NULL : tag.toJson());
                }
                obj.put("tags", tagsObj);
            }
            return obj;
        }

        @Override
        public String toString() {
            try {
                return toJson().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return super.toString();
        }

        public static class StatusTag {
            public long utc;
            public int value;
            public int mode;

            public StatusTag() {
                utc = 0;
                value = 0;
                mode = 0;
            }

            /**
             * A null object gives a tag with every field at 0. Missing "u", "v" or "m" keys also
             * default to 0 through optLong and optInt.
             */
            public static StatusTag parse(JSONObject obj) {
                StatusTag tag = new StatusTag();
                if (obj == null) return tag;
                tag.utc = obj.optLong("u");
                tag.value = obj.optInt("v");
                tag.mode = obj.optInt("m");
                return tag;
            }

            public JSONObject toJson() throws JSONException {
                JSONObject obj = new JSONObject();
                obj.put("u", utc);
                obj.put("v", value);
                obj.put("m", mode);
                return obj;
            }

            @Override
            public String toString() {
                try {
                    return toJson().toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return super.toString();
            }
        }
    }

    private final UniId networkId;

    public DeviceStatusFetcher(UniId networkId) {
        this.networkId = networkId;
    }

    /**
     * Returns at once, and the result arrives later through the callback. A null callback means
     * the response is parsed and then discarded.
     */
    public void fetchStatus(ValueCallback<Pair2<Boolean, ArrayList<DeviceStatus>>> callback) {
        String apiUrl = SysConfig.apiUrl + "/processor/networks/" + networkId + "/status";
        JSONObject headers = new JSONObject();
        try {
            headers.put("body", "{\"accessToken\":\"" + CoreData.getInstance().account.getAccessToken() + "\"}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequest request = new HttpRequest(HttpMethod.GET, apiUrl, HttpRequest.defaultHeaders(), headers);
        HttpManager.getInstance().send(request, response -> {
            ArrayList<DeviceStatus> statuses = new ArrayList<>();
            if (response.isSuccess()) {
                // A missing rspCode defaults to -1, which makes the success flag false.
                int rspCode = response.body.optInt("rspCode", -1);
                JSONArray array = response.body.optJSONArray("status");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        // Entries that are not objects or are JSON null are skipped, so the list
                        // can be shorter than the array.
                        if (obj == null || obj == JSONObject.NULL) continue;
                        DeviceStatus status = new DeviceStatus();
                        status.ltUtc = obj.optLong("ltUtc");
                        status.utc = obj.optLong("utc");
                        status.shortId = obj.optInt("shortId");
                        // Tag entries are taken from the entry object and keyed by name. Only
                        // names found in tagIds are kept; for example, "battery" is stored under
                        // 0x10, and a name that is not in tagIds is left out.
                        HashMap<String, DeviceStatus.StatusTag> rawTags = JsonUtil.parseMap(obj, DeviceStatus.StatusTag::parse);
                        for (String key : rawTags.keySet()) {
                            Integer id = DeviceStatus.tagIds.get(key);
                            if (id == null) continue;
                            status.tags.put(id, rawTags.get(key));
                        }
                        statuses.add(status);
                    }
                }
                // The flag is true only when the HTTP call succeeds and rspCode is 0. The list is
                // filled from the body either way, so it can be non-empty even when the flag is
                // false.
                if (callback != null) callback.onValue(new Pair2<>(rspCode == 0, statuses));
            } else {
                // A failed HTTP call always reports false with an empty list.
                if (callback != null) callback.onValue(new Pair2<>(false, statuses));
            }
        });
    }
}
