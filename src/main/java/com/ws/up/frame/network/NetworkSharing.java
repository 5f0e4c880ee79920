/*
 * Builds and consumes share strings that let another account join a network. SharedNetwork holds
 * what is shared and turns it into a URL whose body parameter carries URL-encoded JSON.
 * generateShareString builds that string at once for user and hardware shares; for token shares it
 * first sends a NetworkShareTrans and builds the string only in that transaction's callback.
 * joinNetworkByShare goes the other way: it extracts the JSON body, then a tokenID leads to
 * joinByToken through a ShareRequest, and any other payload leads to sendJoinRequest, which on
 * success schedules a NetworkReadyPoller. Each entry point refuses to run while the current user
 * id equals UniId.STAMP_ID, and results reach the caller only through the supplied ResultCallback,
 * which may be null.
 */
package com.ws.up.frame.network;

import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.ErrorCodeNames;
import com.ws.up.frame.ProcCodes;
import com.ws.up.frame.ApiRequestHelper;
import com.ws.utils.BodyParamParser;
import com.ws.utils.ErrorCodes;
import com.ws.utils.TaskPool;
import com.ws.utils.ListenerList;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkSharing
{
    /**
     * Describes one share. authType decides how it is serialized: "shareId" yields a token-only
     * string, and every other value yields netId, userId and authType plus the optional target,
     * package and test fields.
     */
    public static class SharedNetwork
    {
        /**
         * Static default copied into baseUrl when an instance is created, so reassigning it
         * affects only instances created afterwards.
         */
        public static String shareBaseUrl = "https://www.vendor.example/mark/comm";

        public UniId netId;
        public UniId fromUserId;
        public UniId toUserId;
        /**
         * Set only by the constructors; isTokenShare compares it with "shareId", and it is written
         * to the share string only for non-token shares.
         */
        private String authType = "";  // user, hwAll, hwTag, hwGroup or shareId
        /**
         * Kept when the token constructor receives a null userRole; joinByToken passes the role
         * the server returned.
         */
        public String role = "network.user.role.guest";   // target user's role in network
        /**
         * A fresh random UUID for every instance, sent as tokenID in token shares; joinByToken
         * replaces it with request.shareId.
         */
        public UniId shareId = new UniId(UUID.randomUUID().toString());

        /**
         * Filled by addPermission only when the second constructor gets both a targetId and a
         * targetType.
         */
        public PermissionTable permissions = new PermissionTable();

        public UniId targetId = null;
        public String targetType = null;  // tags, groups or devices
        // [optional] host application package ID
        public String packageId = null;
        // [optional] test flag written into the share string
        public boolean test = false;

        /**
         * Prefix of the URL returned by toShareString; the query part is appended to it.
         */
        public String baseUrl = shareBaseUrl;

        /**
         * Defaults to a share with endUtc 0; joinByToken overwrites type, startUtc and endUtc from
         * the server response.
         */
        public ShareConfig shareConfig = new ForeverShareConfig();

        /**
         * Token share.
         *
         * @param network: shared network
         * @param userRole: role of the joining user in the shared network; default role is kept when null
         */
        public SharedNetwork(UniId network, String userRole)
        {
            // fromUserId stays null here, which toShareString tolerates because a token share
            // writes only tokenID.
            netId = network;
            if(userRole != null)
                role = userRole;
            authType = "shareId";
        }

        /**
         * Construct a network share for the specific targetType/targetId.
         *
         * @param network: network Id
         * @param fromUserId - sharer id, must not be null
         * @param test - share hardware targets instead of the user
         * @param targetType - tags, groups or devices
         * @param targetId - share target
         */
        public SharedNetwork(UniId network, UniId fromUserId,
                             boolean test, String targetType, UniId targetId)
        {
            this.netId = network;
            this.fromUserId = fromUserId;
            // The field is assigned before the check, but the exception means the caller never
            // receives the object.
            if(fromUserId == null)
                throw new IllegalArgumentException("SharedNetwork should exist fromUserId!");

            // Resulting authType: test false gives "user" whatever targetType is; test true with
            // null targetType gives "hwAll"; "tags" gives "hwTag", "groups" gives "hwGroup" and
            // "devices" gives "hwAll". An unknown targetType is rejected only when test is true.
            String joinType = "user";
            if(test)
            {
                joinType = "hwAll";
                if(targetType != null)
                {
                    switch (targetType)
                    {
                        case "tags":
                            joinType = "hwTag";
                            break;
                        case "groups":
                            joinType = "hwGroup";
                            break;
                        case "devices":
                            joinType = "hwAll";
                            break;
                        default:
                            throw new IllegalArgumentException("Cannot share network for permTargetType: " + targetType);
                    }
                }
            }
            authType = joinType;

            // A permission is added only when both values are present, yet both fields are stored
            // regardless, so a lone targetId or targetType is still serialized.
            if(targetId != null && targetType != null)
            {
                addPermission(targetId, targetType);
            }

            this.targetId = targetId;
            this.targetType = targetType;
        }

        /**
         * Fixed header fields version 1, uri "localOp/share" and method 2 come first. For a token
         * share the result is baseUrl + "?body=" + the encoded form of
         * {"version":1,"uri":"localOp/share","method":2,"tokenID":...}. Returns null only when
         * URLEncoder rejects the charset name.
         */
        public String toShareString()
        {
            ApiRequestHelper.JsonBuilder json = new ApiRequestHelper.JsonBuilder();
            json.put("version", 1);
            json.put("uri", "localOp/share");
            json.put("method", 2);
            if (isTokenShare())
            {
                json.put("tokenID", shareId);
            }
            else
            {
                json.put("netId", netId);
                json.put("userId", fromUserId);
                json.put("authType", authType);
                if (targetId != null)
                {
                    json.put("targetId", targetId);
                }
                if(targetType != null)
                {
                    json.put("targetType", targetType);
                }
                if (packageId != null)
                {
                    json.put("packageId", packageId);
                }
                if (test)
                {
                    json.put("test", true);
                }
            }
            // apiRoot is added only when SysConfig.apiUrl does not end with
            // SysConfig.domainSuffix.
            if(!SysConfig.apiUrl.endsWith(SysConfig.domainSuffix))
            {
                // do not use default domain: specify it
                json.put("apiRoot", SysConfig.apiUrl);
            }
            String jsonBody = json.toJsonString();

            try
            {
                // Encoding keeps the JSON's quotes, braces and spaces from breaking the query
                // string; joinNetworkByShare hands the whole string to BodyParamParser.extractBody
                // to get the JSON back.
                return baseUrl + "?" + "body=" + URLEncoder.encode(jsonBody, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
            }
            return null;
        }

        /**
         * The permission name is always "network.user.permission.op"; only the target and its type
         * vary.
         */
        public void addPermission(UniId targetId, String permisionTargetType)
        {
            permissions.addPermission("network.user.permission.op", targetId, permisionTargetType);
        }

        /**
         * True only for objects made by the token constructor, since the other constructor sets
         * "user" or one of the "hw" values.
         */
        public boolean isTokenShare()
        {
            return "shareId".equals(authType);
        }

        @Override
        public String toString()
        {
            return "{ netId: " + netId + ", fromUserId: " + fromUserId + ", toUserId: " + toUserId +
                    ", shareId: " + shareId + ", authType: " + authType + ", packageId: " +
                    packageId + ", permissions: " + permissions + ", shareConf: " + shareConfig +
                    " }";
        }
    }

    /**
     * By default the window starts when the object is constructed and ends 86,400,000 ms (one day)
     * later; type stays null unless a subclass or caller sets it.
     */
    public static class ShareConfig
    {
        public String type;
        public long startUtc;
        public long endUtc;

        public ShareConfig()
        {
            startUtc = System.currentTimeMillis();
            endUtc = startUtc + 24 * 60 * 60 * 1000; // default 1 day
        }

        @Override
        public String toString()
        {
            return "{ shareType: " + type + ", startUtc: " + startUtc + ", endUtc: " +
                    endUtc + "}";
        }
    }

    /**
     * endUtc 0 stands for no end; startUtc still comes from the superclass constructor.
     */
    public static class ForeverShareConfig extends ShareConfig
    {
        public ForeverShareConfig()
        {
            type = "network.share.type.forever";
            endUtc = 0;
        }

    }

    /**
     * Told how a join through a share ends: joined (the network), refused by the owner, or failed
     * (the reason). All no-ops here; the QR join screen overrides them.
     */
    public static class ShareListener
    {
        public void onSuccess(GlobalNetwork network) {}

        public void onRejected() {}

        public void onError(String reason) {}
    }

    public final ListenerList<ShareListener> listeners = new ListenerList<>();

    /**
     * setNetworkId never stores null, and sendJoinRequest resets it to null before each join
     * request.
     */
    UniId networkId = null;

    /**
     * Reads the current account; generateShareString and joinNetworkByShare compare this value
     * with UniId.STAMP_ID.
     */
    public UniId getUserId()
    {
        return CoreData.getInstance().account.getUserId();
    }

    public void setNetworkId(UniId networkId)
    {
        if(networkId != null)
        {
            this.networkId = networkId;
        }
    }

    /**
     * Generates the share string of a shared network.
     * @param network - shared network
     * @param packageId - package id of the host application
     * @param listener - notification shared info
     */
    public void generateShareString(SharedNetwork network, String packageId,
                                    final ProcCodes.ResultCallback<String> listener)
    {
        // A user whose id is STAMP_ID gets loginRequired, and nothing else runs.
        if(UniId.STAMP_ID.equals(getUserId()))
        {
            if(listener != null) listener.onResult(ErrorCodes.SdkCodes.NetworkCodes.loginRequired,
                    "Local user's network cannot be shared!", null);
            return;
        }

        // Checked in order: null network, null netId, then a netId that isNonZero rejects; any of
        // these gives PARAM_ERROR.
        if(network == null || network.netId == null || !network.netId.isNonZero())
        {
            if(listener != null) listener.onResult(ProcCodes.PARAM_ERROR,
                    "please ensure input is valid: config, netID must be valid.", null);
            return;
        }
        // Overwritten even when packageId is null, which clears an earlier value; it is serialized
        // only for non-token shares.
        network.packageId = packageId;
        // Non-token shares finish before this method returns. Token shares finish later in the
        // NetworkShareTrans callback, once the server has answered.
        if(!network.isTokenShare())
        {
            String shareString = network.toShareString();
            if (listener != null)
            {
                if (shareString != null)
                    listener.onResult(ProcCodes.SUCC, "Done", shareString);
                else
                    listener.onResult(ProcCodes.INTERNAL_ERROR,
                            "Failed to generate shareString: " + null, null);
            }
        }
        else
        {
            NetworkShareTrans trans = new NetworkShareTrans(network);
            // status reports whether the exchange succeeded and response.code reports the server's
            // verdict; a successful exchange with a non-ok code passes that code and reason on to
            // the caller.
            trans.push((status, msg, data, response) -> {
                if(status == ProcCodes.SUCC)
                {
                    if(response.code != ErrorCodes.CommonCodes.ok)
                    {
                        if(listener != null)
                            listener.onResult(response.code, response.reason, null);
                    }
                    else
                    {
                        // The string is built only after the server accepted the request, so the
                        // tokenID it carries is the shareId just sent.
                        String shareString = network.toShareString();
                        if (listener != null)
                        {
                            if (shareString != null)
                                listener.onResult(status, msg, shareString);
                            else
                                listener.onResult(ProcCodes.INTERNAL_ERROR,
                                        "Failed to generate shareString: " + null, null);
                        }
                    }
                }
                else
                {
                    if(listener != null)
                        listener.onResult(status, msg, null);
                }
            });
        }
    }

    /**
     * Parses shareString and sends a join request for the current local user.
     */
    public void joinNetwork(String shareString, final String userInfo,
                            String packageId, final ProcCodes.ResultCallback<SharedNetwork> listener)
    {
        // The caller's test flag is false, but the share string's own test field can still turn it
        // on.
        joinNetworkByShare(shareString, userInfo, packageId, false, listener);
    }

    public void joinNetworkByShare(String shareString, final String userInfo,
                                   String packageId, boolean test,
                                   final ProcCodes.ResultCallback<SharedNetwork> listener)
    {
        if(UniId.STAMP_ID.equals(getUserId()))
        {
            if(listener != null) listener.onResult(ErrorCodes.SdkCodes.NetworkCodes.loginRequired,
                    "Local user cannot join any network!", null);
            return;
        }

        // A string without an extractable body gives PARAM_ERROR, and the string itself is quoted
        // in the message.
        String jsonHead = BodyParamParser.extractBody(shareString);
        if(jsonHead == null)
        {
            if(listener != null) listener.onResult(ProcCodes.PARAM_ERROR,
                    "Please make sure shareString is valid: " + shareString, null);
        }
        else
        {
            JSONObject head;
            try
            {
                head = new JSONObject(jsonHead);
                // When tokenID is present, every other field of the string is ignored.
                if (head.has("tokenID"))
                {
                    UniId tokenId = new UniId(head.getString("tokenID"));
                    joinByToken(tokenId, listener);
                }
                else
                {
                    // userId and targetId may be absent and become null, whereas netId is
                    // required: getString throws a JSONException, which is reported as
                    // PARAM_ERROR.
                    UniId inviterId = head.has("userId") ?
                            new UniId(head.getString("userId")) : null;
                    UniId targetId = head.has("targetId") ?
                            new UniId(head.getString("targetId")) : null;
                    UniId networkId = new UniId(head.getString("netId"));
                    // optString without a default yields "" when targetType is absent, while
                    // authType falls back to null.
                    String targetType = head.optString("targetType");
                    String authType = head.optString("authType", null);
                    // The inviter's packageId from the string wins; when it is absent the caller's
                    // packageId is used, and the caller's value is still sent separately as the
                    // joiner's package id.
                    String inviterPackageId = head.optString("packageId", packageId);
                    // The flags are ORed, so either the caller or the share string can enable
                    // test.
                    boolean joinTest = head.optBoolean("test", false);

                    sendJoinRequest(networkId, inviterId, authType, targetType, targetId,
                            userInfo, inviterPackageId, packageId, test || joinTest, listener);
                }
            }
            catch (JSONException e)
            {
                // Any missing required field or malformed JSON ends up here.
                if(listener != null) listener.onResult(ProcCodes.PARAM_ERROR,
                        "May be shareString is broken...", null);
                e.printStackTrace();
            }
        }
    }

    private void sendJoinRequest(UniId networkId, UniId inviterId,
                                 String authType, String targetType, UniId targetId,
                                 String joinerInfo, String inviterPackageId, String joinerPackageId,
                                 boolean test, final ProcCodes.ResultCallback<SharedNetwork> listener)
    {
        JoinNetworkTrans joinRequest = new JoinNetworkTrans(
                networkId, inviterId, targetType, targetId, authType);
        joinRequest.inviterPackageId = inviterPackageId;
        joinRequest.packageId = joinerPackageId;
        joinRequest.test = test;
        // The joiner's id and name come from the current account; userInfo is passed along
        // unchanged.
        joinRequest.setJoinerInfo(CoreData.getInstance().account.getUserId().toString(),
                CoreData.getInstance().account.getLoginId(), joinerInfo);

        // Cleared before the request is sent; this instance itself is later handed to the poller.
        this.networkId = null;
        joinRequest.push((status, msg, data, response) ->
        {
            if(status == ProcCodes.SUCC)
            {
                if(response.code == ErrorCodes.CommonCodes.ok)
                {
                    // wait until the joined network is ready
                    AtomicBoolean aborter = new AtomicBoolean(false);
                    // On success the listener is not called here. It goes to NetworkReadyPoller
                    // together with this instance, the abort flag (starting at false) and the
                    // requested networkId, scheduled with 1000 and 1000 as timing arguments, and
                    // the return skips the error reporting below.
                    TaskPool.getParallelPool().schedule(new NetworkReadyPoller(
                            this, aborter,
                            networkId, listener), 1000, 1000);

                    return;
                }
                // The message is the name for the code plus the server's display text in
                // parentheses when that text is non-empty, e.g. name "N" and text "T" give "N(T)".
                String codeName = ErrorCodeNames.getMessage(response.code);
                if(response.errorDispMsg != null && response.errorDispMsg.length() > 0)
                    codeName += "(" + response.errorDispMsg + ")";
                if(response.code == ErrorCodes.ManagementCodes.userIdExists)
                {
                    // user already exists in this network
                }
                else if(response.code == ErrorCodes.AccessCodes.noAccessPermission)
                {
                    // no access permission
                }
                // Every non-ok code, whatever branch it took above, reaches the caller with that
                // code and the composed message.
                if(listener != null) listener.onResult(response.code, codeName, null);
            }
            else
            {
                if(listener != null) listener.onResult(status, msg, null);
            }
        });
    }

    private void joinByToken(UniId tokenId, final ProcCodes.ResultCallback<SharedNetwork> listener)
    {
        // The request carries the current user and the token read from the share string.
        ShareRequest request = new ShareRequest(getUserId(), tokenId);
        request.push((status, msg, data, response) ->
        {
            if(status != ProcCodes.SUCC)
            {
                if (listener != null)
                {
                    listener.onResult(status, msg, null);
                }
            }
            else
            {
                if(response.code != ErrorCodes.CommonCodes.ok)
                {
                    // The message is built the same way as in sendJoinRequest, including the
                    // parenthesized display text.
                    String codeName = ErrorCodeNames.getMessage(response.code);
                    if(response.errorDispMsg != null && response.errorDispMsg.length() > 0)
                        codeName += "(" + response.errorDispMsg + ")";

                    if(response.code == ErrorCodes.ManagementCodes.shareNotExist)
                    {
                        // share expired...
                    }
                    else if(response.code == ErrorCodes.ManagementCodes.userIdExists)
                    {
                        // user already exists in this network
                    }
                    else if(response.code == ErrorCodes.AccessCodes.noAccessPermission)
                    {
                        // no access permission
                    }
                    if(listener != null) listener.onResult(response.code, codeName, null);
                }
                else
                {
                    // The network id used for validation comes from the request object, not from
                    // the parsed JSON.
                    UniId networkId = request.networkId;
                    SharedNetwork shared = null;
                    try
                    {
                        // A JSONException before the SharedNetwork exists is reported to the caller
                        // as NOT_SUPPORTED; a later one (an absent endUtc) keeps what was read.
                        JSONObject userRoleInfo = response.getJsonBody().getJSONObject("userRoleInfo");
                        String myRole = userRoleInfo.getString("role");

                        shared = new SharedNetwork(networkId, myRole);
                        shared.shareId = request.shareId;
                        // Reads "networkID" when present and falls back to "networkId".
                        shared.netId = new UniId(userRoleInfo.getString(userRoleInfo.has("networkID") ?
                                "networkID" : "networkId"));
                        JSONObject shareConfig = userRoleInfo.getJSONObject("shareConfig");
                        shared.shareConfig.type = shareConfig.getString("type");
                        // The window is counted from the local time of the join; only endUtc comes
                        // from the server.
                        shared.shareConfig.startUtc = System.currentTimeMillis();
                        shared.shareConfig.endUtc = shareConfig.getLong("endUtc");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        if(shared == null)
                        {
                            if(listener != null)
                                listener.onResult(ProcCodes.NOT_SUPPORTED,
                                        "Cannot parse returned roleInfo: " + e.getMessage(), null);
                            return;
                        }
                    }

                    // A null or zero request.networkId gives NOT_SUPPORTED with the request's
                    // userRoleInfo in the message; otherwise the caller receives the built
                    // SharedNetwork.
                    if(networkId == null || !networkId.isNonZero())
                    {
                        // invalid, cannot find network id
                        if(listener != null)
                            listener.onResult(ProcCodes.NOT_SUPPORTED,
                                    "Cannot parse networkID from returned roleInfo: " +
                                            request.userRoleInfo, null);
                    }
                    else
                    {
                        if (listener != null)
                        {
                            listener.onResult(status, msg, shared);
                        }
                    }
                }
            }
        });
    }
}
