/*
 * The networks jobs as a logged-in user, from the start: create a network and see it listed, switch
 * to it, sync the current network and share it by QR code from the main frame's add menu, and
 * approve a join request another phone sends, after which the joiner is in the network users list.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.oe.platform.android.FreshStartTest;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.NetworkConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import standin.server.AccountRoutes;
import standin.server.StandInServer;

public class NetworkJobsTest extends FreshStartTest {

    /** Registers the account with the code the stand-in sent, then logs in: the main frame with the user's home network. */
    private void logIn(String email) {
        app.steps("tap:tvRegister;type:etAccount=" + email + ";tap:tvGet;wait:1500");
        app.steps("tap:msg_confirm;type:etPassword=secret-7;type:etConfirm=secret-7;type:etCode="
                + AccountRoutes.lastCode(email) + ";tap:tvFinish;wait:3000");
        app.steps("type:etAccount=" + email + ";type:etPassword=secret-7;tap:tvLogin;wait:6000");
        assertTrue(app.screenText(), app.shows(SimMainFragment.class));
    }

    /** Taps an entry of the home page title bar's add menu. */
    private void addMenu(int entry) {
        app.steps("tap:ivAdd");
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(entry).performClick();
        app.settle(500);
    }

    /** The network list's row of the named network (its name and device count). */
    private View row(String name) {
        return app.find(name + "  0 devices ");
    }

    @Test
    public void createANetworkSeeItListedAndSwitchToIt() throws Exception {
        logIn("fay@home.example");
        app.steps("tap:tv4;tap:ll_net;wait:1500;tap:ivAdd;type:etName=Office;tap:tvOk;wait:3000");
        assertTrue(app.screenText(), row("Office") != null && row("My home") != null);
        ViewGroup office = (ViewGroup) row("Office").getParent();
        office.findViewById(R.id.tvUse).performClick();
        app.waitFor("Office is the current network, shown in use", () -> "Office".equals(CoreData.getInstance().getCurrentNetwork().getNetworkName())
                && ((ViewGroup) row("Office").getParent()).findViewById(R.id.tvUsing).isShown());
    }

    @Test
    public void syncTheCurrentNetworkFromTheAddMenu() {
        logIn("gil@home.example");
        addMenu(R.id.ll_sync);
        app.settle(3000);
        assertEquals("Operation succeeded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTheCurrentNetworkShowsItsQrCode() {
        logIn("hal@home.example");
        addMenu(R.id.ll_share);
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

    /** Another phone's user asks to join (the request the app's join sends); the owner permits it from the dialog. */
    @Test
    public void anApprovedJoinRequestAppearsInTheUsersList() throws Exception {
        logIn("ida@home.example");
        String net = CoreData.getInstance().getCurrentNetwork().getLocalId().toString();
        String joiner = UUID.randomUUID().toString();
        JSONObject request = new JSONObject().put("accessToken", joiner).put("permissions", new JSONObject())
                .put("joiner", new JSONObject().put("name", joiner).put("account", "joe@home.example"));
        URL url = new URL(StandInServer.baseUrl() + "/share/networks/" + net + "?body=" + URLEncoder.encode(request.toString(), "UTF-8"));
        try (InputStream in = url.openStream()) {
            assertEquals(0, new JSONObject(new String(in.readAllBytes(), "UTF-8")).getInt("rspCode"));
        }
        for (int i = 0; i < 40 && app.find("tv_permit") == null; i++) app.settle(500);
        assertTrue(app.screenText(), app.screenText().contains("joe@home.example") && app.find("tv_permit") != null);
        app.steps("tap:tv_permit;wait:3000");
        boolean joined = false;
        for (NetworkConfig.DeviceRootConfig.UserRole role : CoreData.getInstance().getCurrentNetwork().getAllRoles()) {
            joined |= "joe@home.example".equals(role.getEmailOrPhone()) && "network.user.role.user".equals(role.role);
        }
        assertTrue(joined);
        app.steps("tap:tv4;tap:ll_user;wait:2000");
        assertTrue(app.screenText(), app.shows(NetworkUserFragment.class) && app.find("joe@home.example") != null);
    }
}
