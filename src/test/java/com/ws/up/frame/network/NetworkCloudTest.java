/*
 * Drives network creation, renaming, deletion, sharing, transaction sync and update ordering
 * through CoreData's network manager against a local HTTP server, then checks the outcome both in
 * the app's own state and by asking the server directly. The server starts once for the whole
 * class. Before each test its routes are reset, and a fresh random user signs in; the test waits
 * until that sign-in's network reload has finished, so the reload cannot undo a network created
 * later. The call helper acts as either user over raw HTTP, tx builds the transaction records
 * those calls upload, and create waits on the manager's callback.
 */
package com.ws.up.frame.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.ProcCodes;
import com.ws.up.frame.UniId;
import com.ws.utils.ErrorCodes;
import com.ws.utils.HttpApiPool;
import com.ws.utils.TaskPool;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.CloudRoutes;
import standin.server.StandInServer;

/**
 * The network jobs through the app's own code (GlobalNetworkManager, GlobalNetwork, NetworkSharing,
 * NetworkSyncManager) against the cloud stand-in; the other member is played over plain HTTP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // App joins the build with the platform part
public class NetworkCloudTest {
    /**
     * One client serves both users: call writes the acting user's id into each request as
     * accessToken, so the client needs no session of its own.
     */
    private static HttpApiPool raw;
    /**
     * JUnit makes a new instance for each test, so every test gets its own pair of user ids on a
     * server that keeps running across the class.
     */
    private final String me = UUID.randomUUID().toString(), other = UUID.randomUUID().toString();
    private CoreData core;

    @BeforeClass
    public static void startServer() throws Exception {
        // The same URL points the app, through the system properties below, and the raw client at
        // this one server.
        String url = StandInServer.start();
        System.setProperty("standin.api.url", url); // before SysConfig loads
        System.setProperty("standin.api.host", "127.0.0.1");
        raw = new HttpApiPool(new String[]{url});
    }

    @Before
    public void signIn() throws Exception {
        // Clears what earlier tests left on the server, so listings such as the one in
        // createRenameAndDeleteANetwork see only this test's networks.
        CloudRoutes.reset();
        CoreData.appContext = RuntimeEnvironment.getApplication();
        core = CoreData.getInstance();
        String term = UUID.randomUUID().toString();
        core.setLocalId(new UniId(term)); // as AppCore does at start
        core.updateSession("me@example", me, "token", term);
        // The sign-in reloads the user's networks: a list from before a test's create, applied after it, drops the new
        // network here as one the cloud no longer has. The test goes on once that reload's call is sent and done.
        CountDownLatch sent = new CountDownLatch(1);
        // The reload's task is already on the serial pool, so this later task runs, and the latch
        // opens, only once the pool has reached it.
        TaskPool.getSerialPool().post(sent::countDown);
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        // Reaches the app's private static OkHttp client by reflection. It then polls its
        // dispatcher every 20 ms, up to 500 times (about 10 s), until no call is running or
        // queued. If calls remain after that, the loop simply ends; nothing fails.
        Field client = Class.forName("com.ws.utils.http.OkHttpClientImpl").getDeclaredField("client");
        client.setAccessible(true);
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) client.get(null)).dispatcher();
        for (int i = 0; i < 500 && calls.runningCallsCount() + calls.queuedCallsCount() > 0; i++) Thread.sleep(20);
    }

    @Test
    public void createRenameAndDeleteANetwork() throws Exception {
        GlobalNetwork net = create("Home");
        // Method 0 reads the listing as this user. Entry 0 can only be Home because the user is
        // new and the server was reset.
        JSONArray listed = call(0, "network/users/" + me + "/networks/", me, new JSONObject()).getJSONArray("networks");
        assertEquals("Home", listed.getJSONObject(0).getString("name"));

        CompletableFuture<Integer> renamed = new CompletableFuture<>();
        // Passing true makes the rename go to the server; the server-side name is then checked
        // through baseInfo.
        net.setName("Flat", true, (code, reason) -> renamed.complete(code));
        assertEquals(ProcCodes.SUCC, (int) renamed.get(10, TimeUnit.SECONDS));
        assertEquals("Flat", baseInfo(net).getString("name"));

        CompletableFuture<Integer> deleted = new CompletableFuture<>();
        core.networkManager.deleteNetwork(net.getLocalId(), (code, reason, n) -> deleted.complete(code));
        assertEquals(ProcCodes.SUCC, (int) deleted.get(10, TimeUnit.SECONDS));
        assertNull(core.networkManager.getNetwork(net.getLocalId()));
        // A deleted network's baseInfo answer has no networkConfig, so baseInfo hands back the
        // whole response and its rspCode can be read.
        assertEquals(ErrorCodes.ManagementCodes.networkIdNotExist, baseInfo(net).getInt("rspCode"));
    }

    @Test
    public void aChangeFromTheOtherMemberReachesThisOne() throws Exception {
        GlobalNetwork net = create("Home");
        String id = net.getLocalId().toString();
        // The other user must be a member before its uploads below are made on this network.
        letOtherJoin(id);
        String group = UUID.randomUUID().toString();
        JSONObject t = tx(1, "groups/" + group, System.currentTimeMillis(), new JSONObject().put("name", "Kitchen").put("shortId", 5));
        call(2, "network/networks/" + id + "/transactions", other, new JSONObject().put("transactions", new JSONArray().put(t)));
        // a phone's uploads reach the cloud in any order: here a light's group slot 1 before its slot 0
        String light = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        // Slot 0 carries 0xFFFF and arrives after slot 1, so the check below shows the group kept
        // its written slot index rather than a position taken from arrival order.
        JSONArray slots = new JSONArray().put(tx(2, "devices/" + light + "/groupConfig", now, new JSONObject().put("supportedGroups", 8)))
                .put(tx(3, "devices/" + light + "/groupSlots/1", now, new JSONObject().put("shortId", 5)))
                .put(tx(4, "devices/" + light + "/groupSlots/0", now, new JSONObject().put("shortId", 0xFFFF)));
        call(2, "network/networks/" + id + "/transactions", other, new JSONObject().put("transactions", slots));

        // The assertions run right after this call, so the test relies on the sync having applied
        // the uploaded transactions by the time it returns.
        core.networkManager.syncNetwork(net.getLocalId(), net.getNetworkName(), true);
        NetworkConfig.ContentTrans got = core.networkManager.getNetwork(net.getLocalId()).getNodeConfig(new UniId(group));
        assertNotNull(got);
        assertEquals("Kitchen", got.name);
        // the phone holds the group in the light's slot 1, where it was written
        assertEquals(1, core.networkManager.getNetwork(net.getLocalId()).getPendingLinks(new UniId(light)).stream()
                .filter(slot -> slot.shortId == 5).findFirst().get().groupIdx);
    }

    @Test
    public void shareByTokenAndJoin() throws Exception {
        GlobalNetwork net = create("Home");
        NetworkSharing.SharedNetwork share = new NetworkSharing.SharedNetwork(net.getLocalId(), "network.user.role.user");
        CompletableFuture<String> link = new CompletableFuture<>();
        core.account.session.generateShareString(share, "test.package", (code, reason, s) -> link.complete(s));
        assertNotNull(link.get(10, TimeUnit.SECONDS));

        // Method 3 joins as the other user with the share id that generateShareString left on the
        // same share object.
        JSONObject joined = call(3, "network/shares/" + share.shareId, other, new JSONObject());
        assertEquals(net.getLocalId().toString(), joined.getJSONObject("userRoleInfo").getString("networkID"));
        core.networkManager.syncNetwork(net.getLocalId(), net.getNetworkName(), true);
        assertTrue(core.networkManager.getNetwork(net.getLocalId()).hasMember(new UniId(other)));
    }

    @Test
    public void anOlderChangeDoesNotOverwriteANewerOne() throws Exception {
        GlobalNetwork net = create("Home");
        String id = net.getLocalId().toString();
        letOtherJoin(id);
        String group = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        JSONArray txs = new JSONArray()
                .put(tx(1, "groups/" + group, now, new JSONObject().put("name", "New").put("shortId", 6)))
                .put(tx(2, "groups/" + group, now - 60_000, new JSONObject().put("name", "Old").put("shortId", 6)));
        JSONObject rsp = call(2, "network/networks/" + id + "/transactions", other, new JSONObject().put("transactions", txs));
        // The second transaction is 60 s older than the first for the same group; the test expects
        // the server to answer it with rspCode 2.
        assertEquals(2, rsp.getJSONArray("transactions").getJSONObject(1).getInt("rspCode"));
        // this member pulls what the other sent (the push tells it to), newest wins
        for (JSONObject push : CloudRoutes.takePushes(me)) core.handleMessage(push);
        core.networkManager.syncNetwork(net.getLocalId(), net.getNetworkName(), true);
        assertEquals("New", core.networkManager.getNetwork(net.getLocalId()).getNodeConfig(new UniId(group)).name);
    }

    @Test
    public void aDeviceMovedToAnotherShortIdNoLongerHoldsTheOldOne() throws Exception {
        GlobalNetwork net = create("Home");
        UniId light = new UniId(UUID.randomUUID().toString());
        long now = System.currentTimeMillis();
        // Both updates are for the same device. The one with shortId 7 gets occurTime now + 7 and
        // is newer than shortId 5's now + 5, so the device ends on 7 and 5 maps to nothing.
        for (int shortId : new int[]{5, 7}) {
            NetworkConfig.DeviceBaseConfig cfg = new NetworkConfig.DeviceBaseConfig(net.getLocalId());
            cfg.devId = light;
            cfg.shortId = shortId;
            DeviceUpdateRequest update = new DeviceUpdateRequest(net, cfg);
            update.occurTime = now + shortId;
            net.applyUpdate(update);
        }
        assertEquals(light, net.getIdByShortId(7));
        assertNull(net.getIdByShortId(5));
    }

    @Test
    public void anOlderRenameOfADeviceDoesNotOverwriteANewerName() throws Exception {
        GlobalNetwork net = create("Home");
        NetworkConfig.DeviceBaseConfig cfg = new NetworkConfig.DeviceBaseConfig(net.getLocalId());
        cfg.devId = new UniId(UUID.randomUUID().toString());
        cfg.deviceName = "Desk";
        long now = System.currentTimeMillis();
        DeviceUpdateRequest update = new DeviceUpdateRequest(net, cfg);
        update.occurTime = now;
        net.applyUpdate(update);
        ModifyDeviceRequest rename = new ModifyDeviceRequest(net, cfg.devId, new ApiRequestHelper.JsonBuilder().put("name", "Old"), null);
        // Dated 60 s before the update that set "Desk", so applying it must leave that name in
        // place.
        rename.occurTime = now - 60_000;
        net.applyUpdate(rename);
        assertEquals("Desk", net.getConfigOrLocal(cfg.devId).deviceName);
    }

    @Test
    public void aSceneWithoutAShortIdIsSentWithoutOne() throws Exception {
        GlobalNetwork net = create("Home");
        NetworkConfig.NetworkStatusConfig scene = new NetworkConfig.NetworkStatusConfig(net.getLocalId(), new UniId(UUID.randomUUID().toString()), "Evening");
        // The scene config is built without a shortId, so the request's parameters must not
        // contain that key.
        assertNull(new SceneRequest(net, scene).appendParams(new ApiRequestHelper.JsonBuilder()).get("shortId"));
    }

    @Test
    public void findingANetworkRecordKeepsIt() throws Exception {
        GlobalNetwork net = create("Home");
        NetworkConfig.NetworkLoader store = core.networkManager.getNetworkConfigStore();
        assertNotNull(store.findByOwner(net.getOwnerId(), net.getLocalId()));
        // The second lookup must still find the record; the first find must not take it out of the
        // store.
        assertNotNull(store.findByOwner(net.getOwnerId(), net.getLocalId()));
    }

    private static int run(GlobalNetwork net, NetTrans trans) throws Exception {
        CompletableFuture<Integer> done = new CompletableFuture<>();
        trans.setListener((t, code, reason) -> done.complete(code));
        net.events.enqueue(trans);
        return done.get(10, TimeUnit.SECONDS);
    }

    private GlobalNetwork create(String name) throws Exception {
        CompletableFuture<GlobalNetwork> made = new CompletableFuture<>();
        // A failure code completes the future with null, so the assertNotNull below fails at once
        // instead of waiting out the 10 s timeout.
        core.networkManager.createNetwork(name, (code, reason, n) -> made.complete(code == ProcCodes.SUCC ? n : null));
        GlobalNetwork net = made.get(10, TimeUnit.SECONDS);
        assertNotNull(net);
        return net;
    }

    /** The owner (this app's user) shares by token over HTTP; the other user joins with it. */
    private void letOtherJoin(String id) throws Exception {
        String token = UUID.randomUUID().toString();
        JSONObject share = new JSONObject().put("userRoleInfo", new JSONObject().put("networkID", id)
                .put("role", "network.user.role.user").put("shareConfig", new JSONObject().put("type", "temp")));
        // The owner posts the share under a fresh token as a temporary user role with method 2;
        // the other user then joins with method 3 using the same token.
        call(2, "network/shares/" + token, me, share);
        call(3, "network/shares/" + token, other, new JSONObject());
    }

    private JSONObject baseInfo(GlobalNetwork net) throws Exception {
        JSONObject rsp = call(0, "network/networks/" + net.getLocalId() + "/baseInfo", me, new JSONObject());
        // Error answers carry no networkConfig, so the whole response is returned and callers can
        // read its rspCode.
        return rsp.has("networkConfig") ? rsp.getJSONObject("networkConfig") : rsp;
    }

    private static JSONObject tx(long id, String uri, long occurUtc, JSONObject value) throws Exception {
        // The value goes in as a JSON string, not a nested object, and every record is a PUT with
        // ver 0.
        return new JSONObject().put("ver", 0).put("ID", id).put("method", "PUT").put("uri", uri)
                .put("occurUtc", occurUtc).put("value", value.toString());
    }

    private static JSONObject call(int method, String uri, String user, JSONObject params) throws Exception {
        params.put("accessToken", user);
        CompletableFuture<String> body = new CompletableFuture<>();
        raw.send(new HttpApiPool.ApiRequest(new HttpApiPool.ApiMessage.ApiTarget(0, uri, method), params.toString()),
                (request, response, code) -> body.complete(response == null ? "{\"rspCode\":" + code + "}" : response.getBody()));
        return new JSONObject(body.get(10, TimeUnit.SECONDS));
    }
}
