/*
 * Runs a client-side authentication handshake against a remote auth server and keeps the resulting
 * session keys. startAuthentication stores the caller's keys and identifiers in fields of the
 * singleton. performChallengeAuthentication then fetches a server seed, sends an HMAC challenge
 * and checks the gateway's answer. doKeyExchange derives, signs and sends session key material and
 * verifies the gateway's signed reply before filling SessionData. Each HTTP step goes through
 * ApiInvoker with a callback that writes its results into instance fields, while the calling
 * thread waits on a CountDownLatch for at most 30 seconds; doKeyExchangeAsync repeats the exchange
 * without waiting, and every state change is published to an AuthListener through the static
 * authState.
 */
package com.calterex.internal.mesh.client.impl;

import android.util.Base64;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.AuthListener;
import com.calterex.internal.mesh.client.api.MeshSecurityApi;
import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh.client.api.common.EncryptionUtils;
import com.calterex.internal.mesh.client.api.model.AuthSeedResponse;
import com.calterex.internal.mesh.client.api.model.AuthSeedResponseCallback;
import com.calterex.internal.mesh.client.api.model.AuthenticationRequest;
import com.calterex.internal.mesh.client.api.model.AuthenticationResponse;
import com.calterex.internal.mesh.client.api.model.AuthenticationResponseCallback;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.KeyExchangeRequest;
import com.calterex.internal.mesh.client.api.model.KeyExchangeResponse;
import com.calterex.internal.mesh.client.api.model.KeyExchangeResponseCallback;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.spongycastle.util.encoders.Hex;

public class MeshSecurityApiImpl implements MeshSecurityApi {

    /**
     * Length in bytes of derived keys, seeds and truncated MACs; half of it, 8 bytes, sizes the
     * client diversifier.
     */
    public static final int CSR_MESH_API_SECURITY_KEY_SIZE = 16;
    /**
     * Start index used when cutting a 32-byte HMAC-SHA256 output, so copyOfRange(x, 16, 32) keeps
     * its last 16 bytes.
     */
    public static final int CSR_MESH_API_SECURITY_REQUEST_OFFSET = 16;

    //Security Related Status Code
    public static final int CSR_MESH_API_HTTP_OK = 200;
    /**
     * Together with 200, 202 and 204 these are the statuses the request callbacks treat as
     * success; any other code reaches the handler unchanged.
     */
    public static final int CSR_MESH_API_HTTP_CREATED = 201;
    public static final int CSR_MESH_API_HTTP_ACCEPTED = 202;
    public static final int CSR_MESH_API_HTTP_NO_CONTENT = 204;

    public static final int CSR_MESH_API_HTTP_BAD_REQUEST = 400;
    public static final int CSR_MESH_API_HTTP_UNAUTHORIZED = 401;
    public static final int CSR_MESH_API_HTTP_NOT_FOUND = 404;

    public static final int CSR_MESH_API_HTTP_SESSION_EXPIRY = 419;
    public static final int CSR_MESH_API_HTTP_AUTH_EXPIRY = 403;

    public static final int CSR_MESH_API_HTTP_SERVER_ERROR = 500;
    public static final int CSR_MESH_API_HTTP_BAD_GATEWAY = 502;

    /**
     * Upper bound in seconds that each blocking step waits on its latch for the server callback.
     */
    public static final int CSR_MESH_API_SECURITY_REQUEST_TIMEOUT = 30;//30 secs

    /**
     * Comes from EncryptionUtils and sizes the random client IV made for every key exchange, in
     * both the blocking and the async path.
     */
    private static final int ivLen = EncryptionUtils.getIvLen();

    /**
     * Static, so it is shared by every use of the class; the start, renewal and failure-report
     * paths write it and getAuthenticationState reads it.
     */
    private static MeshSecurityApi.AuthenticationState authState = MeshSecurityApi.AuthenticationState.NOT_AUTHENTICATED;

    //common data
    private String applicationCode;//client application code
    /**
     * These three values identify the caller, device and mesh in every request and are set only by
     * startAuthentication; meshId is also hex-decoded in the challenge check.
     */
    private String meshId;//mesh group id
    private String deviceUuid;//device unique identity

    //region Authentication Start Data
    private byte[] dhmKey;
    /**
     * dhmKey keys the session-key and ce-id-hash derivations, and networkKey keys the mesh-id
     * challenge key; the local listener class reads both when its methods run, so they must be set
     * before any derivation.
     */
    private byte[] networkKey;
    //endregion Authentication Start Data

    //region Authenticate Data
    private int authSeedStatus;
    /**
     * authSeedStatus holds 0 on success or the HTTP status reported by the seed callback; authSeed
     * is the decoded server seed, reused by both key exchange paths until the next challenge phase
     * clears it.
     */
    private byte[] authSeed;
    /**
     * Status of the authenticate call, with the same convention: 0 on success, otherwise the
     * server's status.
     */
    private int authStatus;
    /**
     * Mask seed and challenge from the authenticate response; both are inputs to
     * computeChallengeResponse.
     */
    private byte[] authMaskSeed;//gw
    private byte[] gwChallenge;//gw
    /**
     * Holds the HMAC derivations; null until startAuthentication builds it, and both blocking
     * phases throw an ApiException if it is still null.
     */
    private AuthListenerInternal authListenerInternal;
    //endregion Authenticate Data

    //region Key Exchange Data
    private int keyExchangeStatus;
    /**
     * Gateway diversifier, IV and signature from the key exchange response; the signature is
     * checked against an HMAC the client computes from the other two.
     */
    private byte[] gwDiversifier;//gw
    private byte[] gwIv;//gw
    private byte[] gwSignature;//gw
    //endregion Key Exchange Data
    private SessionData sessionData = new SessionData();

    /**
     * Receives every authState change; it may be null, in which case the state is only stored.
     */
    private AuthListener authListener;

    /**
     * Created when the class loads, so getInstance never returns null and all callers share the
     * same fields, keys and session.
     */
    private static MeshSecurityApiImpl instance = new MeshSecurityApiImpl();

    /**
     * The session stays flagged unauthenticated until a key exchange stores fresh keys.
     */
    private MeshSecurityApiImpl() {
        sessionData.setAuthenticated(false);
    }

    public static synchronized MeshSecurityApiImpl getInstance() {
        return instance;
    }

