/*
 * Holds one user's login id, user id, current network id, access token, terminal id and network
 * sharing session. Setters ignore null, so the login id and both ids stay non-null, and the constructor
 * rejects a null login id or an invalid user id.
 */
package com.ws.up.frame.account;

import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkSharing;
import com.ws.up.frame.network.NetworkSyncManager;
import com.ws.utils.HttpApiPool;
import com.ws.utils.ListenerList;

import java.util.LinkedList;

public class UserNetworkAccount {

    private String loginId = "";
    private String accessToken = null;
    /**
     * Replaced in the constructor by the validated id; currentNetworkId keeps its default until a
     * non-null id is set.
     */
    private UniId userId = new UniId(0, 0);

    private UniId currentNetworkId = new UniId(0, 0);

    /**
     * Network sharing of this account.
     */
    public final NetworkSharing session;

    public UniId getCurrentNetworkId() {
        return currentNetworkId;
    }

    /**
     * A null argument is ignored and the previous network id is kept.
     */
    public void setCurrentNetworkId(UniId networkId) {
        if (networkId != null) {
            currentNetworkId = networkId;
        }
    }

    public void setLoginId(String l) {
        if (l != null) {
            loginId = l;
        }
    }

    public String getLoginId() {
        return loginId;
    }

    public void setUserId(UniId id) {
        if (id != null) {
            userId = id;
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    /** The id of this terminal, sent with account requests. */
    private UniId deviceId = new UniId(0, 0);

    public UniId getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(UniId id) {
        if (id != null) {
            deviceId = id;
        }
    }

    public UniId getUserId() {
        return userId;
    }

    /**
     * Throws IllegalArgumentException when userLoginId or id is null or id.isNonZero() is false; the
     * session and its share listener are set up before that check.
     */
    public UserNetworkAccount(String userLoginId, UniId id) {
        super();

        new LinkedList<>();
        session = new NetworkSharing();

        // Listeners.
        session.listeners.add(new NetworkSharing.ShareListener() {
        });

        new ListenerList<>();

        new NetworkSyncManager.EmptyMarker() {
        };

        new HttpApiPool.ResponseCallback() {
            @Override
            public void onResponse(HttpApiPool.ApiRequest request, HttpApiPool.ApiResponse response, int status) {
            }
        };

        // Check initial params.
        if ((userLoginId == null) || (id == null) || !id.isNonZero()) {
            throw new IllegalArgumentException("Please create UserNetworkAccount with valid: loginId / userId.");
        }

        loginId = userLoginId;
        userId = id;
    }

    public static class Marker {
    }
}
