/*
 * Checks how LoginRequest serializes through toString and toJson: only the scalar keys that were
 * assigned appear, the termInfo and clientInfo groups are written even when untouched, and a group
 * set to null is left out entirely.
 */
package app.api.payload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The login body the account client posts: set keys only, nested groups always present unless nulled. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // App joins the build with the platform part
public class LoginRequestTest {

    @Test
    public void writesOnlySetKeysAndDropsNulledGroups() throws Exception {
        LoginRequest req = new LoginRequest();
        req.clientId = "c";
        req.password = "secret";
        // Setting pushInfo to null is what removes its key; a group left as constructed still
        // serializes as an object.
        req.pushInfo = null;

        JSONObject json = new JSONObject(req.toString());
        assertEquals("c", json.getString("clientId"));
        assertEquals("secret", json.getString("password"));
        assertFalse(json.has("packageId"));
        assertFalse(json.has("pushInfo"));
        // Nothing was set on either group, yet termInfo comes out empty while clientInfo already
        // writes two keys of its own, so this count pins what a fresh clientInfo holds.
        assertEquals(0, json.getJSONObject("termInfo").length());
        assertEquals(2, json.getJSONObject("clientInfo").length());
    }

    @Test
    public void writesTheAppPlatform() throws Exception {
        LoginRequest req = new LoginRequest();
        // A new request already holds clientInfo and its app group, so platform can be assigned
        // without creating them first.
        req.clientInfo.app.platform = "2";

        assertEquals("2", req.toJson().getJSONObject("clientInfo").getJSONObject("app").getString("platform"));
    }
}