    /**
     * Asks the auth server for a random seed for this device with a bodyless POST, sending the
     * application code as a header. The callback deserializes the body only when it is non-empty,
     * so a success code with an empty body reaches the handler as a null object; a parsed
     * ErrorResponse is passed in both branches. The return value is whatever
     * ApiInvoker.invokeAPIauth returns for the request.
     */
    private int requestAuthSeed
            (String applicationCode, String deviceUseId, final AuthSeedResponseCallback handler) throws ApiException {
        // create path and map variables
        String path = "/random/device/{device_uuid}".replaceAll("\\{format\\}", "json");
        ApiInvoker apiInvoker = ApiInvoker.getInstance();
        // The device UUID goes through apiInvoker.escapeString before it replaces the
        // {device_uuid} placeholder in the path.
        path = path.replaceAll("\\{" + "device_uuid" + "\\}", apiInvoker.escapeString(deviceUseId.toString()));

        // query params
        HashMap<String, String> queryParams = new HashMap<String, String>();
        HashMap<String, String> headerParams = new HashMap<String, String>();

        headerParams.put("CsrmeshApplicationCode", applicationCode);
        headerParams.put("Accept", "application/json");
        String contentType = "application/json";

        Object postBody = null;

        return apiInvoker.invokeAPIauth(
                Config.getAUTHServerUrl(), path, "POST", queryParams, postBody,
                headerParams, contentType, new ApiInvoker.ApiResponseCallback() {
                    @Override
                    public void onResponse(ApiInvoker.ApiResponse response) {
                        try {
                            // Parsed before the status check, so the handler receives the server's
                            // error body whenever one was sent, on success codes too; null
                            // otherwise.
                            ErrorResponse errorResponse = (ErrorResponse) (response.errResponse != null ?
                                    ApiInvoker.deserialize(
                                            response.errResponse, "ErrorResponse", ErrorResponse.class
                                    ) : null);

                            if (response.status == CSR_MESH_API_HTTP_OK
                                    || response.status == CSR_MESH_API_HTTP_CREATED
                                    || response.status == CSR_MESH_API_HTTP_ACCEPTED
                                    || response.status == CSR_MESH_API_HTTP_NO_CONTENT
                                    ) {

                                AuthSeedResponse obj = null;
                                if (response.response.length() > 0)
                                    obj = (AuthSeedResponse) ApiInvoker.deserialize(
                                            response.response, "", AuthSeedResponse.class
                                    );

                                // success is reported to the handler as status 0
                                if (null != handler) {
                                    handler.onAckReceived(obj, 0, response.requestID, errorResponse);
                                }
                            } else {
                                // Any other status is forwarded unchanged with a null response
                                // object, for example a 401 reaches the handler as 401.
                                if (null != handler) {
                                    handler.onAckReceived((
                                            AuthSeedResponse) null, response.status, response.requestID, errorResponse);
                                }
                            }
                        } catch (Exception e) {
                            // rethrown unchanged, also when checked
                            throw sneakyThrow(e);
                        }
                    }
                }
        );
    }

    /**
     * Posts the AuthenticationRequest as the JSON body to /authenticate; statuses and bodies are
     * mapped exactly as in requestAuthSeed, with AuthenticationResponse as the parsed type.
     */
    private int postAuthenticate
            (String applicationCode, AuthenticationRequest body, final AuthenticationResponseCallback handler)
            throws ApiException {

        // create path and map variables
        String path = "/authenticate".replaceAll("\\{format\\}", "json");
        ApiInvoker apiInvoker = ApiInvoker.getInstance();
        // query params
        HashMap<String, String> queryParams = new HashMap<String, String>();
        HashMap<String, String> headerParams = new HashMap<String, String>();

        headerParams.put("CsrmeshApplicationCode", applicationCode);
        headerParams.put("Accept", "application/json");
        String contentType = "application/json";

        Object postBody = body;

        return apiInvoker.invokeAPIauth(
                Config.getAUTHServerUrl(), path, "POST", queryParams, postBody,
                headerParams, contentType, new ApiInvoker.ApiResponseCallback() {
                    @Override
                    public void onResponse(ApiInvoker.ApiResponse response) {
                        try {
                            ErrorResponse errorResponse = (ErrorResponse) (response.errResponse != null ?
                                    ApiInvoker.deserialize(
                                            response.errResponse, "ErrorResponse", ErrorResponse.class
                                    ) : null);

                            if (response.status == CSR_MESH_API_HTTP_OK
                                    || response.status == CSR_MESH_API_HTTP_CREATED
                                    || response.status == CSR_MESH_API_HTTP_ACCEPTED
                                    || response.status == CSR_MESH_API_HTTP_NO_CONTENT
                                    ) {

                                AuthenticationResponse obj = null;
                                if (response.response.length() > 0)
                                    obj = (AuthenticationResponse) ApiInvoker.deserialize(
                                            response.response, "", AuthenticationResponse.class
                                    );

                                // success is reported to the handler as status 0
                                if (null != handler) {
                                    handler.onAckReceived(obj, 0, response.requestID, errorResponse);
                                }
                            } else {
                                if (null != handler) {
                                    handler.onAckReceived((
                                            AuthenticationResponse) null, response.status, response.requestID, errorResponse);
                                }
                            }
                        } catch (Exception e) {
                            // rethrown unchanged, also when checked
                            throw sneakyThrow(e);
                        }
                    }
                }
        );
    }

    /**
     * Posts the signed KeyExchangeRequest to /secrets/exchange and reports through its callback in
     * the same way as the other two requests, parsing KeyExchangeResponse.
     */
    private int postKeyExchange
            (String applicationCode, KeyExchangeRequest body, final KeyExchangeResponseCallback handler)
            throws ApiException {
        // create path and map variables
        String path = "/secrets/exchange".replaceAll("\\{format\\}", "json");
        ApiInvoker apiInvoker = ApiInvoker.getInstance();

        // query params
        HashMap<String, String> queryParams = new HashMap<String, String>();
        HashMap<String, String> headerParams = new HashMap<String, String>();

        headerParams.put("CsrmeshApplicationCode", applicationCode);
        headerParams.put("Accept", "application/json");
        String contentType = "application/json";

        Object postBody = body;

        return apiInvoker.invokeAPIauth(
                Config.getAUTHServerUrl(), path, "POST", queryParams, postBody,
                headerParams, contentType, new ApiInvoker.ApiResponseCallback() {
                    @Override
                    public void onResponse(ApiInvoker.ApiResponse response) {
                        try {
                            ErrorResponse errorResponse = (ErrorResponse) (response.errResponse != null ?
                                    ApiInvoker.deserialize(
                                            response.errResponse, "ErrorResponse", ErrorResponse.class
                                    ) : null);

                            if (response.status == CSR_MESH_API_HTTP_OK
                                    || response.status == CSR_MESH_API_HTTP_CREATED
                                    || response.status == CSR_MESH_API_HTTP_ACCEPTED
                                    || response.status == CSR_MESH_API_HTTP_NO_CONTENT
                                    ) {

                                KeyExchangeResponse obj = null;
                                if (response.response.length() > 0)
                                    obj = (KeyExchangeResponse) ApiInvoker.deserialize(
                                            response.response, "", KeyExchangeResponse.class
                                    );

                                // success is reported to the handler as status 0
                                if (null != handler) {
                                    handler.onAckReceived(obj, 0, response.requestID, errorResponse);
                                }
                            } else {
                                if (null != handler) {
                                    handler.onAckReceived((
                                            KeyExchangeResponse) null, response.status,
                                            response.requestID, errorResponse);
                                }
                            }
                        } catch (Exception e) {
                            // rethrown unchanged, also when checked
                            throw sneakyThrow(e);
                        }
                    }
                }
        );
    }

    /**
     * Resets everything the challenge phase produces, so a new attempt cannot pick up an old seed
     * or gateway challenge; the statuses return to 0, the success value.
     */
    void clearAuthSeedState() {
        authSeed = null;
        authSeedStatus = 0;

        gwChallenge = null;
        authMaskSeed = null;
        authStatus = 0;
    }

    /**
     * Drops the gateway values from the last exchange and calls reset on the shared SessionData.
     * It leaves authSeed untouched, which both key exchange paths still need.
     */
    void clearKeyExchangeState() {
        gwDiversifier = null;
        gwIv = null;
        gwSignature = null;
        keyExchangeStatus = 0;
        getSessionData().reset();
    }

