package standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ws.utils.HttpApiPool;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The cloud stand-in's rules, reached the way the app reaches SysConfig.apiUrl (HttpApiPool: the user
 * id as accessToken, GET/DELETE bodies in ?body=): networks, transactions between members, sharing
 * and joining, deletion.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // App joins the build with the platform part
public class CloudRoutesTest {
    private static HttpApiPool pool;
    private final String owner = UUID.randomUUID().toString(), other = UUID.randomUUID().toString();
    private final String net = UUID.randomUUID().toString();

    @BeforeClass
    public static void startServer() throws Exception {
        pool = new HttpApiPool(new String[]{StandInServer.start()});
    }

    @Before
    public void createNetwork() throws Exception {
        CloudRoutes.reset();
        JSONObject info = new JSONObject().put("networkID", net).put("name", "Home").put("userGroupID", net)
                .put("keyInfo", new JSONArray().put(new JSONObject().put("keyID", "GLK1").put("keyType", "std.aes.cbc.128").put("key", "AAEC")));
        JSONObject rsp = call(2, "network/networks/" + net, owner, new JSONObject().put("networkInfo", info));
        assertEquals(0, rsp.getInt("rspCode"));
        assertEquals(owner, rsp.getJSONObject("networkInfo").getString("ownerID"));
    }

    @Test
    public void networksAreListedForTheirMembersOnly() throws Exception {
        assertEquals(1, call(0, "network/users/" + owner + "/networks/", owner, new JSONObject()).getJSONArray("networks").length());
        assertEquals(0, call(0, "network/users/" + other + "/networks/", other, new JSONObject()).getJSONArray("networks").length());
        assertEquals(CloudRoutes.NO_ACCESS, call(0, "network/networks/" + net + "/configInfo", other, new JSONObject()).getInt("rspCode"));
        JSONObject keys = call(0, "network/networks/" + net + "/configInfo", owner, new JSONObject())
                .getJSONObject("networkConfig").getJSONArray("keyInfo").getJSONObject(0);
        assertEquals("GLK1", keys.getString("keyId"));
    }

    @Test
    public void transactionsReachTheOtherMemberAndBuildTheSnapshot() throws Exception {
        shareAndJoin();
        String dev = UUID.randomUUID().toString();
        JSONObject up = upload(owner, tx(1, "PUT", "devices/" + dev, 1000, new JSONObject().put("shortId", 7).put("deviceName", "Lamp")),
                tx(2, "MODIFY", "devices/" + dev, 2000, new JSONObject().put("deviceName", "Desk lamp")));
        assertEquals(0, up.getJSONArray("transactions").getJSONObject(1).getInt("rspCode"));
        // the other member is told and gets both; the sender gets none of its own
        assertEquals("/network/networks/" + net + "/transactions", CloudRoutes.takePushes(other).get(0).getString("uri"));
        JSONObject range = new JSONObject().put("range", new JSONObject().put("from", 1).put("to", Long.MAX_VALUE));
        assertEquals(2, call(0, "network/networks/" + net + "/transactions", other, range).getJSONArray("transactions").length());
        assertEquals(0, call(0, "network/networks/" + net + "/transactions", owner, range).getJSONArray("transactions").length());
        JSONObject device = call(0, "network/networks/" + net + "/configInfo", other, new JSONObject())
                .getJSONObject("networkConfig").getJSONArray("devices").getJSONObject(0);
        assertEquals(dev, device.getString("deviceId"));
        assertEquals("Desk lamp", device.getString("deviceName"));
        assertEquals(7, device.getInt("shortId"));
    }

    @Test
    public void anOlderChangeLosesToTheNewerOne() throws Exception {
        String group = "groups/" + UUID.randomUUID();
        upload(owner, tx(1, "PUT", group, 5000, new JSONObject().put("name", "new")));
        JSONObject late = upload(owner, tx(2, "PUT", group, 4000, new JSONObject().put("name", "old")));
        assertEquals(2, late.getJSONArray("transactions").getJSONObject(0).getInt("rspCode"));
        upload(owner, tx(3, "DELETE", group, 6000, new JSONObject()));
        JSONObject cfg = call(0, "network/networks/" + net + "/configInfo", owner, new JSONObject()).getJSONObject("networkConfig");
        assertEquals(0, cfg.getJSONArray("groups").length());
        assertEquals(2, upload(owner, tx(4, "PUT", group, 5500, new JSONObject())).getJSONArray("transactions").getJSONObject(0).getInt("rspCode"));
    }

