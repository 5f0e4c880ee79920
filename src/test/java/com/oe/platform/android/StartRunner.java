/*
 * The start: runs the real App and MainActivity under Robolectric with the stand-ins of stubs/
 * started (the HTTP stand-in server, the stand-in mesh lights, the gateway), then performs the
 * steps given on the command line and, after the launch and after each step, prints the texts
 * visible on the screen (the activity, any dialog and the popup window showing on top) and saves a
 * PNG of the screen under target/start/.
 *
 *   mvn -B -o test -Dtest=StartRunner -Dsteps='wait:6000;tap:tvNotNow;type:etAccount=alice;back'
 *
 * Steps, separated by ';': tap:<view id name or visible text>, hold:<view id name or visible text> (a long
 * click), type:<view id name or hint>=<text> (tap, hold and type look in the popup window showing, the
 * dialogs and the activity, topmost first, but not under the topmost dialog, which takes a finger's touches; a tap or
 * hold on a disabled view does nothing and prints "[tap] <key> is disabled: nothing happens"), back,
 * scroll:<view id name> (one page down), wait:<milliseconds>,
 * bluetooth (Bluetooth comes on once the network exists), wifi (the phone joins the Wi-Fi network "home",
 * where the gateway stand-in answers), wifi:lan (the same Wi-Fi at this machine's own LAN address, not
 * loopback, which a mesh gateway's Wi-Fi bind needs; once the network exists, the step waits until the app
 * has taken that LAN into it). Without steps the app is started and followed for six seconds.
 * enter:<field> is the keyboard's action key on the field (Search, Done, Next ...), as the keyboard sends it through the
 * field's input connection: the IME action the field asks for, or the Enter key on a multi-line field.
 * -Ddevices=<type names> (NetworkConfig.DeviceTypes constants as the job tests name them, ','-separated, e.g.
 * SwitchTypes.oneSlot,AccessTypes.curtain,DeviceTypeIds.meshTcpGateway) puts one stand-in mesh device of each
 * on the air in place of the two lights.
 * Steps for the world around the phone: reading:<device>:<tag>=<value> (stand-in mesh device <device>, its place on
 * the air, 1 for the first, CA:FE:00:00:00:01, measures value under the TLV tag, reported after the app's next status
 * request), signal:<hex> (a remote held in front of the IR gateway stand-in sends these bytes; signal: takes it away),
 * joinreq:<account> (another phone's user with that account asks to join the current network, as its join sends it),
 * report:<device> (stand-in mesh device <device>, its place on the air as for reading:, a device of the current network,
 * reports its run status, which the network's gateway uploads to the cloud: the security items watching it fire and the
 * security history lists the event; the local user's network is not on the cloud),
 * customremote:<name> (another phone of the network adds a custom remote of that name under the IR gateway),
 * mic:<level> (sound on the microphone, a square wave at level percent of full scale), tracks:<title,...> (the
 * phone's media store holds these tracks, the player plays them and their sound is captured). Each stand-in device
 * prints a line "[stand-in] ..." naming it when what it holds changes, the IR gateway one for each IR frame it sends.
 * The phone's world: type:<field>=@code:<login id> types the code that the stand-in account server sent to that id;
 * grant:<permission>[,...] (e.g. CAMERA, or android.permission.CAMERA) allows them and answers the app's waiting request
 * (the print shows it as [permission request]; what it asked and isn't allowed is denied); pick:<picture file> returns the
 * picture from the picker that the app opened, then runs the app's page that it starts for a result (the crop page);
 * scan:<text> has the scanner that the app opened read the text, scan:@qr the last QR code printed (a shown QR code prints
 * as [qr] <text>); relaunch leaves the app and starts it again from the launcher, its process kept (memory and storage);
 * put:<path>=<body> publishes on the stand-in server (e.g. /app/update.json, /weather/all); location:<lat>,<lon> is the
 * phone's location fix.
 * Gestures, as a finger gives them to the window (MotionEvents through the window's root view):
 * drag:<list id>:<from>:<to> (a RecyclerView's own long-press drag, its ItemTouchHelper's: a long press on the row at
 * adapter position from, moves until it passes the row at to, a lift), touch:<view id>:<x>:<y> (a finger down and up at
 * that point of the view, in fractions of its width and height, e.g. touch:lighting_picker:0.5:0.99). A tap or hold
 * on a list's row that is not clickable itself (an AdapterView's or a RecyclerView's, whose item clicks the list
 * handles from touches) is a finger's press on the row's centre. A view's key may be <text>* (a text's start) or
 * <view id>#<n> (the n-th view with that id inside the screen, counted from 0 in the topmost window that has one).
 * The print lists only what lies inside the screen (not a view pager's pages beside it, nor what is scrolled out, nor a
 * text squeezed to no height), each open dialog once (one shown again too), each toast shown as "[toast] <text>" (one
 * equal to the previous too), and a web view's loaded address as "[web] <url>"; a key matches what lies inside the screen
 * before what doesn't.
 */