    /**
     * Full wipe used when a new handshake starts: the two stored keys, then the two narrower
     * resets.
     */
    void clearAllState() {
        networkKey = null;
        dhmKey = null;
        clearAuthSeedState();
        clearKeyExchangeState();
    }

    /**
     * Returns size random bytes. It first asks an AES KeyGenerator for a key of size*8 bits seeded
     * from SecureRandom and returns its encoded form; AES keys are 128, 192 or 256 bits, so size
     * 16 fits, while a size such as 8 (64 bits) is rejected, the exception lands in the catch and
     * the buffer is filled by sr.nextBytes instead.
     */
    byte[] generateRandomKey(int size) {
        SecureRandom sr = new SecureRandom();
        byte bytesInBuff[] = new byte[size];

        // Prefer an AES key generator seeded with SecureRandom; fall back to plain SecureRandom bytes.
        try {
            KeyGenerator kg = KeyGenerator.getInstance("AES");
            kg.init(size * 8, sr);
            SecretKey sk = kg.generateKey();
            byte[] keyData = sk.getEncoded();
            bytesInBuff = keyData;
            CSRLog.d(getClass().getSimpleName(), "RandomNumberKG: " + Hex.toHexString(bytesInBuff));

            return bytesInBuff;
        } catch (Exception exception) {
            // Any exception, not only a missing algorithm, is swallowed here; the method still
            // returns size bytes from the fallback.
            CSRLog.d(this.getClass().getSimpleName(), "Info: NoSuchAlgorithmException");
        }
        sr.nextBytes(bytesInBuff);
        CSRLog.d(getClass().getSimpleName(), "RandomNumberSR: " + Hex.toHexString(bytesInBuff));

        return bytesInBuff;
    }

    /**
     * First handshake phase; returns 0 when the gateway's challenge matches the locally computed
     * one and -1 when a request reports a nonzero status or the check fails. The steps must run in
     * this order: the server seed from the first request keys the challenge sent in the second,
     * and the gateway's reply is verified with that same seed and the client seed made here.
     */
    int performChallengeAuthentication() throws ApiException {
        if (null == authListenerInternal) {
            throw new ApiException(408, "Internal listener failure.");
        }
        // Clearing first means a seed or status from an earlier run cannot pass for this run's
        // result.
        clearAuthSeedState();

        //region AuthSeed
        final CountDownLatch signal = new CountDownLatch(1);
        // The callback may run on another thread; it writes authSeedStatus and authSeed before
        // counting down, and countDown happens-before the return of await, so the waiting thread
        // sees those writes.
        requestAuthSeed(applicationCode, deviceUuid, new AuthSeedResponseCallback() {
            @Override
            public void onAckReceived(AuthSeedResponse response, int status ,int requestID, ErrorResponse error) {
                String s = "AuthSeed status: " + status;
                authSeedStatus = status;

                if (status == 0) {
                    s = "AuthSeedBase64: " + response.getAuthSeed();
                    // The seed arrives Base64 encoded and is decoded once here; later requests
                    // re-encode it with NO_WRAP.
                    authSeed = Base64.decode(response.getAuthSeed(), Base64.DEFAULT);
                    s = "AuthSeed: " + Hex.toHexString(authSeed);
                } else {
                    s = "AuthSeed failed! #status: " + status;
                }
                signal.countDown();// notify the count down latch
            }
        });

        try {
            long start = System.currentTimeMillis();

            // Blocks this thread until the callback counts down or 30 seconds pass; an interrupt
            // is turned into an ApiException below.
            if (!signal.await(CSR_MESH_API_SECURITY_REQUEST_TIMEOUT, TimeUnit.SECONDS)) {// wait for callback
                return -1;
            }

            long diff = (System.currentTimeMillis() - start);

            String s = " AuthSeed: response in " + diff + " secs";
        } catch (Exception e) {
            throw new ApiException(408, e.getMessage());
        }

        // A nonzero value is the HTTP status the server returned for the seed request.
        if (authSeedStatus != 0) {
            String s = "Failed! Status: " + authSeedStatus;
            return -1;
        }
        //endregion AuthSeed

        //region Authenticate
        byte[] ceChallengeSeed = new byte[CSR_MESH_API_SECURITY_KEY_SIZE];
        // Fresh client seed for every attempt; it is sent as the auth response seed and used again
        // in computeChallengeResponse, so the same bytes must reach both places.
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(ceChallengeSeed);
        String s = "AuthSeedResponse:" + Hex.toHexString(ceChallengeSeed);

        // Last 16 bytes of HMAC-SHA256 keyed with the mesh-id challenge key, itself derived from
        // networkKey and authSeed, over the "Identify Challenge" label plus the client seed; the
        // value depends on the network key without the key being sent.
        byte[] meshIdChallenge =
                authListenerInternal.getMeshIdChallenge
                        (authSeed, ceChallengeSeed);
        s = "Computed MeshIdChallenge: " + Hex.toHexString(meshIdChallenge);

        final CountDownLatch signalAuth = new CountDownLatch(1);

        // The request carries the client seed, the computed challenge and the server's own seed
        // back, all Base64 with NO_WRAP so no line breaks enter the JSON strings.
        AuthenticationRequest authRequest = new AuthenticationRequest();
        authRequest.setDeviceUuid(deviceUuid);
        authRequest.setMeshId(meshId);
        authRequest.setAuthResponseSeed(Base64.encodeToString(ceChallengeSeed, Base64.NO_WRAP));//ceAuthSeed
        authRequest.setAuthChallenge(Base64.encodeToString(meshIdChallenge, Base64.NO_WRAP));
        authRequest.setAuthSeed(Base64.encodeToString(authSeed, Base64.NO_WRAP));
        s = "Complete Authenticate request: " + authRequest.toString();

        postAuthenticate(applicationCode, authRequest, new AuthenticationResponseCallback() {
            @Override
            public void onAckReceived(AuthenticationResponse response, int status,int requestID , ErrorResponse error) {
                String s = " Authenticate API response - status: " + status;
                authStatus = status;

                if (status == 0) {
                    // Both fields are assigned only on status 0; after a failure they stay null
                    // from clearAuthSeedState.
                    gwChallenge = Base64.decode(response.getResponse(), Base64.NO_WRAP);//gwChallengeBase64
                    authMaskSeed = Base64.decode(response.getAuthMaskSeed(), Base64.NO_WRAP);//authMaskSeedBase64

                    s = " Authenticate API response - GW CHALLENGE: " + Hex.toHexString(gwChallenge);

                    s = " Authenticate API response - AuthMaskSeed: " + Hex.toHexString(authMaskSeed);

                    // Bytes 14 and 15 are the ones computeChallengeResponse masks with MAC output;
                    // reading them requires a challenge of at least 16 bytes.
                    s = " Authenticate API response - Last 2 bytes [14]: " + (gwChallenge[14] & 0xff)
                            + " [15]:" + (gwChallenge[15] & 0xff);
                }
                signalAuth.countDown();// notify the count down latch
            }
        });

        try {
            // Same bounded wait as for the seed; the callback's writes to authStatus, gwChallenge
            // and authMaskSeed are visible once await returns.
            if (!signalAuth.await(CSR_MESH_API_SECURITY_REQUEST_TIMEOUT, TimeUnit.SECONDS)) {// wait for callback
                return -1;
            }
        } catch (Exception e) {
            throw new ApiException(408, e.getMessage());
        }

        if (authStatus != 0) {
            s = "Failed! Status: " + authStatus;
            return -1;
        }

        s = "GW->ReST: Received - AuthResp: " + Hex.toHexString(gwChallenge) +
                "mAuthMaskSeed: " + Hex.toHexString(authMaskSeed);
        // Recomputes the challenge the gateway should have sent from values both sides hold; false
        // means the received challenge differs from the recomputed one, and the phase reports -1.
        boolean computedStatus =
                authListenerInternal.computeChallengeResponse(gwChallenge, authSeed, ceChallengeSeed, authMaskSeed, meshId);
        s = "Computed Channel Response - status: " + computedStatus;

        if (!computedStatus) {
            return -1;
        }
        //endregion Authenticate

        return 0;
    }