    @Test
    public void joinRequestIsAnsweredByTheOwner() throws Exception {
        JSONObject ask = new JSONObject().put("joiner", new JSONObject().put("name", "Bo").put("account", "bo@example"));
        assertEquals(0, call(0, "share/networks/" + net, other, ask).getInt("rspCode"));
        JSONObject toOwner = CloudRoutes.takePushes(owner).get(0);
        assertEquals("/share/networks/" + net + "/requests/" + other, toOwner.getString("uri"));
        assertEquals("Bo", toOwner.getJSONObject("body").getJSONObject("joiner").getString("name"));
        JSONObject permit = new JSONObject().put("applied", true).put("permit", new JSONObject().put("role", "network.user.role.user"));
        assertEquals(CloudRoutes.NO_ACCESS, call(3, "share/networks/" + net + "/requests/" + other, other, permit).getInt("rspCode"));
        assertEquals(0, call(3, "share/networks/" + net + "/requests/" + other, owner, permit).getInt("rspCode"));
        List<JSONObject> toJoiner = CloudRoutes.takePushes(other);
        assertEquals("PUT", toJoiner.get(0).getString("method"));
        assertEquals(2, call(0, "network/networks/" + net + "/users", other, new JSONObject()).getJSONArray("groupMembers").length());
    }

    @Test
    public void deletingTheNetworkTellsTheMembers() throws Exception {
        shareAndJoin();
        assertEquals(CloudRoutes.NO_ACCESS, call(3, "network/networks/" + net, other, new JSONObject()).getInt("rspCode"));
        assertEquals(0, call(3, "network/networks/" + net, owner, new JSONObject()).getInt("rspCode"));
        List<JSONObject> told = CloudRoutes.takePushes(other);
        assertEquals("DELETE", told.get(told.size() - 1).getString("method"));
        assertEquals(CloudRoutes.NET_NOT_EXIST, call(0, "network/networks/" + net + "/baseInfo", owner, new JSONObject()).getInt("rspCode"));
        assertFalse(call(0, "processor/networks/" + net + "/reachable", owner, new JSONObject()).optBoolean("reachable"));
    }

    /** The owner shares by token (PUT network/shares/{token}); the other user joins with it (DELETE). */
    private void shareAndJoin() throws Exception {
        String token = UUID.randomUUID().toString();
        JSONObject share = new JSONObject().put("userRoleInfo", new JSONObject().put("networkID", net)
                .put("role", "network.user.role.user").put("shareConfig", new JSONObject().put("type", "temp").put("endUtc", 0)));
        assertEquals(0, call(2, "network/shares/" + token, owner, share).getInt("rspCode"));
        JSONObject joined = call(3, "network/shares/" + token, other, new JSONObject());
        assertEquals(net, joined.getJSONObject("userRoleInfo").getString("networkID"));
        assertTrue(call(0, "network/users/" + other + "/networks/", other, new JSONObject()).getJSONArray("networks").length() == 1);
        CloudRoutes.takePushes(owner);
    }

    private JSONObject upload(String user, JSONObject... txs) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject t : txs) list.put(t);
        return call(2, "network/networks/" + net + "/transactions", user, new JSONObject().put("transactions", list));
    }

    private static JSONObject tx(long id, String method, String uri, long occurUtc, JSONObject value) throws Exception {
        return new JSONObject().put("ver", 0).put("ID", id).put("method", method).put("uri", uri)
                .put("occurUtc", occurUtc).put("value", value.toString());
    }

    /** method: 0 GET, 2 PUT, 3 DELETE, 4 POST (HttpApiPool's codes). */
    private static JSONObject call(int method, String uri, String user, JSONObject params) throws Exception {
        params.put("accessToken", user);
        CompletableFuture<String> body = new CompletableFuture<>();
        HttpApiPool.ApiRequest req = new HttpApiPool.ApiRequest(new HttpApiPool.ApiMessage.ApiTarget(0, uri, method), params.toString());
        pool.send(req, (request, response, code) -> body.complete(response == null ? "{\"rspCode\":" + code + "}" : response.getBody()));
        return new JSONObject(body.get(10, TimeUnit.SECONDS));
    }
}
