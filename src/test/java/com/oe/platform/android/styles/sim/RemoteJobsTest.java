/*
 * The IR remote jobs from the start: the app runs as the local user with the phone on Wi-Fi, the gateway
 * stand-in (an IR gateway) is added from the add-devices page and joins the network, and its remotes page is
 * opened as the devices list opens it (PageRouter); what the gateway sends is read from its IR blaster.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.oe.platform.android.StartRunner;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.entity.VRemote;
import com.oe.platform.android.router.PageRouter;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (instrumentedPackages differ): no other test's app and CoreData carry over into this start.
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "standin.gateway")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteJobsTest {
    private static final int IR_GATEWAY = NetworkConfig.DeviceTypes.DeviceTypeIds.infraRemote;

    @BeforeClass
    public static void standInsFirst() throws Exception {
        StartRunner.startStandIns();
    }

    static StartRunner app;

    /**
     * The app, launched once for the class as the local user, with the gateway added as a user adds it: the
     * add-devices page finds it on the Wi-Fi (beside the two mesh lights), "Start auto adding" joins it to
     * the network and it gets an address.
     */
    @Before
    public void gatewayInNetwork() throws Exception {
        // A later test method gets a fresh Wi-Fi service: the phone is put back on the Wi-Fi, or the app's next
        // LAN scan finds none and the LAN to the gateway is stopped.
        if (app != null) {
            StartRunner.wifi();
            return;
        }
        app = new StartRunner();
        app.launch();
        app.steps("wait:4000");
        if (app.find("tvNotNow") != null) app.steps("tap:tvNotNow;wait:3000");
        app.steps("bluetooth;wifi;tap:tvAdd;tap:tvBle");
        app.waitFor("the gateway and both lights found", () -> app.screenText().contains("Found: 3"));
        app.steps("tap:tvAuto");
        GlobalNetwork home = CoreData.getInstance().getCurrentNetwork();
        app.waitFor("the gateway joined, with an address", () -> home.getDeviceOf(app.gateway.id) != null
                && home.getDeviceOf(app.gateway.id).getDeviceAddr() != null);
        app.steps("back;wait:1000");
    }

    /** Opens the gateway's page as a tap on it in the devices list does. */
    private static void openRemotes() {
        Bundle args = new Bundle();
        args.putInt("shortId", app.gateway.shortId);
        args.putString("name", "IR gateway");
        args.putInt("type", IR_GATEWAY);
        for (Fragment f : ((FragmentActivity) app.activity()).getSupportFragmentManager().getFragments())
            if (f instanceof BaseFragment && f.isVisible()) {
                ((BaseFragment) f).openFragmentWith(PageRouter.pageForId(IR_GATEWAY), args);
                break;
            }
        app.settle(1500);
    }

    static List<String> remoteNames() {
        List<String> names = new ArrayList<>();
        for (VRemote r : SdkUtil.getRemotesOfRoom(app.gateway.shortId)) names.add(r.getDbc().deviceName);
        java.util.Collections.sort(names);
        return names;
    }

    /** Taps the remotes page's add button (the centre one while the page is empty) and picks the type. */
    static void add(String type) {
        app.steps((app.find("ivCenterAdd") != null ? "tap:ivCenterAdd" : "tap:ivAdd") + ";tap:" + type);
    }

    /**
     * Create a TV remote: type TV, brand from the pinyin-sorted list, its power code tried on the gateway,
     * a name given: it is stored under the gateway and listed; its page sends the same power code. Then
     * copy it: the copy is a second remote under the gateway.
     */
    @Test
    public void createTvRemoteTryItsPowerThenCopyIt() throws Exception {
        openRemotes();
        assertTrue(app.shows(SimRemoteFragment.class));
        add("TV");
        app.steps("tap:By brand;wait:3000");
        String brands = app.screenText();
        assertTrue(brands, brands.indexOf("Hisense") < brands.indexOf("LG") && brands.indexOf("LG") < brands.indexOf("Samsung"));
        app.steps("tap:Samsung;wait:1000");
        assertTrue(app.shows(PowerTestFragment.class));
        int sent = app.gateway.ir.sent.size();
        app.steps("tap:iv_power");
        app.waitFor("the gateway sent the power code", () -> app.gateway.ir.sent.size() == sent + 1);
        byte[] power = app.gateway.ir.sent.get(sent);
        assertEquals(7, power.length);
        app.steps("tap:tv_next;wait:1000;tap:tvFinish;type:msg_edit=Living room TV;tap:msg_confirm;wait:2000");
        assertTrue(app.shows(SimRemoteFragment.class));
        String name = null;
        for (String n : remoteNames()) if (n.startsWith("Living room TV")) name = n;
        assertNotNull(remoteNames().toString(), name);

        app.steps("tap:" + name + ";wait:1500;tap:tvPower");
        app.waitFor("the remote's page sent its power key", () -> app.gateway.ir.sent.size() == sent + 2);
        assertArrayEquals(power, app.gateway.ir.sent.get(sent + 1));
        app.steps("back;wait:1000;tap:ivAdd;tap:TV;tap:Copy a remote;wait:2000;tap:tvCopy;type:msg_edit=Bedroom TV;tap:msg_confirm;wait:2000");
        assertTrue(app.shows(SimRemoteFragment.class));
        int copies = 0;
        for (String n : remoteNames()) if (n.startsWith("Bedroom TV")) copies++;
        assertEquals(remoteNames().toString(), 1, copies);
    }

    /**
     * Create a TV with TV box remote in its two passes, a TV brand then a TV box brand: the remote is stored
     * under the gateway as a TV box.
     */
    @Test
    public void createTvWithTvBoxRemoteStoresATvBox() throws Exception {
        openRemotes();
        add("TV with TV box");
        app.steps("tap:Create a new remote;tap:By brand;wait:3000;tap:Samsung;wait:1000;tap:tv_next;wait:1000;tap:tvFinish");
        app.steps("tap:By brand;wait:3000;tap:android:id/text1;wait:1000;tap:tv_next;wait:1000;tap:tvFinish;"
                + "type:msg_edit=Box TV;tap:msg_confirm;wait:2000");
        int type = -1;
        for (VRemote r : SdkUtil.getRemotesOfRoom(app.gateway.shortId))
            if (r.getDbc().deviceName.startsWith("Box TV")) type = r.getDbc().getResolvedType();
        assertEquals(remoteNames().toString(), NetworkConfig.DeviceTypes.DeviceTypeIds.infraRmTvBox, type);
    }

    /**
     * Learn a key: the gateway learns what a remote held in front of it sends, the app matches it to a code
     * of the library (Samsung's), and a TV remote made from that code is stored under the gateway.
     */
    @Test
    public void learnAKeyIntoANewTvRemote() throws Exception {
        openRemotes();
        add("TV");
        app.steps("tap:tvLearn;wait:1000");
        assertTrue(app.shows(IrLearnFragment.class));
        app.steps("signal:00e0e040bfffff0e0e40be;tap:tvStart");
        app.waitFor("the learned key matched a code", () -> app.find("tvIndex") != null);
        assertTrue(app.screenText(), app.screenText().contains("Samsung"));
        app.steps("tap:tvIndex;wait:1000;tap:tvFinish;type:msg_edit=Learned TV;tap:msg_confirm;wait:2000");
        assertTrue(app.shows(SimRemoteFragment.class));
        boolean stored = false;
        for (String n : remoteNames()) stored |= n.startsWith("Learned TV");
        assertTrue(remoteNames().toString(), stored);
    }

    /**
     * Create an air conditioner remote: its power state tried on the gateway (25 degrees), then on the new
     * remote's page a warmer setting goes out as the next state frame (26 degrees).
     */
    @Test
    public void createAcRemoteAndSetItWarmer() throws Exception {
        openRemotes();
        add("Air conditioner");
        app.steps("tap:By brand;wait:3000;tap:Gree;wait:1000");
        assertTrue(app.shows(PowerTestFragment.class));
        int sent = app.gateway.ir.sent.size();
        app.steps("tap:iv_power");
        app.waitFor("the gateway sent the power state", () -> app.gateway.ir.sent.size() == sent + 1);
        assertEquals(25, app.gateway.ir.sent.get(sent)[2]);
        app.steps("wait:800;tap:tv_next;wait:1000");
        assertTrue(app.shows(CreateRemoteFragment.class));
        app.steps("tap:ivPlus");
        app.waitFor("the gateway sent the warmer state", () -> app.gateway.ir.sent.size() == sent + 2);
        assertEquals(26, app.gateway.ir.sent.get(sent + 1)[2]);
    }

    /** The brand list filters on the keyboard's Search key (enter:): Midea, further down the list, is reached by typing it. */
    @Test
    public void brandListFiltersOnTheKeyboardsSearch() throws Exception {
        openRemotes();
        add("Air conditioner");
        app.steps("tap:By brand;wait:3000;type:et_search=Midea;enter:et_search");
        assertTrue(app.screenText(), app.screenText().contains("[text1] Midea") && !app.screenText().contains("[text1] Gree"));
        app.steps("tap:android:id/text1;wait:1000");
        assertTrue(app.screenText(), app.shows(PowerTestFragment.class) && app.screenText().contains("[tv_title] Midea"));
    }

    /**
     * The joined gateway's LAN link is up: the title bar's gateway icon shows it connected, and a tap says so
     * and shows the network information.
     */
    @Test
    public void theGatewayIconShowsTheJoinedGatewayConnected() throws Exception {
        for (int i = 0; i < 6 && ((FragmentActivity) app.activity()).getSupportFragmentManager().getBackStackEntryCount() > 0; i++) app.steps("back");
        app.steps("tap:tv1");
        int[] connected = {R.drawable.wifi_connected, R.drawable.wifi_connected_white};
        app.waitFor("the gateway icon shows connected", () -> {
            int shown = Shadows.shadowOf(((ImageView) app.find("iv_wifi_state")).getDrawable()).getCreatedFromResId();
            return shown == connected[0] || shown == connected[1];
        });
        app.steps("tap:iv_wifi_state;wait:1000");
        assertEquals(app.activity().getString(R.string.gateway_already_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(app.screenText(), app.topDialog() != null);
    }
}