    /**
     * Second, blocking handshake phase. It derives a client session key from a random 8-byte
     * diversifier, signs a buffer binding device, mesh, both seeds, the ce-id hash, the IV and the
     * diversifier, posts it, then derives the gateway key from the returned diversifier and
     * accepts only a matching gateway signature. On success both IVs, both keys and zeroed
     * sequence numbers go into SessionData; a nonzero status or a mismatch gives -1.
     */
    public int doKeyExchange() throws ApiException {
        if (null == authListenerInternal) {
            throw new ApiException(408, "Internal listener failure.");
        }
        clearKeyExchangeState();

        //region Generate Diversifier
        byte[] ceDiversifier = generateRandomKey(CSR_MESH_API_SECURITY_KEY_SIZE / 2);
        CSRLog.d(getClass().getSimpleName(), "Diversifier: " + Hex.toHexString(ceDiversifier));
        //endregion

        //region Generate keys
        byte[] SessionKey = authListenerInternal.getSessionKey(ceDiversifier);
        byte[] ceIv = generateRandomKey(ivLen);
        String s = "iv: " + Hex.toHexString(ceIv);
        // Second random seed which, with the server's authSeed, feeds the ce-id hash and is sent
        // in the request.
        byte[] authSeed2 = generateRandomKey(CSR_MESH_API_SECURITY_KEY_SIZE);
        s = "AuthSeed2: " + Hex.toHexString(authSeed2);
        byte[] ceIdHash = authListenerInternal.getCEIdHash(authSeed, authSeed2);

        // truncate to 16 bytes
        ceIdHash = Arrays.copyOfRange(ceIdHash, CSR_MESH_API_SECURITY_REQUEST_OFFSET, ceIdHash.length);
        s = "CeIdhash: " + Hex.toHexString(ceIdHash);
        //endregion

        // Sign of "<Http Method><device_uuid><mesh_id><auth_seed><auth_seed2><ce_id_hash><iv><diversifier>"
        byte[] signData = new byte["POST".getBytes().length + deviceUuid.getBytes().length +
                meshId.getBytes().length + authSeed.length + authSeed2.length +
                ceIdHash.length + ceIv.length + ceDiversifier.length];

        // Fields are packed back to back with no separators or lengths, each copy advancing
        // startPosition by the length just written, so any change of order or content changes the
        // signature. Example: a 36-character device UUID and mesh id with a 16-byte authSeed give
        // 4 + 36 + 36 + 16 + 16 + 16 + ivLen + 8 bytes.
        int startPosition = 0;
        System.arraycopy("POST".getBytes(), 0, signData, startPosition, "POST".getBytes().length);
        startPosition += "POST".getBytes().length;
        System.arraycopy(deviceUuid.getBytes(), 0, signData, startPosition, deviceUuid.getBytes().length);
        startPosition += deviceUuid.getBytes().length;
        System.arraycopy(meshId.getBytes(), 0, signData, startPosition, meshId.getBytes().length);
        startPosition += meshId.getBytes().length;
        System.arraycopy(authSeed, 0, signData, startPosition, authSeed.length);
        startPosition += authSeed.length;
        System.arraycopy(authSeed2, 0, signData, startPosition, authSeed2.length);
        startPosition += authSeed2.length;
        System.arraycopy(ceIdHash, 0, signData, startPosition, ceIdHash.length);
        startPosition += ceIdHash.length;
        System.arraycopy(ceIv, 0, signData, startPosition, ceIv.length);
        startPosition += ceIv.length;
        System.arraycopy(ceDiversifier, 0, signData, startPosition, ceDiversifier.length);
        startPosition += ceDiversifier.length;

        s = "Sign Data: " + Hex.toHexString(signData);

        //region Sign CE Data
        byte[] signature = EncryptionUtils.hmacSHA256(SessionKey, signData);//truncate to 16bytes
        s = "Sign: " + Hex.toHexString(signature);
        // Offset 16 into the 32-byte MAC leaves its last 16 bytes, which is what is sent as the
        // signature.
        signature = Arrays.copyOfRange(signature, CSR_MESH_API_SECURITY_REQUEST_OFFSET, signature.length);
        s = "Signature: " + Hex.toHexString(signature);
        //endregion

        //region Send it
        KeyExchangeRequest keyExchangeRequest = new KeyExchangeRequest();
        // Every value the signature covers, apart from the HTTP method itself, is sent Base64
        // encoded with NO_WRAP, so the receiver gets each input to signData.
        keyExchangeRequest.setDeviceUuid(deviceUuid);
        keyExchangeRequest.setMeshId(meshId);
        keyExchangeRequest.setAuthSeed(Base64.encodeToString(authSeed, Base64.NO_WRAP));//CE->ReST authSeedBase64
        keyExchangeRequest.setAuthSeed2(Base64.encodeToString(authSeed2, Base64.NO_WRAP));//CE->ReST authSeed2Base64
        keyExchangeRequest.setCeidHash(Base64.encodeToString(ceIdHash, Base64.NO_WRAP));
        keyExchangeRequest.setInitialVector(Base64.encodeToString(ceIv, Base64.NO_WRAP));//CE->ReST ivBase64
        keyExchangeRequest.setSignature(Base64.encodeToString(signature, Base64.NO_WRAP));
        keyExchangeRequest.setDiversifier(Base64.encodeToString(ceDiversifier, Base64.NO_WRAP));//CE->ReST DiversifierBase64

        final CountDownLatch signalKeyEx = new CountDownLatch(1);
        // The callback only decodes and stores the gateway's diversifier, IV and signature;
        // verification happens on this thread after the latch opens.
        postKeyExchange(applicationCode, keyExchangeRequest, new KeyExchangeResponseCallback() {
            @Override
            public void onAckReceived(KeyExchangeResponse response, int status ,int requestID, ErrorResponse error) {
                String s = " onAckReceived: " + status;
                keyExchangeStatus = status;

                if (status == 0) {
                    gwDiversifier = Base64.decode(response.getDiversifier().getBytes(), Base64.DEFAULT);//divergbase64
                    gwIv = Base64.decode(response.getInitialVector().getBytes(), Base64.DEFAULT);//ivgwbase64
                    gwSignature = Base64.decode(response.getSignature().getBytes(), Base64.DEFAULT);//sign

                    s = "mDivGW: " + Hex.toHexString(gwDiversifier);
                    s = "mIvGW: " + Hex.toHexString(gwIv);
                    s = "mSignature: " + Hex.toHexString(gwSignature);
                }
                signalKeyEx.countDown();// notify the count down latch
            }
        });

        try {
            // Same bounded wait as in the challenge phase.
            if (!signalKeyEx.await(CSR_MESH_API_SECURITY_REQUEST_TIMEOUT, TimeUnit.SECONDS)) {// wait for callback
                return -1;
            }
        } catch (Exception e) {
            throw new ApiException(408, e.getMessage());
        }

        // Nonzero means the server answered the exchange request with a non-success status.
        if (keyExchangeStatus != 0) {
            s = "Key Exchange Failed! Status: " + authStatus;
            return -1;
        }
        //endregion

        //region Compute session key
        byte[] sessionKeyGW;
        // Same derivation as the client key but from the gateway's diversifier, so each direction
        // gets its own key.
        sessionKeyGW = authListenerInternal.getSessionKey(gwDiversifier);
        s = " SessionKey GW: " + Hex.toHexString(sessionKeyGW);
        //endregion

        //region Build payload for signature
        //Sign of concat(<Http Method><gw_diversifier><gw_iv>)
        byte[] signBuffer = new byte["POST".getBytes().length + gwIv.length
                + gwDiversifier.length];

        // Reuses startPosition for a new layout of "POST", gwDiversifier, then gwIv; with an
        // 8-byte diversifier and a 16-byte IV the buffer is 4 + 8 + 16 = 28 bytes.
        startPosition = 0;
        System.arraycopy("POST".getBytes(), 0, signBuffer, startPosition, "POST".getBytes().length);
        startPosition += "POST".getBytes().length;
        System.arraycopy(gwDiversifier, 0, signBuffer, startPosition, gwDiversifier.length);
        startPosition += gwDiversifier.length;
        System.arraycopy(gwIv, 0, signBuffer, startPosition, gwIv.length);

        s = "signBuffer: " + Hex.toHexString(signBuffer);
        //endregion

        //region Check Signature
        byte[] signDataGW = EncryptionUtils.hmacSHA256(sessionKeyGW, signBuffer);
        s = "signDataGW32: " + Hex.toHexString(signDataGW);

        // Compared against the 16 bytes the gateway sent, so the truncation must keep the same
        // half of the MAC.
        signDataGW = Arrays.copyOfRange(signDataGW, CSR_MESH_API_SECURITY_REQUEST_OFFSET, signDataGW.length);//truncate to 16bytes
        s = "signDataGW16: " + Hex.toHexString(signDataGW);

        // Arrays.equals also fails when lengths differ, so a gateway signature of any length other
        // than 16 never matches.
        if (!Arrays.equals(gwSignature, signDataGW)) {
            return -1;
        }
        //endregion

        //region Store
        sessionData.setIvCE(ceIv);
        // Reached only after the signature matches; sequence numbers restart at 0 in both
        // directions with every new key pair, and the session is flagged authenticated.
        sessionData.setIvGW(gwIv);
        sessionData.setKeyCE(SessionKey);
        sessionData.setKeyGW(sessionKeyGW);
        sessionData.setSeqNoCE(0);
        sessionData.setSeqNoGW(0);
        sessionData.setAuthenticated(true);
        sessionData.setDeviceUUID(this.deviceUuid);
        //endregion

        return 0;
    }

