/*
 * Defines the queued change records sent to the network backend. Each subclass chooses an
 * HTTP-style method and a relative URI through setRequest in its constructor, and supplies its
 * body by filling a JsonBuilder in appendParams. toJson wraps that body in an envelope that
 * carries the version, the transaction id and the occurrence time. The route and run-status
 * requests are grouped as nested classes. TransSyncResult parses the per-transaction reply, and
 * isSuccess maps its rspCode to a pass or fail. Records sort by occurrence time, and routeKey
 * gives a method-plus-URI key for requests that hit the same target.
 */
package com.ws.up.frame.network;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.frame.ApiRequestHelper.JsonBuilder;
import com.ws.up.frame.ApiRequestHelper.JsonRecord;
import com.ws.up.frame.ApiRequestHelper.ParamsBuilder;
import com.ws.up.frame.TransRecord;
import com.ws.up.frame.UniId;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkRequest extends TransRecord implements Comparable {
    /**
     * Subclasses add their body fields to the given builder and return it. bodyValue always passes
     * a fresh empty builder, so whatever the method adds becomes the whole body.
     */
    protected abstract JsonBuilder appendParams(JsonBuilder params);

    /**
     * Every constructor must call this, because toJson and routeKey read method and uri with no
     * default.
     */
    protected void setRequest(String method, String uri) {
        this.method = method;
        this.uri = uri;
    }

    public static class RouteRequests {
        /**
         * Creates or replaces the route of one host on one LAN. isPut selects PUT rather than
         * POST, and the path is routes/<hostId>/lans/<lanId>.
         */
        public static class SaveRouteRequest extends NetworkRequest {
            public NetworkConfig.DeviceEventList hostInfo;
            public SaveRouteRequest(GlobalNetwork network,
                                    UniId hostId, UniId lanId, boolean isPut, JsonRecord record) {
                super(network);
                // The record fills a fresh DeviceEventList first. The hostId and lanId arguments
                // are then written over whatever the record held, so the URI always uses the
                // caller's ids.
                this.hostInfo = (NetworkConfig.DeviceEventList) new NetworkConfig.DeviceEventList(
                        network.getLocalId()).getKeyName().read(record);
                hostInfo.lanId = lanId;
                hostInfo.hostId = hostId;
                // The "local" column holds a JSON string for the host address. It is parsed only
                // when the column exists, and "{}" is the fallback if its value is missing.
                if (record.hasColumn("local")) hostInfo.hostAddr = (new CommAddr(0, 0))
                        .setValue((String) record.getValue("local", "{}"));
                setRequest(isPut ? "PUT" : "POST", "routes/" + this.hostInfo.hostId + "/lans/" + this.hostInfo.lanId);
            }
            /**
             * Takes a DeviceEventList that is already filled and uses it as is, so hostId and
             * lanId must be set before the call or the URI will contain "null".
             */
            public SaveRouteRequest(GlobalNetwork network,
                                    NetworkConfig.DeviceEventList hostInfo, boolean isPut) {
                super(network);
                this.hostInfo = hostInfo;
                setRequest(isPut ? "PUT" : "POST", "routes/" + this.hostInfo.hostId + "/lans/" + this.hostInfo.lanId);
            }
            @Override
            public JsonBuilder appendParams(JsonBuilder j) {
                // Serializes every field of hostInfo through a ParamsBuilder and then removes the
                // identifiers. hostId and lanId already travel in the URI, and networkId is
                // removed as well.
                ParamsBuilder p = new ParamsBuilder();
                hostInfo.getKeyName().write(p);
                j.putAllFrom(p.toDefaultParams());
                j.remove("networkId");
                j.remove("lanId");
                j.remove("hostId");
                return j;
            }
            @Override
            public String describe() {
                return super.describe() + ", hostInfo: " + hostInfo;
            }
        }

        /**
         * Deletes a route. When lanId is null, the /lans segment is left out and the DELETE
         * targets routes/<hostId> alone. The body is always empty.
         */
        public static class DeleteRouteRequest extends NetworkRequest {
            public UniId hostId;
            public UniId lanId;
            public DeleteRouteRequest(GlobalNetwork network, UniId hostId, UniId lanId) {
                super(network);
                this.hostId = hostId;
                this.lanId = lanId;
                setRequest("DELETE",
                        "routes/" + this.hostId.toString() + (this.lanId != null ? ("/lans/" + this.lanId.toString()) : "")
                );
            }
            @Override
            public JsonBuilder appendParams(JsonBuilder j) {
                return j;
            }
            @Override
            public String describe() {
                return super.describe() + ", hostId: " + hostId + ", lanId: " + lanId;
            }
        }
    }

    public static class RunStatusRequests {
        /**
         * Creates or replaces one named status value of a device at
         * devices/<deviceId>/runStatus/<statType>.
         */
        public static class SetDeviceStatusRequest extends NetworkRequest {
            public NetworkConfig.RunStatusItem unit;
            public SetDeviceStatusRequest(GlobalNetwork network,
                                          UniId deviceId, String statType, boolean isPut, JsonRecord record) {
                super(network);
                this.unit = new NetworkConfig.RunStatusItem<Object>(
                        network.getLocalId());
                // Each read falls back to the value the new RunStatusItem already holds, so a
                // record without "occurUtc" leaves lastUpdateTime unchanged.
                unit.lastUpdateUtc = record.getValue("occurUtc", Long.valueOf(unit.lastUpdateUtc)).longValue();
                // The value sits one level down, under record.value.value. A missing "value" child
                // becomes "{}", so the unit's current value is kept.
                unit.value = record.getChild("value", "{}").getValue("value", unit.value);
                unit.statType = new NetworkConfig.StatType(statType);

                unit.devId = deviceId;
                unit.networkId = network.getLocalId().clone();
                setRequest(isPut ? "PUT" : "POST", "devices/" + unit.devId + "/runStatus/" + unit.statType.name);
            }
            @Override
            protected JsonBuilder appendParams(JsonBuilder j) {
                // Only the value is sent. The device and the stat type are already in the URI.
                j.put("value", unit.getValue());
                return j;
            }
            @Override
            public String describe() {
                return super.describe() + ", unit: " + unit;
            }
        }

        /**
         * Removes one stat type of a device. DeleteRunStatusRequest removes the whole runStatus
         * resource instead.
         */
        public static class RemoveDeviceStatRequest extends NetworkRequest {
            public UniId devId;
            public String statType;
            public RemoveDeviceStatRequest(GlobalNetwork network, UniId devId, String statType) {
                super(network);
                this.devId = devId;
                this.statType = statType;
                // deletes a single stat of the device
                setRequest("DELETE",
                        "devices/" + this.devId + "/runStatus/" + this.statType);
            }
            @Override
            public JsonBuilder appendParams(JsonBuilder j) {return j;}
            @Override
            public String describe() {
                return super.describe() + ", devId: " + devId + ", statType: " + statType;
            }
        }

        /**
         * Replaces the full runStatus of a device with a PUT to devices/<deviceId>/runStatus.
         */
        public static class UpdateRunStatusRequest extends NetworkRequest {
            public NetworkConfig.NetworkSessionConfig runStatus;
            public long onlineUtc;
            public UpdateRunStatusRequest(GlobalNetwork network,
                                          UniId deviceId, JsonRecord record) {
                super(network);
                // The record fills a fresh NetworkSessionConfig. Each explicit read after this
                // line keeps the current field value when its key is absent.
                this.runStatus = (NetworkConfig.NetworkSessionConfig) (new NetworkConfig.NetworkSessionConfig(network.getLocalId())).getKeyName().read(record);
                runStatus.devId = deviceId;
                runStatus.networkId = network.getLocalId().clone();
                this.onlineUtc = record.getExpiry("isOnline", onlineUtc);
                runStatus.isOnline = record.getValue("isOnline", Boolean.valueOf(runStatus.isOnline)).booleanValue();
                runStatus.onOff = record.getValue("onOff", Boolean.valueOf(runStatus.onOff)).booleanValue();
                runStatus.value = record.getValue("value", Long.valueOf(runStatus.value)).longValue();
                runStatus.lastUpdateUtc = record.getValue("lastUpdateUtc", Long.valueOf(runStatus.lastUpdateUtc)).longValue();
                setRequest("PUT", "devices/" + runStatus.devId + "/runStatus");
            }
            /**
             * Takes a prepared config and an expiry time. The config's deviceId must be set,
             * because it forms the URI.
             */
            public UpdateRunStatusRequest(GlobalNetwork network,
                                          NetworkConfig.NetworkSessionConfig runStatus, long onlineUtc) {
                super(network);
                this.runStatus = runStatus;
                this.onlineUtc = onlineUtc;
                setRequest("PUT", "devices/" + this.runStatus.devId + "/runStatus");
            }

            @Override
            public JsonBuilder appendParams(JsonBuilder j) {
                // isOnline, onOff and value are each sent with onlineUtc as their expiry, while
                // lastUpdateUtc is sent plainly with no expiry.
                j.putWithExpiry("isOnline", Boolean.valueOf(runStatus.isOnline), onlineUtc);
                j.putWithExpiry("onOff", Boolean.valueOf(runStatus.onOff), onlineUtc);
                j.putWithExpiry("value", Long.valueOf(runStatus.value), onlineUtc);
                j.put("lastUpdateUtc", Long.valueOf(runStatus.lastUpdateUtc));
                return j;
            }
            @Override
            public String describe() {
                return super.describe() + ", runStatus: " + runStatus;
            }
        }

        /**
         * Sends a partial update to devices/<devId>/runStatus using the "MODIFY" method. Only the
         * fields the caller gives are included.
         */
        public static class ModifyRunStatusRequest extends NetworkRequest {
            public UniId devId;
            public JsonBuilder fields;
            public ModifyRunStatusRequest(GlobalNetwork network, UniId devId, JsonRecord record) {
                super(network);
                this.devId = devId;
                // Takes every column of the record as a field to send.
                this.fields = record.toMap();
                setRequest("MODIFY", "devices/" + this.devId.toString() + "/runStatus");
            }
            public ModifyRunStatusRequest(GlobalNetwork network,
                                          UniId deviceId, String field, Object value, long onlineUtc) {
                super(network);
                this.devId = deviceId;
                JsonBuilder j = new JsonBuilder();
                // Builds a body that holds one field, sent with onlineUtc as its expiry.
                j.putWithExpiry(field, value, onlineUtc);
                this.fields = j;
                setRequest("MODIFY", "devices/" + this.devId.toString() + "/runStatus");
            }
            @Override
            public JsonBuilder appendParams(JsonBuilder j) {
                // Copies the stored fields into the outgoing builder, so the body is exactly what
                // the constructor collected.
                j.putAllFrom(fields);
                return j;
            }
            @Override
            public String describe() {
                return super.describe() + ", devId: " + devId + ", fields: " + fields;
            }
        }

        /**
         * Deletes the whole run-status resource of a device. The body is always empty.
         */
        public static class DeleteRunStatusRequest extends NetworkRequest {
            public UniId devId;
            public DeleteRunStatusRequest(GlobalNetwork network, UniId devId) {
                super(network);
                this.devId = devId;
                setRequest("DELETE", "devices/" + this.devId + "/runStatus");
            }
            @Override
            public JsonBuilder appendParams(JsonBuilder j) {
                return j;
            }
            @Override
            public String describe() {
                return super.describe() + ", devId: " + devId;
            }
        }
    }

    String method;
    String uri;
    /**
     * When this is set, toJson sends it as the body and never calls bodyValue or appendParams.
     */
    String value;
    /**
     * Sent as "ver" in every envelope.
     */
    long ver = 1;
    int state = 0;
    GlobalNetwork network;

    /**
     * Holds the reply for one transaction. ID and rspCode are required, and reason and
     * errorDispMsg are filled only on a non-zero rspCode.
     */
    public static class TransSyncResult {
        public long id = -1;
        public int rspCode = -1;
        public String reason;
        public String errorDispMsg;

        public TransSyncResult(JSONObject j) throws JSONException {
            // A null argument is rejected at once. A missing "ID" or "rspCode" makes getLong or
            // getInt throw JSONException.
            if (j == null) throw new IllegalArgumentException(
                    "Please init TransSyncResult with non-null JSONObject!");
            this.id = j.getLong("ID");
            this.rspCode = j.getInt("rspCode");
            // On success both text fields stay null, even if the reply includes them.
            if (rspCode != 0) {
                this.reason = j.has("reason") ? j.getString("reason") : null;
                this.errorDispMsg = j.has("errorDispMsg") ? j.getString("errorDispMsg") : null;
            }
        }

        @Override
        public String toString() {
            return "{ ID: " + id + ", rspCode: " + rspCode +
                    ", reason: " + reason + ", errorDispMsg: " + errorDispMsg + "}";
        }
    }

    public NetworkRequest(GlobalNetwork network) {
        this.network = network;
    }

    /**
     * rspCode 0 or 2 counts as success. Codes 1 and 3, any other code and a null result count as
     * failure.
     */
    public boolean isSuccess(TransSyncResult r) {
        if (r == null) return false;
        switch (r.rspCode) {
            case 0: return true;
            case 1: return false;
            case 2: return true;
            case 3: return false;
            default: return false;
        }
    }

    /**
     * Builds the transaction envelope. ID and occurUtc come from the TransRecord fields transId
     * and occurTime.
     */
    public String toJson() {
        JsonBuilder j = new JsonBuilder();
        j.put("ver", Long.valueOf(ver));
        j.put("ID", Long.valueOf(transId));
        j.put("method", method);
        j.put("uri", uri);
        j.put("occurUtc", Long.valueOf(occurTime));
        // The body is put in as a string value, so the JSON body is nested as text inside the
        // envelope.
        j.put("value", value == null ? bodyValue() : value);
        return j.toJsonString();
    }

    @Override
    public int compareTo(Object o) {
        // Orders records by occurTime, earliest first. An argument that is not a TransRecord
        // throws ClassCastException.
        return Long.compare(occurTime, ((TransRecord) o).occurTime);
    }

    public String bodyValue() {
        return appendParams(new JsonBuilder()).toJsonString();
    }

    /**
     * For example, a DeleteSceneRequest yields "DELETE:scenes/<sceneId>", so requests with the
     * same method and target share a key.
     */
    public String routeKey() {
        return method + ":" + uri;
    }
}