package com.oe.platform.android;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inspector.WindowInspector;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ws.up.base.protocol.BaseProt;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.activity.CaptureActivity;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetworkConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import standin.gateway.GatewayStandIn;
import standin.media.PhoneMedia;
import standin.mesh.MeshRadio;
import standin.mesh.StandInLight;
import standin.mesh.StandInMesh;
import standin.server.AccountRoutes;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    private Activity activity;
    /** The stand-in mesh lights on the air. */
    public StandInMesh mesh;
    private ActivityController<? extends Activity> controller;
    private int shot;
    private int toasts;
    /** The gateway stand-in the launch started (the IR blaster: gateway.ir). */
    public GatewayStandIn gateway;

    /** Starts the stand-in server and points the app's settings at it; call before the app's classes load. */
    public static void startStandIns() throws Exception {
        String url = StandInServer.start();
        String[][] settings = {{"standin.account.url", ""}, {"standin.api.url", ""}, {"standin.update.url", "/app/update.json"},
                {"standin.upload.url", "/upload/"}, {"standin.reachability.url", "/reachability"}, {"standin.weather.url", "/weather/all"},
                {"standin.share.api.url", ""}, {"standin.api.host", null}};
        for (String[] setting : settings) {
            System.setProperty(setting[0], setting[1] == null ? "127.0.0.1" : url + setting[1]);
        }
    }

    /**
     * The Wi-Fi gateway stand-in, as an infrared gateway with two lights behind it, reached through
     * standin.gateway.host/port.
     */
    public static GatewayStandIn startGateway() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn(NetworkConfig.DeviceTypes.DeviceTypeIds.infraRemote, 1, 2);
        int port = gateway.start();
        System.setProperty("standin.gateway.host", "127.0.0.1");
        System.setProperty("standin.gateway.port", String.valueOf(port));
        // The app's own LAN port: one of its own, or the apps of test runs side by side take each other's answers.
        try (java.net.DatagramSocket free = new java.net.DatagramSocket()) {
            System.setProperty("standin.lan.port", String.valueOf(free.getLocalPort()));
        }
        System.setProperty("standin.uak1.key", "00112233445566778899AABBCCDDEEFF"); // the access key the gateway shares
        return gateway;
    }

    /**
     * Robolectric creates the App (and CoreData reads its settings) before a test method runs, so the
     * settings are set here, before the class's first test; a job test class does the same.
     */
    @BeforeClass
    public static void standIns() throws Exception {
        startStandIns();
    }

    @Test
    public void run() throws Exception {
        launch();
        report("start");
        for (String step : System.getProperty("steps", "wait:6000").split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            perform(step);
            report(step);
        }
        finish();
    }

    /** Closes the app's activity, so nothing of it runs on into the next test. */
    public void finish() {
        controller.pause().stop().destroy();
    }

    /** Starts the stand-ins and the app's MainActivity; job tests drive the app through this runner's steps. */
    public Activity launch() throws Exception {
        startStandIns();
        gateway = startGateway();
        String devices = System.getProperty("devices", "");
        mesh = devices.isEmpty() ? MeshRadio.install(2) : MeshRadio.install(deviceTypes(devices));
        MeshRadio.bindService(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(
                Class.forName("com.oe.platform.android.activity.MainActivity").asSubclass(Activity.class));
        activity = controller.setup().get();
        settle(500);
        return activity;
    }

    /** The type codes of the named NetworkConfig.DeviceTypes constants (e.g. "AccessTypes.curtain,SwitchTypes.oneSlot"). */
    private static List<Integer> deviceTypes(String names) {
        List<Integer> types = new ArrayList<>();
        for (String name : names.split(",")) {
            String[] part = name.trim().split("\\.");
            try {
                types.add(Class.forName(NetworkConfig.DeviceTypes.class.getName() + "$" + part[part.length - 2]).getField(part[part.length - 1]).getInt(null));
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalArgumentException("devices: no NetworkConfig.DeviceTypes constant " + name.trim(), e);
            }
        }
        return types;
    }

    /**
     * The app's next start, as a phone's: the user leaves it (its activity finishes, as back does) and starts it from the
     * launcher. Android keeps the left app's process, which Robolectric's one sandbox can't start anew: what the app
     * holds in memory and in storage (the logged-in account, the settings) stays, as on that phone.
     */
    public Activity relaunch() {
        activity.finish();
        controller.pause().stop().destroy();
        closeDialogsOf(activity);
        controller = Robolectric.buildActivity(activity.getClass(), new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        activity = controller.setup().get();
        settle(500);
        return activity;
    }

    /** Performs each step of a ';'-separated list. */
    public void steps(String steps) {
        for (String step : steps.split(";")) if (!step.trim().isEmpty()) perform(step.trim());
    }

    public void perform(String step) {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "tap":
            case "hold": {
                View v = await(arg);
                if (v == null) throw new IllegalArgumentException("no view " + arg + (find(arg) != null ? " (it lies under the topmost dialog)" : "")
                        + "\n" + screenText() + busyWorkers());
                boolean hold = verb.equals("hold");
                while (!(hold ? v.isLongClickable() : v.isClickable()) && !isRow(v) && v.getParent() instanceof View) v = (View) v.getParent();
                if (!(hold ? v.isLongClickable() : v.isClickable()) && isRow(v)) press(v, hold);
                else if (!v.isEnabled()) System.out.println("  [" + verb + "] " + arg + " is disabled: nothing happens");
                else if (hold) v.performLongClick();
                else v.performClick();
                settle(500);
                break;
            }
            case "type": {
                int eq = arg.indexOf('=');
                View v = await(arg.substring(0, eq));
                if (!(v instanceof EditText)) throw new IllegalArgumentException("no field " + arg);
                v.requestFocus();
                String text = arg.substring(eq + 1);
                ((EditText) v).setText(text.startsWith("@code:") ? code(text.substring("@code:".length())) : text);
                settle(200);
                break;
            }
            case "back": {
                Dialog d = topDialog();
                if (d != null) d.onBackPressed();
                else activity.onBackPressed();
                settle(500);
                break;
            }
            case "scroll": {
                View v = find(arg);
                if (v == null) throw new IllegalArgumentException("no view " + arg);
                v.scrollBy(0, v.getHeight());
                settle(200);
                break;
            }
            case "wait":
                // the phone's time, also for the app's worker pools, which run in real time (the add-devices page
                // scans 6.5 s of real time after it opens)
                settle(Long.parseLong(arg), 100);
                break;
            case "bluetooth": {
                // Bluetooth comes on as on a phone (Robolectric's enable() says nothing): once the network exists,
                // BleManager scans again and sights the mesh, whose LAN connects a bridge. Its own scans run only in
                // short real-time windows at the start, which a slow start misses.
                long end = System.currentTimeMillis() + 20000;
                while (CoreData.getInstance().getCurrentNetwork() == null && System.currentTimeMillis() < end) settle(200);
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
                settle(500);
                break;
            }
            case "wifi": {
                if (!arg.isEmpty() && !arg.equals("lan")) throw new IllegalArgumentException("unknown step " + step);
                wifi(arg.isEmpty() ? InetAddress.getLoopbackAddress() : lanAddress());
                // wifi:lan: the app's own rescan takes the Wi-Fi's LAN into the network, in real time (40 s at most)
                GlobalNetwork network = CoreData.getInstance().getCurrentNetwork();
                long end = System.currentTimeMillis() + 40000;
                while (!arg.isEmpty() && network != null && NetTrans.TransDeviceModiLink.pickLanAddr(network) == null
                        && System.currentTimeMillis() < end) settle(200);
                settle(500);
                break;
            }
            case "reading":
                reading(arg);
                break;
            case "report":
                runStatus(arg);
                break;
            case "enter":
                enter(arg);
                break;
            case "signal":
                signal(arg);
                break;
            case "joinreq":
                joinRequest(arg);
                break;
            case "customremote":
                customRemote(arg);
                break;
            case "mic":
                PhoneMedia.microphone(Integer.parseInt(arg));
                settle(200);
                break;
            case "tracks":
                PhoneMedia.tracks(activity.getApplication(), Arrays.asList(arg.split(",")));
                settle(200);
                break;
            case "grant":
                grant(arg);
                break;
            case "pick":
                pick(arg);
                break;
            case "scan":
                scan(arg.equals("@qr") ? lastQr : arg);
                break;
            case "relaunch":
                relaunch();
                break;
            case "put":
                put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                break;
            case "location":
                location(Double.parseDouble(arg.split(",")[0]), Double.parseDouble(arg.split(",")[1]));
                break;
            case "drag":
                drag(arg);
                break;
            case "touch": {
                String[] at = arg.split(":");
                View v = await(String.join(":", java.util.Arrays.copyOf(at, at.length - 2)));
                if (v == null) throw new IllegalArgumentException("no view " + arg + "\n" + screenText());
                float x = v.getWidth() * Float.parseFloat(at[at.length - 2]), y = v.getHeight() * Float.parseFloat(at[at.length - 1]);
                long down = SystemClock.uptimeMillis();
                finger(v, down, MotionEvent.ACTION_DOWN, x, y);
                finger(v, down, MotionEvent.ACTION_UP, x, y);
                settle(500);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /**
     * Adds every device found as a user does from the login page: "Not now", Bluetooth on, the steps given (e.g. wifi),
     * the add-devices page's scan finds n devices and "Start auto adding" adds them; returns the network once each
     * stand-in mesh device is associated and in it.
     */
    public GlobalNetwork addFoundDevices(int n, String... before) throws InterruptedException {
        steps("wait:4000;tap:tvNotNow;wait:3000;bluetooth;" + String.join(";", before) + ";tap:tvAdd;tap:tvBle");
        waitFor("all " + n + " are found", () -> screenText().contains("Found: " + n));
        steps("tap:tvAuto");
        GlobalNetwork home = CoreData.getInstance().getCurrentNetwork();
        waitFor("all added", () -> mesh.lights.stream().allMatch(l -> l.isAssociated() && home.getDeviceOf(l.id) != null));
        return home;
    }

    /** Puts one stand-in mesh device of each given type on the air, starts the app and adds them all (addFoundDevices). */
    public GlobalNetwork launchAndAddFoundDevices(List<Integer> types) throws Exception {
        MeshRadio.install(types);
        launch();
        return addFoundDevices(types.size());
    }

    /**
     * Starts the app as the local user: "Not now" if the login page shows (after a class's first test the local
     * user is still in: singletons live per sandbox), Bluetooth on, then the steps given (e.g. wifi).
     */
    public static StartRunner startAsLocalUser(String... after) throws Exception {
        StartRunner app = new StartRunner();
        app.launch();
        app.steps("wait:4000");
        if (app.find("tvNotNow") != null) app.steps("tap:tvNotNow;wait:4000");
        app.steps("bluetooth;" + String.join(";", after));
        return app;
    }

    /** The phone is on the Wi-Fi network "home" with the address 127.0.0.1, and says so. */
    public static void wifi() {
        wifi(InetAddress.getLoopbackAddress());
    }

    /** The phone is on the Wi-Fi network "home" (2.4 GHz) with the given address, and says so. */
    public static void wifi(InetAddress address) {
        Context c = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("00:1a:2b:3c:4d:5e");
        shadowOf(info).setFrequency(2412);
        shadowOf(info).setInetAddress(address);
        shadowOf(wifi).setConnectionInfo(info);
        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        connected.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        c.sendBroadcast(connected);
    }

    /** This machine's own LAN address (IPv4, not loopback): the phone's address on the Wi-Fi for wifi:lan. */
    public static InetAddress lanAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (ni.isUp() && !ni.isLoopback() && ni.getHardwareAddress() != null)
                    for (InterfaceAddress ia : ni.getInterfaceAddresses())
                        if (ia.getAddress() instanceof Inet4Address && ia.getBroadcast() != null) return ia.getAddress();
        } catch (SocketException e) {
            throw new UncheckedIOException(e);
        }
        throw new IllegalStateException("this machine has no LAN address");
    }

    /** Lets time pass: the main looper runs what falls due while the app's threads run for real. */
    public void settle(long ms) {
        settle(ms, 20);
    }

    /** Runs the main looper for ms, letting realMs of real time pass for each 100 ms of it. */
    private void settle(long ms, long realMs) {
        for (long t = 0; t < ms; t += 100) {
            try {
                Thread.sleep(realMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (activity != null) for (View root : roots()) scrollFrame(root);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Where the app's worker threads are, for a page that never came: a task that blocks the serial pool holds every page's loading. */
    private static String busyWorkers() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (!java.util.Arrays.toString(e.getValue()).matches("(?s).*(com\\.ws\\.|standin\\.|app\\.|okhttp3\\.internal\\.http).*")) continue;
            b.append(e.getKey().getName()).append('\n');
            for (int i = 0; i < Math.min(22, e.getValue().length); i++) b.append("    ").append(e.getValue()[i]).append('\n');
        }
        return b.toString();
    }

    public Activity activity() {
        return activity;
    }

    public Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /**
     * The visible windows, bottom first: the activity, then the dialogs showing over it (each once: a dialog shown again
     * is still one window), then the popup windows showing.
     */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.getWindow() != null && !roots.contains(d.getWindow().getDecorView())) roots.add(d.getWindow().getDecorView());
        for (View w : WindowInspector.getGlobalWindowViews())
            if (isPopup(w) && w.isShown()) roots.add(w);
        return roots;
    }

    /** Whether the window's root view is a PopupWindow's (its decor view, a class of PopupWindow's own). */
    private static boolean isPopup(View root) {
        return root.getClass().getEnclosingClass() == PopupWindow.class;
    }

    /**
     * A view for a finger, as find gives it but not under the topmost dialog (which takes the touches outside it); while
     * the app's threads (which run in real time) are on their way to it, 20 s at most.
     */
    private View await(String key) {
        long end = System.currentTimeMillis() + 20000;
        View v = find(key, true);
        while (v == null && System.currentTimeMillis() < end) {
            settle(100);
            v = find(key, true);
        }
        return v;
    }

    /** Lets the app and the stand-ins run until done, for at most 40 s of real time (the radio runs in real time). */
    public void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            settle(200);
            Thread.sleep(100);
        }
        assertTrue(what + "\n" + screenText(), done.getAsBoolean());
    }

    /** The URL last loaded into the web view on screen, the topmost window's (the print's [web] line); null without one. */
    public String loadedUrl() {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            WebView shown = webView(roots.get(i));
            if (shown != null) return shadowOf(shown).getLastLoadedUrl();
        }
        return null;
    }

    private static WebView webView(View v) {
        if (v instanceof WebView && v.isShown() && onScreen(v)) return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        return null;
    }

    /**
     * A view by id name, else by its visible text (<text>* its start), or the n-th by id inside the screen (<id>#<n>,
     * from 0); the topmost window is searched first, and in each what lies inside the screen before what doesn't.
     */
    public View find(String key) {
        return find(key, false);
    }

    /** As find; for a finger (finger true) only in the windows from the topmost down to the topmost dialog. */
    private View find(String key, boolean finger) {
        int hash = key.lastIndexOf('#');
        int nth = hash > 0 && key.substring(hash + 1).matches("\\d+") ? Integer.parseInt(key.substring(hash + 1)) : -1;
        int id = activity.getResources().getIdentifier(nth < 0 ? key : key.substring(0, hash), "id", activity.getPackageName());
        List<View> roots = roots();
        int lowest = 0;
        for (int i = 0; finger && i < roots.size(); i++) if (!isPopup(roots.get(i))) lowest = i;
        for (int i = roots.size() - 1; i >= lowest; i--) {
            List<View> seen = new ArrayList<>();
            if (id != 0) withId(roots.get(i), id, seen);
            if (nth >= 0 && id != 0) {
                if (!seen.isEmpty()) return nth < seen.size() ? seen.get(nth) : null;
                continue;
            }
            if (!seen.isEmpty()) return seen.get(0);
            View v = findText(roots.get(i), key, true);
            if (v != null) return v;
            v = id != 0 ? roots.get(i).findViewById(id) : null;
            if (v != null && v.isShown()) return v;
            v = findText(roots.get(i), key, false);
            if (v != null) return v;
        }
        return null;
    }

    private View findText(View v, String text, boolean inside) {
        if (!v.isShown() || inside && !onScreen(v)) return null;
        if (v instanceof TextView && (matches(((TextView) v).getText(), text)
                || ((TextView) v).getText().length() == 0 && matches(((TextView) v).getHint(), text))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text, inside);
                if (f != null) return f;
            }
        return null;
    }

    private void report(String step) throws Exception {
        StringBuilder out = new StringBuilder("== " + shot + " " + step + (activity.isFinishing() ? " (activity finished)" : "") + "\n");
        out.append(screenText());
        if (ShadowToast.shownToastCount() > toasts) out.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        toasts = ShadowToast.shownToastCount();
        ShadowActivity.IntentForResult dialog = permissionDialog();
        if (dialog != null) out.append("  [permission request] ")
                .append(String.join(", ", dialog.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))).append('\n');
        System.out.print(out);
        File png = new File("target/start/" + String.format("%02d", shot++) + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(png)) {
            draw().compress(Bitmap.CompressFormat.PNG, 100, f);
        }
    }

    /** Whether a page of the given class is showing, at any depth of fragments. */
    public boolean shows(Class<?> page) {
        return shows(((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager(), page);
    }

    private static boolean shows(androidx.fragment.app.FragmentManager fm, Class<?> page) {
        for (androidx.fragment.app.Fragment f : fm.getFragments()) {
            if (page.isInstance(f) && f.isAdded() && f.getView() != null && f.getView().isShown()) return true;
            if (f.isAdded() && shows(f.getChildFragmentManager(), page)) return true;
        }
        return false;
    }

    /** The texts visible on the screen and on each dialog and popup window over it, as the start prints them. */
    public String screenText() {
        StringBuilder out = new StringBuilder();
        for (View root : roots()) {
            out.append(root == activity.getWindow().getDecorView() ? "  [screen]\n" : isPopup(root) ? "  [popup]\n" : "  [dialog]\n");
            texts(root, out);
        }
        return out.toString();
    }

    private void texts(View v, StringBuilder out) {
        if (!v.isShown() || !onScreen(v)) return;
        if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null)
            out.append("    [web] ").append(shadowOf((WebView) v).getLastLoadedUrl()).append('\n');
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0 && t.getHeight() > t.getExtendedPaddingTop() + t.getExtendedPaddingBottom()) {
                String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
                out.append("    ").append(v instanceof EditText ? "<" + name + "> " : name.isEmpty() ? "" : "[" + name + "] ")
                        .append(s.toString().replace('\n', ' ')).append('\n');
            }
        }
        String qr = qr(v);
        if (qr != null) out.append("    [qr] ").append(qr).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** The screen as one picture: the activity, each dialog over a dim layer where its window sits, and the popup windows. */
    private Bitmap draw() {
        View screen = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        screen.draw(canvas);
        for (View root : roots()) {
            if (root == screen) continue;
            if (isPopup(root)) { // where the popup's window sits, with no dim layer
                WindowManager.LayoutParams at = (WindowManager.LayoutParams) root.getLayoutParams();
                canvas.save();
                canvas.translate(at.x, at.y);
                root.draw(canvas);
                canvas.restore();
                continue;
            }
            canvas.drawColor(0x80000000);
            if (root.getWidth() == 0) {
                root.measure(View.MeasureSpec.makeMeasureSpec(bmp.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(bmp.getHeight(), View.MeasureSpec.AT_MOST));
                root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            }
            ViewGroup.LayoutParams lp = root.getLayoutParams();
            boolean bottom = lp instanceof WindowManager.LayoutParams
                    && (((WindowManager.LayoutParams) lp).gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
            float top = bottom
                    ? bmp.getHeight() - root.getHeight() : (bmp.getHeight() - root.getHeight()) / 2f;
            canvas.save();
            canvas.translate((bmp.getWidth() - root.getWidth()) / 2f, top);
            canvas.clipRect(0, 0, root.getWidth(), root.getHeight());
            if (root.getBackground() == null) canvas.drawColor(Color.WHITE);
            root.draw(canvas);
            canvas.restore();
        }
        return bmp;
    }

    /** reading:<device>:<tag>=<value>: the stand-in mesh device at that place on the air (1 for the first) measures the value. */
    private void reading(String arg) {
        int colon = arg.indexOf(':'), eq = arg.indexOf('=');
        if (colon < 0 || eq < colon) throw new IllegalArgumentException("reading:<device>:<tag>=<value>, not reading:" + arg);
        StandInLight device = standIn("reading", Integer.parseInt(arg.substring(0, colon)));
        device.readings.put(new BaseProt.TlvIntProt(Integer.parseInt(arg.substring(colon + 1, eq)), Long.decode(arg.substring(eq + 1))));
        device.report();
        settle(200);
    }

    /** The stand-in mesh device at that place on the air (1 for the first), for the step named. */
    private StandInLight standIn(String step, int at) {
        if (at < 1 || at > mesh.lights.size()) throw new IllegalArgumentException(step + ": no stand-in device " + at + " of " + mesh.lights.size());
        return mesh.lights.get(at - 1);
    }

    /**
     * report:<device>: the stand-in mesh device at that place on the air (1 for the first), a device of the current network,
     * reports its run status, and the network's gateway uploads it to the cloud as a change of devices/{id}/runStatus (with the
     * owner's token, as the cloud stand-in takes a member's upload): the cloud fires the online triggers (security items) that
     * watch the device and keeps them in the trigger history.
     */
    private void runStatus(String arg) {
        int at = Integer.parseInt(arg);
        StandInLight device = standIn("report", at);
        GlobalNetwork network = CoreData.getInstance().getCurrentNetwork();
        NetworkConfig.DeviceBaseConfig config = network == null ? null : network.getConfigOrLocal(device.id);
        if (config == null) throw new IllegalStateException("report: stand-in device " + at + " is not in the current network");
        long now = System.currentTimeMillis();
        try {
            JSONObject status = new JSONObject().put("isOnline", true).put("onOff", device.state.on).put("lastUpdateUtc", now);
            JSONObject change = new JSONObject().put("ID", now).put("uri", "devices/" + config.devId + "/runStatus").put("method", "PUT")
                    .put("occurUtc", now).put("ver", 1).put("value", status.toString());
            JSONObject answer = cloud("PUT", "/network/networks/" + network.getLocalId() + "/transactions", new JSONObject()
                    .put("accessToken", String.valueOf(network.getOwnerId())).put("transactions", new JSONArray().put(change)));
            if (answer.getInt("rspCode") != 0 || answer.getJSONArray("transactions").getJSONObject(0).getInt("rspCode") != 0)
                throw new IllegalStateException("report: the cloud answered " + answer);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        settle(500);
    }

    /**
     * enter:<field>: the keyboard's action key (Search, Go, Done, Next ...) on the field, as the keyboard sends it through the
     * field's input connection: the action the field asks for (its imeOptions, or what the field makes of none), or the Enter
     * key itself where the field asks for no action (a multi-line field).
     */
    private void enter(String key) {
        View v = await(key);
        if (!(v instanceof EditText)) throw new IllegalArgumentException("no field " + key + "\n" + screenText());
        v.requestFocus();
        EditorInfo info = new EditorInfo();
        InputConnection input = v.onCreateInputConnection(info);
        if ((info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        } else {
            input.performEditorAction(info.actionLabel != null ? info.actionId : info.imeOptions & EditorInfo.IME_MASK_ACTION);
        }
        settle(500);
    }

    /** signal:<hex>: a remote held in front of the learning IR gateway sends these bytes (none: it is taken away). */
    private void signal(String hex) {
        byte[] raw = new byte[hex.length() / 2];
        for (int i = 0; i < raw.length; i++) raw[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        gateway.ir.setSignal(raw.length == 0 ? null : raw);
        settle(200);
    }

    /** joinreq:<account>: another phone's user (a new id, named by the account's first part) asks to join the current network, as its join sends it. */
    private void joinRequest(String account) {
        GlobalNetwork network = CoreData.getInstance().getCurrentNetwork();
        if (network == null) throw new IllegalStateException("joinreq: no current network");
        String joiner = UUID.randomUUID().toString();
        try {
            JSONObject request = new JSONObject().put("accessToken", joiner).put("permissions", new JSONObject())
                    .put("joiner", new JSONObject().put("name", account.replaceAll("@.*", "")).put("account", account));
            JSONObject answer = cloud("GET", "/share/networks/" + network.getLocalId(), request);
            if (answer.getInt("rspCode") != 0) throw new IllegalStateException("joinreq: the cloud answered " + answer);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        settle(500);
    }

    /** A request to the cloud stand-in as another phone sends it (GET and DELETE carry the body in the query); its JSON answer. */
    public static JSONObject cloud(String method, String path, JSONObject body) {
        try {
            boolean query = method.equals("GET") || method.equals("DELETE");
            HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.baseUrl() + path
                    + (query ? "?body=" + URLEncoder.encode(body.toString(), "UTF-8") : "")).openConnection();
            c.setRequestMethod(method);
            if (!query) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.toString().getBytes("UTF-8"));
            }
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(method + " " + path, e);
        }
    }

    /**
     * customremote:<name>: a custom remote of that name, added under the IR gateway by another phone of the network, comes into
     * the network (its addition is put on the network's event queue: the local user's network has no cloud to sync it through).
     */
    private void customRemote(String name) {
        GlobalNetwork home = CoreData.getInstance().getCurrentNetwork();
        NetworkConfig.DeviceBaseConfig under = home == null ? null : home.getConfigOrLocal(gateway.id);
        if (under == null) throw new IllegalStateException("customremote: the IR gateway is not in the current network");
        int held = home.getChildren(under.devId).size();
        home.events.enqueue(new NetTrans.TransDeviceAdd(NetworkConfig.DeviceTypes.DeviceTypeIds.infraCustom, name, new HashMap<>(), under, home));
        long end = System.currentTimeMillis() + 20000;
        while (home.getChildren(under.devId).size() == held && System.currentTimeMillis() < end) settle(200);
        settle(200);
    }

    // The phone's world: type:<field>=@code:<login id>, grant:, pick:, scan:, relaunch, put:, location:.

    /** The text of the last QR code that the print read from a shown picture (scan:@qr). */
    private String lastQr;
    /** The text that each picture shown holds as a QR code ("" for none), so that each is read once. */
    private final Map<Bitmap, String> qrTexts = new WeakHashMap<>();
    /** The pages that the app opened for a result and that haven't answered yet (the system's permission dialog among them). */
    private final List<ShadowActivity.IntentForResult> opened = new ArrayList<>();
    /** The activity that opened them. */
    private Activity opener;

    /** The verification code that the stand-in account server sent to the login id (20 s at most for it to come). */
    private String code(String loginId) {
        long end = System.currentTimeMillis() + 20000;
        while (AccountRoutes.lastCode(loginId) == null && System.currentTimeMillis() < end) settle(200);
        if (AccountRoutes.lastCode(loginId) == null) throw new IllegalStateException("no code was sent to " + loginId);
        return AccountRoutes.lastCode(loginId);
    }

    /**
     * grant:<permission>[,<permission>...]: the user allows them (a name without a dot is android.permission.<name>); the
     * system's permission dialog that the app's request opened answers it, each permission it asked for allowed if it is
     * allowed now, else denied. (The system shows one such dialog at a time: a request made while one shows gets no answer.)
     */
    private void grant(String names) {
        List<String> allowed = new ArrayList<>();
        for (String name : names.split(",")) allowed.add(name.contains(".") ? name.trim() : "android.permission." + name.trim());
        shadowOf(activity.getApplication()).grantPermissions(allowed.toArray(new String[0]));
        ShadowActivity.IntentForResult dialog = permissionDialog();
        if (dialog != null) {
            opened.remove(dialog);
            String[] asked = dialog.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            int[] results = new int[asked.length];
            for (int i = 0; i < results.length; i++) results[i] = activity.checkSelfPermission(asked[i]);
            shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        }
        settle(500);
    }

    /** The pages that the app opened for a result and that haven't answered yet, the oldest first. */
    private List<ShadowActivity.IntentForResult> opened() {
        if (opener != activity) opened.clear();
        opener = activity;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) opened.add(next);
        return opened;
    }

    /** The system's permission dialog that the app's request opened, while it waits for the user; else null. */
    private ShadowActivity.IntentForResult permissionDialog() {
        for (ShadowActivity.IntentForResult page : opened())
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(page.intent.getAction())) return page;
        return null;
    }

    /**
     * pick:<picture file>: the picker that the app opened (the gallery) returns the picture, copied into the phone's
     * Pictures; each page of the app's own that it then starts for a result (the crop page) runs and hands its result back.
     */
    private void pick(String file) {
        ShadowActivity.IntentForResult picker = started(i -> i.getComponent() == null
                && Arrays.asList(Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK, Intent.ACTION_OPEN_DOCUMENT).contains(i.getAction()), "picker");
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), new File(file).getName());
        try {
            picture.getParentFile().mkdirs();
            Files.copy(Paths.get(file), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        int before = opened().size();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle(500);
        for (ShadowActivity.IntentForResult page : new ArrayList<>(opened().subList(before, opened().size())))
            if (page.intent.getComponent() != null) {
                opened.remove(page);
                runPage(page, p -> { });
            }
    }

    /** scan:<text>: the scanner that the app opened (the zxing stand-in, which takes the code as typed text) reads the text. */
    private void scan(String text) {
        if (text == null) throw new IllegalArgumentException("scan:@qr: no QR code was printed yet");
        ShadowActivity.IntentForResult scanner = started(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(CaptureActivity.class.getName()), "scanner");
        runPage(scanner, page -> {
            firstOf(page.getWindow().getDecorView(), EditText.class).setText(text);
            firstOf(page.getWindow().getDecorView(), Button.class).performClick();
        });
    }

    /** The page that the app opened for a result and that matches (20 s at most for it to come). */
    private ShadowActivity.IntentForResult started(Predicate<Intent> match, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            for (ShadowActivity.IntentForResult page : opened())
                if (match.test(page.intent)) {
                    opened.remove(page);
                    return page;
                }
            if (permissionDialog() != null || System.currentTimeMillis() > end) break;
            settle(200);
        }
        ShadowActivity.IntentForResult dialog = permissionDialog();
        throw new IllegalStateException("the app opened no " + what + (dialog == null ? "" : ": the system's permission dialog asks for "
                + String.join(", ", dialog.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")) + " (grant:)")
                + "\n" + screenText());
    }

    /** Runs a page of the app's own that it started for a result: the user does there what is given, then its result goes back. */
    private void runPage(ShadowActivity.IntentForResult started, Consumer<Activity> user) {
        ActivityController<? extends Activity> page;
        try {
            page = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent).create();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no page " + started.intent.getComponent(), e);
        }
        if (!page.get().isFinishing()) {
            page.start().postCreate(null).resume().visible();
            user.accept(page.get());
            if (!page.get().isFinishing()) throw new IllegalStateException(page.get().getClass().getSimpleName() + " did not finish");
            page.pause().stop();
        }
        shadowOf(activity).receiveResult(started.intent, shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());
        page.destroy();
        settle(500);
    }

    private static <T extends View> T firstOf(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = firstOf(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The system removes a destroyed activity's windows: its dialogs go with it, telling the app nothing. */
    private static void closeDialogsOf(Activity gone) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && c != gone) c = ((ContextWrapper) c).getBaseContext();
            if (c != gone || !d.isShowing()) continue;
            d.setOnDismissListener(null);
            d.dismiss();
        }
    }

    /** put:<path>=<body>: publishes the body on the stand-in server's route, as its owner does (the update file, the weather). */
    private void put(String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.baseUrl() + path).openConnection();
            c.setRequestMethod("PUT");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != 200) throw new IllegalStateException("put:" + path + " was answered " + c.getResponseCode());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        settle(200);
    }

    /** location:<lat>,<lon>: the phone's location fix, from its network and GPS providers (Robolectric's location manager). */
    private void location(double lat, double lon) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(lat);
            fix.setLongitude(lon);
            fix.setAccuracy(20);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(fix);
        }
        settle(500);
    }

    /**
     * The text of the QR code that a shown picture holds, read by zxing core as a picture of the code alone (PURE_BARCODE:
     * the reader's search for the code in a scene missed about one share code in 25); else null.
     */
    private String qr(View v) {
        if (!(v instanceof ImageView) || !(((ImageView) v).getDrawable() instanceof BitmapDrawable)) return null;
        Bitmap picture = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
        if (picture == null || picture.isRecycled() || picture.getWidth() < 64 || picture.getHeight() < 64) return null;
        String text = qrTexts.get(picture);
        if (text == null) {
            int w = picture.getWidth(), h = picture.getHeight();
            int[] pixels = new int[w * h];
            picture.getPixels(pixels, 0, w, 0, 0, w, h);
            try {
                text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                        Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
            } catch (ReaderException e) {
                text = "";
            }
            qrTexts.put(picture, text);
        }
        if (text.isEmpty()) return null;
        lastQr = text;
        return text;
    }

    /**
     * The step of the scroll animations that a phone's drawing of a frame runs (Robolectric draws no frames): each shown
     * view's computeScroll, as a view pager's smooth scroll to a page needs.
     */
    private static void scrollFrame(View v) {
        if (!v.isShown()) return;
        v.computeScroll();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) scrollFrame(((ViewGroup) v).getChildAt(i));
    }

    /**
     * Whether some of the view lies inside its window (not on a view pager's page beside it, not scrolled or clipped out).
     * Robolectric gives a web view no frame (its provider's setFrame does nothing): it lies where its parent shows,
     * unless a sibling covers all of that (a view pager's other page).
     */
    private static boolean onScreen(View v) {
        Rect shown = new Rect(), sibling = new Rect();
        if (!(v instanceof WebView) || v.getWidth() > 0 || !(v.getParent() instanceof ViewGroup)) return v.getGlobalVisibleRect(shown);
        ViewGroup parent = (ViewGroup) v.getParent();
        if (!parent.getGlobalVisibleRect(shown)) return false;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View c = parent.getChildAt(i);
            if (c != v && c.isShown() && c.getGlobalVisibleRect(sibling) && sibling.contains(shown)) return false;
        }
        return true;
    }

    /** Whether the text (a view's text or hint) is the key, or starts with the key's text before a final '*'. */
    private static boolean matches(CharSequence text, String key) {
        if (text == null) return false;
        return key.endsWith("*") ? text.toString().startsWith(key.substring(0, key.length() - 1)) : key.contentEquals(text);
    }

    /** The views under v with the id that are shown and lie inside the screen, in the order of the view tree. */
    private static void withId(View v, int id, List<View> out) {
        if (!v.isShown() || !onScreen(v)) return;
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) withId(((ViewGroup) v).getChildAt(i), id, out);
    }

    /** Whether the view is a row of a list (an AdapterView's or a RecyclerView's), whose item clicks the list handles. */
    private static boolean isRow(View v) {
        return v.getParent() instanceof AdapterView || v.getParent() instanceof RecyclerView;
    }

    /** A finger's event at (x, y) of the view, as its window gets it: through the window's root view, at the view's place in it. */
    private static void finger(View v, long downTime, int action, float x, float y) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        v.getRootView().dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger pressing the view's centre, for a long press as long as the system's long-press timeout and a little. */
    private void press(View v, boolean hold) {
        long down = SystemClock.uptimeMillis();
        finger(v, down, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold ? ViewConfiguration.getLongPressTimeout() + 100 : 50));
        finger(v, down, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    /**
     * drag:<list id>:<from>:<to>: a long press on the RecyclerView's row at adapter position from, then the finger moves
     * until the row's edge passes the far edge of the row at to (where the list's ItemTouchHelper moves it there, a row
     * at a time), then lifts.
     */
    private void drag(String arg) {
        String[] a = arg.split(":");
        View found = await(a[0]);
        if (!(found instanceof RecyclerView)) throw new IllegalArgumentException("no list " + a[0] + "\n" + screenText());
        RecyclerView list = (RecyclerView) found;
        int from = Integer.parseInt(a[1]), to = Integer.parseInt(a[2]);
        list.scrollToPosition(from);
        settle(200);
        RecyclerView.ViewHolder f = list.findViewHolderForAdapterPosition(from), t = list.findViewHolderForAdapterPosition(to);
        if (f == null || t == null) throw new IllegalArgumentException("drag: rows " + from + " and " + to + " of " + a[0] + " are not both laid out");
        View row = f.itemView, target = t.itemView;
        float dx = target.getLeft() > row.getLeft() ? target.getRight() - row.getRight() + row.getWidth() / 4f
                : target.getLeft() < row.getLeft() ? target.getLeft() - row.getLeft() - row.getWidth() / 4f : 0;
        float dy = target.getTop() > row.getTop() ? target.getBottom() - row.getBottom() + row.getHeight() / 4f
                : target.getTop() < row.getTop() ? target.getTop() - row.getTop() - row.getHeight() / 4f : 0;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Frames come in time, as a phone draws them: Robolectric's choreographer otherwise draws an asked-for frame at once,
        // and the ItemTouchHelper's scroll, while the row is past the list's edge (dragged to a first row at the top), asks
        // for one in each, so the looper never went idle.
        ShadowChoreographer.setPaused(true);
        finger(list, down, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        int steps = 10 * Math.max(1, Math.abs(to - from));
        for (int i = 1; i <= steps; i++) {
            finger(list, down, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        finger(list, down, MotionEvent.ACTION_UP, x + dx, y + dy);
        ShadowChoreographer.setPaused(false);
        settle(500);
    }
}