    /*
        Renews the session: sends a new key exchange request and finishes in the response callback.
        The state goes to AUTHENTICATION_INPROGRESS, then to AUTHENTICATED or AUTHENTICATION_FAILED,
        and each change is reported to the AuthListener.
     */
    public void doKeyExchangeAsync()
            throws ApiException {

        // The in-progress state is published before any check, so when required data is missing
        // listeners see a start followed straight away by a failure.
        authState = MeshSecurityApi.AuthenticationState.AUTHENTICATION_INPROGRESS;
        if (null != authListener)
            authListener.notifyAuthenticationState(authState);

        CSRLog.d(this.getClass().getSimpleName(), " ~~~~~~~~~ Session renewal start ~~~~~~~~~");
        String s;
        // Checks the values startAuthentication stored; meshId, deviceUuid and applicationCode
        // must be non-empty, and authSeed from a successful challenge phase must be present.
        if ((null == authListenerInternal)
                || (null == authSeed)
                || (meshId.isEmpty())
                || (deviceUuid.isEmpty())
                || (applicationCode.isEmpty())
                ) {
            s = "Required data - MeshId, AppId, DeviceId or Listener missing.";
            CSRLog.d(this.getClass().getSimpleName(), s);
            authState = MeshSecurityApi.AuthenticationState.AUTHENTICATION_FAILED;
            if (null != authListener)
                authListener.notifyAuthenticationState(authState);
            return;
        }

        // Leaves authSeed in place, so the renewal signs with the seed from the last challenge
        // phase.
        clearKeyExchangeState();

        //region Generate Diversifier
        byte[] ceDiversifier = generateRandomKey(CSR_MESH_API_SECURITY_KEY_SIZE / 2);
        CSRLog.d(getClass().getSimpleName(), "Diversifier: " + Hex.toHexString(ceDiversifier));
        //endregion

        //region Generate keys
        byte[] SessionKey = authListenerInternal.getSessionKey(ceDiversifier);
        byte[] ceIv = generateRandomKey(ivLen);
        s = "ivCE: " + Hex.toHexString(ceIv);
        byte[] authSeed2 = generateRandomKey(CSR_MESH_API_SECURITY_KEY_SIZE);
        s = "AuthSeed2: " + Hex.toHexString(authSeed2);
        byte[] ceIdHash = authListenerInternal.getCEIdHash(authSeed, authSeed2);

        // truncate to 16 bytes
        ceIdHash = Arrays.copyOfRange(ceIdHash, CSR_MESH_API_SECURITY_REQUEST_OFFSET, ceIdHash.length);
        s = "CeIdhash: " + Hex.toHexString(ceIdHash);
        //endregion

        // Sign of "<Http Method><device_uuid><mesh_id><auth_seed><auth_seed2><ce_id_hash><iv><diversifier>"
        byte[] signData = new byte["POST".getBytes().length + deviceUuid.getBytes().length +
                meshId.getBytes().length + authSeed.length + authSeed2.length +
                ceIdHash.length + ceIv.length + ceDiversifier.length];

        int startPosition = 0;
        System.arraycopy("POST".getBytes(), 0, signData, startPosition, "POST".getBytes().length);
        startPosition += "POST".getBytes().length;
        System.arraycopy(deviceUuid.getBytes(), 0, signData, startPosition, deviceUuid.getBytes().length);
        startPosition += deviceUuid.getBytes().length;
        System.arraycopy(meshId.getBytes(), 0, signData, startPosition, meshId.getBytes().length);
        startPosition += meshId.getBytes().length;
        System.arraycopy(authSeed, 0, signData, startPosition, authSeed.length);
        startPosition += authSeed.length;
        System.arraycopy(authSeed2, 0, signData, startPosition, authSeed2.length);
        startPosition += authSeed2.length;
        System.arraycopy(ceIdHash, 0, signData, startPosition, ceIdHash.length);
        startPosition += ceIdHash.length;
        System.arraycopy(ceIv, 0, signData, startPosition, ceIv.length);
        startPosition += ceIv.length;
        System.arraycopy(ceDiversifier, 0, signData, startPosition, ceDiversifier.length);
        startPosition += ceDiversifier.length;

        s = "Sign Data: " + Hex.toHexString(signData);

        //region Sign CE Data
        byte[] signature = EncryptionUtils.hmacSHA256(SessionKey, signData);//truncate to 16bytes
        s = "Sign: " + Hex.toHexString(signature);
        signature = Arrays.copyOfRange(signature, CSR_MESH_API_SECURITY_REQUEST_OFFSET, signature.length);
        s = "Signature: " + Hex.toHexString(signature);
        //endregion

        //region Send it
        KeyExchangeRequest keyExchangeRequest = new KeyExchangeRequest();
        keyExchangeRequest.setDeviceUuid(deviceUuid);
        keyExchangeRequest.setMeshId(meshId);
        keyExchangeRequest.setAuthSeed(Base64.encodeToString(authSeed, Base64.NO_WRAP));//CE->ReST authSeedBase64
        keyExchangeRequest.setAuthSeed2(Base64.encodeToString(authSeed2, Base64.NO_WRAP));//CE->ReST authSeed2Base64
        keyExchangeRequest.setCeidHash(Base64.encodeToString(ceIdHash, Base64.NO_WRAP));
        keyExchangeRequest.setInitialVector(Base64.encodeToString(ceIv, Base64.NO_WRAP));//CE->ReST ivBase64
        keyExchangeRequest.setSignature(Base64.encodeToString(signature, Base64.NO_WRAP));
        keyExchangeRequest.setDiversifier(Base64.encodeToString(ceDiversifier, Base64.NO_WRAP));//CE->ReST DiversifierBase64
        // Unlike doKeyExchange, the client IV and key are written to SessionData before the
        // request is sent; the gateway half is written only after verification in the callback.
        sessionData.setIvCE(ceIv);
        sessionData.setKeyCE(SessionKey);

        // Returns right after sending; this callback verifies the gateway signature and sets
        // authState to AUTHENTICATED or AUTHENTICATION_FAILED, notifying the listener in every
        // branch.
        postKeyExchange(applicationCode, keyExchangeRequest, new KeyExchangeResponseCallback() {
            @Override
            public void onAckReceived(KeyExchangeResponse response, int status ,int requestID, ErrorResponse error) {
                String s = " onAckReceived: " + status;
                keyExchangeStatus = status;

                if (status == 0) {
                    gwDiversifier = Base64.decode(response.getDiversifier().getBytes(), Base64.DEFAULT);//divergbase64
                    gwIv = Base64.decode(response.getInitialVector().getBytes(), Base64.DEFAULT);//ivgwbase64
                    gwSignature = Base64.decode(response.getSignature().getBytes(), Base64.DEFAULT);//sign

                    s = "mDivGW: " + Hex.toHexString(gwDiversifier);
                    s = "mIvGW: " + Hex.toHexString(gwIv);
                    s = "mSignature: " + Hex.toHexString(gwSignature);

                    //region Compute session key
                    byte[] sessionKeyGW;
                    // getSessionKey declares ApiException, which onAckReceived cannot throw, so
                    // any failure is wrapped in a new ApiException and thrown through sneakyThrow.
                    try {
                        sessionKeyGW = authListenerInternal.getSessionKey(gwDiversifier);
                        s = " SessionKey GW: " + Hex.toHexString(sessionKeyGW);
                    } catch (Exception e) {
                        throw sneakyThrow(new ApiException(400, e.getMessage()));
                    }
                    //endregion
                    //region Build payload for signature
                    //Sign of concat(<Http Method><gw_diversifier><gw_iv>)
                    byte[] signBuffer = new byte["POST".getBytes().length + gwIv.length
                            + gwDiversifier.length];

                    int startPosition = 0;
                    System.arraycopy("POST".getBytes(), 0, signBuffer, startPosition, "POST".getBytes().length);
                    startPosition += "POST".getBytes().length;
                    System.arraycopy(gwDiversifier, 0, signBuffer, startPosition, gwDiversifier.length);
                    startPosition += gwDiversifier.length;
                    System.arraycopy(gwIv, 0, signBuffer, startPosition, gwIv.length);

                    s = "signBuffer: " + Hex.toHexString(signBuffer);
                    //endregion

                    //region Check Signature
                    byte[] signDataGW = EncryptionUtils.hmacSHA256(sessionKeyGW, signBuffer);
                    s = "signDataGW32: " + Hex.toHexString(signDataGW);

                    signDataGW = Arrays.copyOfRange(signDataGW, CSR_MESH_API_SECURITY_REQUEST_OFFSET, signDataGW.length);//truncate to 16bytes
                    s = "signDataGW16: " + Hex.toHexString(signDataGW);

                    // On a mismatch the gateway key and IV are not stored and the method returns
                    // after reporting failure.
                    if (!Arrays.equals(gwSignature, signDataGW)) {
                        authState = MeshSecurityApi.AuthenticationState.AUTHENTICATION_FAILED;
                        if (null != authListener)
                            authListener.notifyAuthenticationState(authState);
                        return;
                    }
                    //endregion

                    //region Store
                    sessionData.setIvGW(gwIv);
                    sessionData.setKeyGW(sessionKeyGW);
                    sessionData.setSeqNoCE(0);
                    sessionData.setSeqNoGW(0);
                    sessionData.setAuthenticated(true);
                    sessionData.setDeviceUUID(MeshSecurityApiImpl.this.deviceUuid);
                    //endregion
                    CSRLog.d(MeshSecurityApiImpl.this.getClass().getSimpleName(), " ~~~~~~~~~ Session renewal done ~~~~~~~~~");
                    // AUTHENTICATED is set only after SessionData holds the keys and IVs for both
                    // directions.
                    authState = MeshSecurityApi.AuthenticationState.AUTHENTICATED;
                    if (null != authListener)
                        authListener.notifyAuthenticationState(authState);
                } else {
                    // Any nonzero status, whatever the server's reason, ends as
                    // AUTHENTICATION_FAILED.
                    authState = MeshSecurityApi.AuthenticationState.AUTHENTICATION_FAILED;
                    if (null != authListener)
                        authListener.notifyAuthenticationState(authState);
                }
            }
        });
        //endregion
    }

