/*
 * The networks jobs as a logged-in user, from the start: create a network and see it listed with its
 * owner, switch to it (also after a sync has renewed it), sync the current network and share it by QR code from the main frame's add menu, and
 * approve a join request another phone sends, after which the joiner is in the network users list, and
 * remove a user; upload a network made as the local user; read temporary joins;
 * after a log out the next user lists only their own networks; an owner's delete reaches the cloud; a
 * permit's term is shown on the users page; lights are added in a network made and used, and answer there.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oe.platform.android.FreshStartTest;
import com.oe.platform.android.StartRunner;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

public class NetworkJobsTest extends FreshStartTest {

    /** Logs out from the account page, as a user does: the login page again. */
    private void logOut() {
        app.steps("tap:tv4;tap:rl_account;wait:1000;tap:tvLogout;tap:OK;wait:4000");
        assertTrue(app.screenText(), app.find("tvRegister") != null);
    }

    /** Taps an entry of the home page title bar's add menu. */
    private void addMenu(String entry) {
        app.steps("tap:ivAdd;tap:" + entry);
        app.settle(500);
    }

    /** Makes a network from More > networks, as a user does, and waits until the list shows it. */
    private void newNetwork(String name) throws InterruptedException {
        app.steps("tap:tv4;tap:ll_net;wait:1500;tap:ivAdd;type:etName=" + name + ";tap:tvOk");
        app.waitFor(name + " listed", () -> row(name) != null);
    }

    /** The network list's row of the named network (its name and device count). */
    private View row(String name) {
        return app.find(name + "  0 device(s) ");
    }

    @Test
    public void createANetworkSeeItListedAndSwitchToIt() throws Exception {
        logIn("fay@home.example");
        newNetwork("Office");
        assertTrue(app.screenText(), row("Office") != null && row("My home") != null);
        ViewGroup office = (ViewGroup) row("Office").getParent();
        office.findViewById(R.id.tvUse).performClick();
        app.waitFor("Office is the current network, shown in use", () -> "Office".equals(CoreData.getInstance().getCurrentNetwork().getNetworkName())
                && ((ViewGroup) row("Office").getParent()).findViewById(R.id.tvUsing).isShown());
    }

    /** A sync puts a new object for a listed network into the manager: the sheet's Use still switches to it. */
    @Test
    public void useSwitchesToANetworkSyncedAfterItWasListed() throws Exception {
        logIn("eve@home.example");
        newNetwork("Office");
        UniId office = CoreData.getInstance().networkManager.networkMap.values().stream()
                .filter(n -> "Office".equals(n.getNetworkName())).findFirst().get().getLocalId();
        CoreData.getInstance().networkManager.syncNetwork(office, "Office", true);
        ((View) row("Office").getParent()).performClick();
        app.steps("tap:tvUse;wait:2000");
        assertEquals(office, CoreData.getInstance().getCurrentNetwork().getLocalId());
    }

    /**
     * Lights are added in a network made in More > networks and used, after My home's mesh link came up on the same
     * (keyless) passphrase, and answer there: a Devices row's Off switches its light off.
     */
    @Test
    public void lightsAreAddedInANetworkMadeAndUsed() throws Exception {
        logIn("ned@home.example");
        app.steps("bluetooth");
        app.waitFor("My home's mesh link is up", () -> !CoreData.getInstance().getCurrentNetwork().getLanConfigs(1, true).isEmpty());
        newNetwork("Barn Loft");
        app.steps("tap:tvUse;wait:2000;back;tap:tv0;bluetooth;tap:tvAdd;tap:tvBle;wait:30000;tap:tvAuto");
        assertEquals("Barn Loft", CoreData.getInstance().getCurrentNetwork().getNetworkName());
        // the current network read each time: a sync of the cloud network maps a new object under its id
        app.waitFor("both lights added to Barn Loft", () -> app.mesh.lights.stream()
                .allMatch(l -> l.isAssociated() && CoreData.getInstance().getCurrentNetwork().getDeviceOf(l.id) != null));
        app.steps("back;tap:tv1;wait:1000;tap:tvOff");
        app.waitFor("a light switched off", () -> app.mesh.lights.stream().anyMatch(l -> l.state.command == 0 && !l.state.on));
    }

    /** A network just created names its owner on its sheet, and More counts its one user once it is in use. */
    @Test
    public void aNewNetworkNamesItsOwnerAndCountsOneUser() throws Exception {
        logIn("rae@home.example");
        newNetwork("Office");
        ((View) row("Office").getParent()).performClick();
        app.settle(500);
        assertEquals(app.screenText(), "Owner: rae@home.example", text("tvOwner"));
        app.steps("tap:tvUse;wait:2000;back;wait:1000");
        assertEquals(app.screenText(), "1", text("tv_user"));
    }

    /** A user's networks leave with them: the next user lists only their own, and the first sees theirs again on logging back in. */
    @Test
    public void theNextUserSeesOnlyTheirOwnNetworks() throws Exception {
        logIn("lyn@home.example");
        newNetwork("Lantern Loft");
        app.steps("back");
        logOut();
        logIn("mo@home.example");
        app.steps("tap:tv4;tap:ll_net;wait:1500");
        assertTrue(app.screenText(), app.find("All(1)") != null && row("My home") != null && row("Lantern Loft") == null);
        app.steps("back");
        logOut();
        logInAgain("lyn@home.example");
        app.steps("tap:tv4;tap:ll_net;wait:1500");
        assertTrue(app.screenText(), app.find("All(2)") != null && row("Lantern Loft") != null);
    }

    /** The owner deletes a network from the list (typed confirmation): the cloud no longer lists it. */
    @Test
    public void aDeletedOwnNetworkIsGoneFromTheCloud() throws Exception {
        logIn("nat@home.example");
        newNetwork("Boat Shed");
        ((View) row("Boat Shed").getParent()).performClick();
        app.steps("tap:llDelete;type:et_confirm=Delete;tap:tv_reopen;wait:2000");
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        String user = CoreData.getInstance().account.getUserId().toString();
        JSONArray listed = StartRunner.cloud("GET", "/network/users/" + user + "/networks", new JSONObject().put("accessToken", user)).getJSONArray("networks");
        assertTrue(listed.toString(), listed.length() == 1 && !listed.toString().contains("Boat Shed"));
    }

    /** Clearing the typed confirmation greys the delete out again. */
    @Test
    public void aClearedConfirmationDisablesDelete() throws Exception {
        logIn("pia@home.example");
        newNetwork("Boat Shed");
        ((View) row("Boat Shed").getParent()).performClick();
        app.steps("tap:llDelete;type:et_confirm=Delete;type:et_confirm=");
        assertFalse(app.find("tv_reopen").isEnabled());
    }

    @Test
    public void syncTheCurrentNetworkFromTheAddMenu() throws Exception {
        logIn("gil@home.example");
        addMenu("ll_sync");
        app.settle(3000);
        assertEquals("Operation succeeded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTheCurrentNetworkShowsItsQrCode() throws Exception {
        logIn("hal@home.example");
        addMenu("ll_share");
        app.settle(1500);
        Dialog qr = app.topDialog();
        assertTrue(app.screenText(), qr != null && app.screenText().contains("My home"));
        ImageView code = findImage(qr.getWindow().getDecorView());
        assertTrue(code != null && ((BitmapDrawable) code.getDrawable()).getBitmap().getWidth() > 0);
    }

    private static ImageView findImage(View v) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) return (ImageView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView found = findImage(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Another phone's user (account) asks to join the current network, as the app's join sends it; the owner's permit dialog shows. */
    private void askToJoin(String account) throws Exception {
        app.steps("joinreq:" + account);
        app.waitFor("the permit dialog for " + account, () -> app.screenText().contains(account) && app.find("tv_permit") != null);
    }

    /**
     * The owner permits the request from its dialog, after the steps given. Robolectric runs App.onCreate again for each
     * test while the app's singletons live on, so a class's later tests get the request again for each earlier start (a
     * phone runs onCreate once): the permit dialogs that then come for it again are closed, as a finger can't reach the
     * page under them.
     */
    private void permit(String before) {
        app.steps(before + "tap:tv_permit;wait:3000");
        while (app.find("tv_permit") != null) app.steps("back");
    }

    private String text(String id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    /** Another phone's user asks to join; the owner permits it from the dialog. */
    @Test
    public void anApprovedJoinRequestAppearsInTheUsersList() throws Exception {
        logIn("ida@home.example");
        askToJoin("joe@home.example");
        permit("");
        boolean joined = false;
        for (NetworkConfig.DeviceRootConfig.UserRole role : CoreData.getInstance().getCurrentNetwork().getAllRoles()) {
            joined |= "joe@home.example".equals(role.getEmailOrPhone()) && "network.user.role.user".equals(role.role);
        }
        assertTrue(joined);
        app.steps("tap:tv4;tap:ll_user;wait:2000");
        assertTrue(app.screenText(), app.shows(NetworkUserFragment.class) && app.find("joe@home.example") != null);
    }

    /** The owner permits a join for one day: the users page lists the member as valid until a day ahead. */
    @Test
    public void aUserPermittedForOneDayIsListedWithItsDate() throws Exception {
        logIn("oli@home.example");
        askToJoin("pia@home.example");
        long before = System.currentTimeMillis() + 86400000L;
        permit("tap:ll_expires;tap:One day;");
        long after = System.currentTimeMillis() + 86400000L;
        app.steps("tap:tv4;tap:ll_user");
        app.waitFor("pia listed as valid until a day ahead", () -> app.screenText().contains("Valid until " + UiUtils.formatDateTime(before))
                || app.screenText().contains("Valid until " + UiUtils.formatDateTime(after)));
    }

    /** The owner removes a member on the users page: the list opened again and the More tab's count no longer have them. */
    @Test
    public void aRemovedUserLeavesTheListAndTheCount() throws Exception {
        logIn("kim@home.example");
        askToJoin("lee@home.example");
        permit("");
        app.steps("tap:tv4");
        app.waitFor("the member counted", () -> "2".equals(text("tv_user")));
        app.steps("tap:ll_user;wait:2000;tap:lee@home.example;tap:Remove user;tap:Confirm;wait:2000;back;wait:1000");
        assertEquals(app.screenText(), "1", text("tv_user"));
        app.steps("tap:ll_user;wait:2000");
        assertTrue(app.screenText(), app.shows(NetworkUserFragment.class) && app.find("lee@home.example") == null);
    }

    /**
     * A network made as the local user (with a scene and a room) is uploaded from the network list's Temporary tab after
     * logging in: it stays on the cloud with its scene and room, listed under All as the user's, and is no local record any more.
     */
    @Test
    public void anUploadedLocalNetworkIsOnTheCloudAndNoLocalRecord() throws Exception {
        app.steps("tap:tvNotNow;wait:4000;tap:tv3;tap:Create a scene;type:msg_edit=Evening;tap:msg_confirm;back");
        app.steps("tap:tv4;tap:Room;tap:tvAdd;type:et_name=Hall;tap:tv_save;wait:500;back");
        UniId local = CoreData.getInstance().getCurrentNetwork().getLocalId();
        app.steps("tap:tv4;tap:rl_account;wait:1000");
        logIn("uma@home.example");
        app.steps("tap:tv4;tap:ll_net;wait:1500;tap:Temporary(1);wait:500");
        app.steps("tap:My home;tap:Upload");
        app.waitFor("the upload and the sync are done: no record left, both networks under All",
                () -> app.find("Temporary(1)") == null && app.find("All(2)") != null && app.topDialog() == null);
        GlobalNetwork uploaded = CoreData.getInstance().networkManager.getNetwork(local);
        assertTrue(app.screenText(), uploaded != null && uploaded.getOwnerId().equals(CoreData.getInstance().account.getUserId()));
        assertTrue(CoreData.getInstance().networkManager.findConfigs(UniId.STAMP_ID).isEmpty());
        app.waitFor("its scene synced from the cloud", () -> uploaded.getAllRecords().stream().anyMatch(sc -> "Evening".equals(sc.name)));
        app.waitFor("its full sync done", () -> !uploaded.isExpired());
        assertTrue(uploaded.getAllProfiles().stream().anyMatch(room -> "Hall".equals(room.name)));
    }

    /**
     * The cloud answers the app's raw JSON queries: a share that ends, joined by another phone's user, is listed on the
     * users page as a temporary join (the security history: SecurityHistoryJobsTest).
     */
    @Test
    public void aTemporaryJoinIsReadFromTheCloud() throws Exception {
        logIn("ivy@home.example");
        String net = CoreData.getInstance().getCurrentNetwork().getLocalId().toString();
        String owner = CoreData.getInstance().account.getUserId().toString();
        String token = UUID.randomUUID().toString(), joiner = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        JSONObject share = new JSONObject().put("networkID", net).put("role", "network.user.role.user").put("shareConfig",
                new JSONObject().put("type", "network.share.type.temp").put("startUtc", now).put("endUtc", now + 3600000));
        assertEquals(0, StartRunner.cloud("PUT", "/network/shares/" + token, new JSONObject().put("accessToken", owner).put("userRoleInfo", share)).getInt("rspCode"));
        assertEquals(0, StartRunner.cloud("DELETE", "/network/shares/" + token, new JSONObject().put("accessToken", joiner)).getInt("rspCode"));

        app.steps("tap:tv4;tap:ll_user;wait:2000");
        app.waitFor("the temporary join listed", () -> app.find(joiner) != null);
    }
}
