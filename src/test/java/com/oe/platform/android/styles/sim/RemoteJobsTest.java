/*
 * The IR remote jobs from the start: the app runs as the local user with the phone on Wi-Fi, the gateway
 * stand-in (an IR gateway) is found on the Wi-Fi LAN and held in the network, and its remotes page is
 * opened as the devices list opens it (PageRouter).
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.oe.platform.android.StartRunner;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.entity.VRemote;
import com.oe.platform.android.router.PageRouter;
import com.oe.platform.android.util.SdkUtil;
import com.ws.up.base.comm.CommLan;
import com.ws.up.base.comm.DeviceLowInfo;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkEventDispatcher;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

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

    /** The phone is on the Wi-Fi network "home" with the address 127.0.0.1, and says so. */
    private static void wifi() {
        Context c = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("00:1a:2b:3c:4d:5e");
        shadowOf(info).setInetAddress(java.net.InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        connected.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        c.sendBroadcast(connected);
    }

    /**
     * Launches the app as the local user; the Wi-Fi LAN the app records is opened, the gateway found on it
     * is put in the network (as a sync would; joining a Wi-Fi gateway needs a session the stand-in lacks).
     */
    private static StartRunner gatewayInNetwork() throws Exception {
        wifi();
        StartRunner app = new StartRunner();
        app.launch();
        app.steps("wait:4000");
        if (app.find("tvNotNow") != null) app.steps("tap:tvNotNow;wait:3000");
        BlockingQueue<NetworkConfig.DeviceBaseConfig> found = new LinkedBlockingQueue<>();
        CoreData.getInstance().gatewayListeners.add(new NetworkEventDispatcher.NoOpGatewayListener() {
            @Override public void onDeviceGatewayAdded(NetworkConfig.DeviceBaseConfig config, DeviceLowInfo lowInfo) {
                if (config.devId.equals(app.gateway.id)) found.add(config); // not a mesh light
            }
        });
        wifi();
        CoreData.getInstance().comms.detector.startDetectDelayed(0);
        app.settle(2000);
        GlobalNetwork network = CoreData.getInstance().getCurrentNetwork();
        for (CommLan.LanInfo lan : CoreData.getInstance().comms.getLanInfoMap().values())
            CoreData.getInstance().comms.getLanByConfig(network.getLanConfig(lan.uniId));
        NetworkConfig.DeviceBaseConfig gateway = null;
        for (int i = 0; i < 60 && gateway == null; i++) {
            app.settle(500);
            gateway = found.poll();
        }
        assertNotNull("gateway found on the Wi-Fi", gateway);
        gateway.deviceName = "IR gateway";
        ReflectionHelpers.callInstanceMethod(network, "insertDevice",
                ReflectionHelpers.ClassParameter.from(NetworkConfig.DeviceBaseConfig.class, gateway));
        app.settle(1000);
        return app;
    }

    /** Opens the gateway's page as a tap on it in the devices list does. */
    private static void openRemotes(StartRunner app) {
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

    private static List<String> remoteNames(StartRunner app) {
        List<String> names = new ArrayList<>();
        for (VRemote r : SdkUtil.getRemotesOfRoom(app.gateway.shortId)) names.add(r.getDbc().deviceName);
        java.util.Collections.sort(names);
        return names;
    }

    /**
     * Create a TV remote (type TV, brand from the pinyin-sorted list, a code tried, a name given): it is
     * stored under the gateway and listed; then copy it: the copy is a second remote under the gateway.
     */
    @Test
    public void createThenCopyTvRemote() throws Exception {
        StartRunner app = gatewayInNetwork();
        openRemotes(app);
        assertTrue(app.shows(SimRemoteFragment.class));
        app.steps("tap:ivCenterAdd;tap:TV;tap:By brand;wait:3000");
        String brands = app.screenText();
        assertTrue(brands, brands.indexOf("Hisense") < brands.indexOf("LG") && brands.indexOf("LG") < brands.indexOf("Samsung"));
        app.steps("tap:Samsung;wait:1000");
        assertTrue(app.shows(PowerTestFragment.class));
        app.steps("tap:tv_next;wait:1000;tap:tvFinish;type:msg_edit=Living room TV;tap:msg_confirm;wait:2000");
        assertTrue(app.shows(SimRemoteFragment.class));
        assertEquals(Arrays.asList("Living room TV 1"), remoteNames(app));

        app.steps("tap:ivAdd;tap:TV;tap:Copy a remote;wait:2000;tap:tvCopy;type:msg_edit=Bedroom TV;tap:msg_confirm;wait:2000");
        assertTrue(app.shows(SimRemoteFragment.class));
        assertTrue(app.screenText().contains("Bedroom TV 2"));
        assertEquals(Arrays.asList("Bedroom TV 2", "Living room TV 1"), remoteNames(app));
    }
}