    /**
     * Returns the last state written by any of the handshake, renewal or failure-report paths.
     */
    public synchronized MeshSecurityApi.AuthenticationState getAuthenticationState() {
        return authState;
    }

    /**
     * Returns the field itself, the one object that the key exchange paths fill and reset in
     * place.
     */
    public SessionData getSessionData() {
        return sessionData;
    }

    /**
     * Moves to AUTHENTICATION_EXPIRED and notifies, unless a handshake or renewal is in progress,
     * so a failure reported mid-handshake does not replace the in-progress state.
     */
    public void reportAuthFailure() {

        if (authState != MeshSecurityApi.AuthenticationState.AUTHENTICATION_INPROGRESS) {
            authState = MeshSecurityApi.AuthenticationState.AUTHENTICATION_EXPIRED;
            if (null != authListener)
                authListener.notifyAuthenticationState(authState);
        }
    }

    /**
     * Full blocking handshake, synchronized on the singleton. It builds the derivation helper,
     * validates device id, mesh id and both keys, wipes all state, stores the inputs, then runs
     * performChallengeAuthentication and doKeyExchange in that order. Returns 0 with
     * AUTHENTICATED, or -1 with NOT_AUTHENTICATED when either phase fails; an ApiException from
     * either phase reaches the caller with no further state change.
     */
    public synchronized int startAuthentication(String appCode, String devID, String groupID, byte[] netKey, byte[] dh, AuthListener listener)
            throws ApiException {

        // Local class whose methods read the enclosing instance's networkKey and dhmKey when
        // called, not when built, so they always use the keys most recently stored by
        // startAuthentication.
        class AuthListenerImpl implements AuthListenerInternal {
            private final String tag = MeshSecurityApiImpl.class.getSimpleName();

            /**
             * HMAC-SHA256 keyed with networkKey over theAuthSeed followed by the 22-byte label
             * "Identify Challenge Key"; for a 16-byte seed the input is 38 bytes, and the full
             * 32-byte result serves as a key.
             */
            private byte[] computeMeshIdChallengeKey(byte[] theAuthSeed) throws ApiException {
                try {
                    byte[] identifyChallengeData = new String("Identify Challenge Key").getBytes("UTF-8");
                    String s = "mNetWorkKey: " + Hex.toHexString(networkKey);
                    byte[] authSeedIdentifyChallengeKey = new byte[theAuthSeed.length + identifyChallengeData.length];
                    System.arraycopy(theAuthSeed, 0, authSeedIdentifyChallengeKey, 0, theAuthSeed.length);
                    System.arraycopy(identifyChallengeData, 0, authSeedIdentifyChallengeKey, theAuthSeed.length, identifyChallengeData.length);
                    byte[] meshIdChallengeKey = EncryptionUtils.hmacSHA256(networkKey, authSeedIdentifyChallengeKey);
                    s = "meshIDChallengeKey:" + Hex.toHexString(meshIdChallengeKey);
                    return meshIdChallengeKey;
                } catch (Exception e) {
                    String errMssg = "Exception in getMeshIdChallengeKey: " + e.toString();
                    // Any exception here, as in every derivation below, is rethrown as an
                    // ApiException carrying the cause's message.
                    throw new ApiException(400, e.getMessage());
                }
            }

            /**
             * Key for the ce-id hash: HMAC-SHA256 keyed with the auth seed over the 17-byte label
             * "Shared Secret Key" followed by dhmKey, so the result depends on both the server
             * seed and the DHM key.
             */
            private byte[] computeCeIdHashKey(byte[] theAuthSeed) throws ApiException {
                try {
                    byte[] sharedSecretKeyData = new String("Shared Secret Key").getBytes("UTF-8");
                    byte[] authSeedIdentifyChallengeKey = new byte[sharedSecretKeyData.length + dhmKey.length];

                    System.arraycopy(sharedSecretKeyData, 0, authSeedIdentifyChallengeKey, 0, sharedSecretKeyData.length);
                    System.arraycopy(dhmKey, 0, authSeedIdentifyChallengeKey, sharedSecretKeyData.length, dhmKey.length);

                    String s = "ceIDHashKey Data: " + Hex.toHexString(authSeedIdentifyChallengeKey);
                    byte[] ceIDHashKey = EncryptionUtils.hmacSHA256(theAuthSeed, authSeedIdentifyChallengeKey);
                    s = "ceIDHashKey: " + Hex.toHexString(ceIDHashKey);
                    return ceIDHashKey;
                } catch (Exception e) {
                    String errMssg = "Exception in ceIDHashKey: " + e.toString();
                    throw new ApiException(400, e.getMessage());
                }
            }

            /**
             * Rebuilds the expected gateway challenge and compares it with gwChallenge. The MAC
             * input is "Identify Response" (17 bytes), authSeed, the client seed and authMaskSeed
             * in that order, keyed with the mesh-id challenge key. The expected value is the
             * hex-decoded mesh id with byte 14 XORed with MAC byte 30 and byte 15 with MAC byte
             * 31; for example 0x12 XOR 0xF0 gives 0xE2.
             */
            @Override
            public Boolean computeChallengeResponse(byte[] gwChallenge, byte[] authSeed, byte[] ceAuthSeed
                    , byte[] authMaskSeed, String meshId) throws ApiException {
                try {
                    byte[] ceMeshIdChallengeKeyGenerated = computeMeshIdChallengeKey(authSeed);
                    //Compute response

                    byte[] byteArray = "Identify Response".getBytes("UTF-8");
                    byte[] ceComputedResponseData = new byte[byteArray.length + authSeed.length + ceAuthSeed.length + authMaskSeed.length];
                    System.arraycopy(byteArray, 0, ceComputedResponseData, 0, byteArray.length);
                    System.arraycopy(authSeed, 0, ceComputedResponseData, byteArray.length, authSeed.length);
                    System.arraycopy(ceAuthSeed, 0, ceComputedResponseData, byteArray.length + authSeed.length, ceAuthSeed.length);
                    System.arraycopy(authMaskSeed, 0, ceComputedResponseData, byteArray.length + authSeed.length + ceAuthSeed.length, authMaskSeed.length);

                    String s = "CE computedResponse content: " + Hex.toHexString(ceComputedResponseData) + " len: " + ceComputedResponseData.length;
                    s = "CE computedResponse meshIDChallengeKey: " + Hex.toHexString(ceMeshIdChallengeKeyGenerated);
                    byte[] ceMeshIdChallenge = EncryptionUtils.hmacSHA256(ceMeshIdChallengeKeyGenerated, ceComputedResponseData);
                    s = "CE computedResponse Challenge: " + Hex.toHexString(ceMeshIdChallenge);
                    //Truncate to 16 bytes
                    byte[] truncatedCeMeshIdChallenge = new byte[16];
                    System.arraycopy(ceMeshIdChallenge, CSR_MESH_API_SECURITY_REQUEST_OFFSET, truncatedCeMeshIdChallenge, 0, 16);
                    // Removing dashes leaves plain hex; a mesh id in the dashed 8-4-4-4-12 form
                    // becomes 32 hex digits and 16 bytes, and indexes 14 and 15 need at least 16.
                    byte[] meshIdHex = EncryptionUtils.hexStringToByteArray(meshId.replaceAll("-", ""));
                    s = "MeshID(Hex)  : " + Hex.toHexString(meshIdHex);
                    meshIdHex[14] = (byte) (meshIdHex[14] ^ ceMeshIdChallenge[30]);
                    meshIdHex[15] = (byte) (meshIdHex[15] ^ ceMeshIdChallenge[31]);
                    s = "14 XOR: " + meshIdHex[14];
                    s = "15 XOR: " + meshIdHex[15];
                    s = "CE Hex Challenge: " + Hex.toHexString(meshIdHex);

                    // Arrays.equals also requires equal lengths, so a gateway challenge longer or
                    // shorter than the decoded id never matches.
                    if (Arrays.equals(meshIdHex, gwChallenge)) return true;

                    return false;
                } catch (Exception e) {
                    String errMssg = "Exception in Challenge Response Verification: " + e.toString();
                    throw new ApiException(400, e.getMessage());
                }
            }

            /**
             * Returns the full 32-byte HMAC-SHA256, keyed with the ce-id hash key, over "Shared
             * Secret" (13 bytes) followed by authSeed2; callers keep only its last 16 bytes.
             */
            @Override
            public byte[] getCEIdHash(byte[] authSeed, byte[] authSeed2) throws ApiException {
                try {
                    byte[] ceIDHashKey = computeCeIdHashKey(authSeed);

                    byte[] ceIDHashKeyChallenge = ("Shared Secret").getBytes();
                    byte[] authSeedIdentifyChallenge = new byte[ceIDHashKeyChallenge.length + authSeed2.length];
                    System.arraycopy(ceIDHashKeyChallenge, 0, authSeedIdentifyChallenge, 0, ceIDHashKeyChallenge.length);
                    System.arraycopy(authSeed2, 0, authSeedIdentifyChallenge, ceIDHashKeyChallenge.length, authSeed2.length);

                    String s = "CeidHashChallenge Data: " + Hex.toHexString(authSeedIdentifyChallenge);
                    byte[] ceIDHashChallenge = EncryptionUtils.hmacSHA256(ceIDHashKey, authSeedIdentifyChallenge);
                    s = "ceIDHashChallenge Key: " + Hex.toHexString(ceIDHashChallenge);
                    return ceIDHashChallenge;
                } catch (Exception e) {
                    String errMssg = "Exception in ceIDHashChallenge: " + e.toString();
                    throw new ApiException(400, e.getMessage());
                }
            }

            /**
             * Builds the client's challenge for the authenticate request: HMAC-SHA256 with the
             * mesh-id challenge key over "Identify Challenge" (18 bytes) plus the client seed,
             * keeping bytes 16 to 31.
             */
            @Override
            public byte[] getMeshIdChallenge(byte[] authSeed, byte[] ceAuthSeed) throws ApiException {
                try {
                    byte[] meshIdChKey = computeMeshIdChallengeKey(authSeed);
                    byte[] meshIDChallengeData = new String("Identify Challenge").getBytes("UTF-8");
                    byte[] authSeedMeshIdentifyChallenge = new byte[meshIDChallengeData.length + ceAuthSeed.length];
                    System.arraycopy(meshIDChallengeData, 0, authSeedMeshIdentifyChallenge, 0, meshIDChallengeData.length);
                    System.arraycopy(ceAuthSeed, 0, authSeedMeshIdentifyChallenge, meshIDChallengeData.length, ceAuthSeed.length);

                    byte[] meshIdChallenge = new byte[16];
                    byte[] meshIdChallengeTmp = EncryptionUtils.hmacSHA256(meshIdChKey, authSeedMeshIdentifyChallenge);

                    String s = "meshIDChallenge Data: " + Hex.toHexString(meshIdChallengeTmp);
                    System.arraycopy(meshIdChallengeTmp, CSR_MESH_API_SECURITY_REQUEST_OFFSET, meshIdChallenge, 0, CSR_MESH_API_SECURITY_KEY_SIZE);

                    s = "meshIDChallenge: " + Hex.toHexString(meshIdChallengeTmp);
                    return meshIdChallenge;
                } catch (Exception e) {
                    String errMssg = "Exception in meshIDChallenge: " + e.toString();
                    throw new ApiException(400, e.getMessage());
                }
            }

            /**
             * Used for both directions, once with the client's diversifier and once with the
             * gateway's. The input is "Session Key" (11 bytes) plus the diversifier, 19 bytes for
             * an 8-byte diversifier; unlike the other truncated MACs, the first 16 bytes are kept
             * here rather than the last.
             */
            @Override
            public byte[] getSessionKey(byte[] diversifier) throws ApiException {

                try {
                    byte[] sessionKeyData = new String("Session Key").getBytes();
                    byte[] sessionKeyTmp = new byte[sessionKeyData.length + diversifier.length];
                    System.arraycopy(sessionKeyData, 0, sessionKeyTmp, 0, sessionKeyData.length);
                    System.arraycopy(diversifier, 0, sessionKeyTmp, sessionKeyData.length, diversifier.length);

                    byte[] sessionKeyTemp = EncryptionUtils.hmacSHA256(dhmKey, sessionKeyTmp);
                    byte[] sessionKey = new byte[16];
                    System.arraycopy(sessionKeyTemp, 0, sessionKey, 0, CSR_MESH_API_SECURITY_KEY_SIZE);
                    String s = "SessionKey:" + Hex.toHexString(sessionKey);
                    return sessionKey;
                } catch (Exception e) {
                    String errMssg = "Exception in SessionKey: " + e.toString();
                    throw new ApiException(400, e.getMessage());
                }
            }
        }

        // Built before the parameter checks, so the helper is replaced even when a check below
        // throws.
        authListenerInternal = new AuthListenerImpl();

        // These checks throw IllegalArgumentException, not ApiException, and run before any state
        // is cleared, so a rejected call leaves the previous keys, seeds and session intact.
        if (devID == null || devID.isEmpty()) {
            throw new IllegalArgumentException("Invalid parameter: Device UUID");
        }

        if (groupID == null || groupID.isEmpty()) {
            throw new IllegalArgumentException("Invalid parameter: Mesh ID");
        }
        if (netKey == null || netKey.length == 0) {
            throw new IllegalArgumentException("Invalid parameter: Network Key");
        }
        if (dh == null || dh.length == 0) {
            throw new IllegalArgumentException("Invalid parameter: DHM Key");
        }

        CSRLog.d(this.getClass().getSimpleName(), " ~~~~~~~~~ Authentication start ~~~~~~~~~");

        // Wipes keys, seeds and the session so nothing from an earlier handshake mixes with this
        // one.
        clearAllState();

        authListener = listener;
        this.networkKey = netKey;
        this.dhmKey = dh;
        this.applicationCode = appCode;
        this.deviceUuid = devID;
        this.meshId = groupID;

        // The listener is stored before this notification, so the new caller's listener is the one
        // that sees the in-progress state.
        authState = MeshSecurityApi.AuthenticationState.AUTHENTICATION_INPROGRESS;
        if (null != authListener)
            authListener.notifyAuthenticationState(authState);

        // The order matters: the key exchange signs with the authSeed the challenge phase stored.
        if (0 != performChallengeAuthentication()) {
            authState = MeshSecurityApi.AuthenticationState.NOT_AUTHENTICATED;
            if (null != authListener)
                authListener.notifyAuthenticationState(authState);

            CSRLog.d(this.getClass().getSimpleName(), "~~~~~~~~~ Authentication failed ~~~~~~~~~");
            return -1;
        }

        if (0 != doKeyExchange()) {
            authState = MeshSecurityApi.AuthenticationState.NOT_AUTHENTICATED;
            if (null != authListener)
                authListener.notifyAuthenticationState(authState);

            CSRLog.d(this.getClass().getSimpleName(), "~~~~~~~~~ Authentication failed ~~~~~~~~~");
            return -1;
        }
        CSRLog.d(this.getClass().getSimpleName(), "~~~~~~~~~ Authentication done ~~~~~~~~~");

        authState = MeshSecurityApi.AuthenticationState.AUTHENTICATED;
        if (null != authListener)
            authListener.notifyAuthenticationState(authState);
        return 0;
    }

    // Throws the given throwable unchanged, also a checked one that the caller cannot declare.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no ClassCastException is raised and the
        // original throwable, checked or not, leaves the method; callers write throw
        // sneakyThrow(e) only so the compiler sees a statement that ends the path.
        throw (T) thrown;
    }
}
