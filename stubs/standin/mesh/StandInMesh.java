/*
 * Stand-in for a Bluetooth mesh of lights (devices that can't be had here): a few StandInLights
 * on one shared "air". What the phone writes to the bridge it is connected to (GATT fragments:
 * a type byte, 0x80 while more follow, up to 19 bytes) is put together and heard by every light,
 * as the mesh would relay it; the answers go back as notifications of that bridge, after the
 * time a light takes to hear, handle and relay back (ANSWER_DELAY_MS). The radio work runs on one thread. The test side attaches it to Robolectric's Bluetooth (scan results
 * and GATT connections).
 */
package standin.mesh;

import com.calterex.internal.mesh_le.ConnectionManager;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes.LightTypes;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class StandInMesh {

    public final List<StandInLight> lights;
    private final Map<String, ByteArrayOutputStream> received = new HashMap<>();
    /** A light's answer reaches the phone this long after the request's last fragment (the mesh hop and the light's work). */
    static final long ANSWER_DELAY_MS = 150;
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "StandInMesh");
        t.setDaemon(true);
        return t;
    });

    /**
     * One device of each given type (NetworkConfig.DeviceTypes; all answer as RGBCW lights do) at fixed
     * addresses, the first at CA:FE:00:00:00:01, with UUIDs made from them. Lights have firmware 3: with the
     * vendor id the app takes their icons from their product records; the others have firmware 2, as with
     * a higher one the app reads a remote or sensor as a panel of such records (one slot).
     */
    public StandInMesh(List<Integer> types) {
        List<StandInLight> list = new ArrayList<>();
        for (int i = 1; i <= types.size(); i++) {
            String address = String.format(Locale.ROOT, "CA:FE:00:00:00:%02X", i);
            int type = types.get(i - 1);
            int firmware = LightTypes.isLight(type) && !LightTypes.isSensorLight(type) ? 3 : 2;
            list.add(new StandInLight(StandInLight.uuidFor(type, firmware, address), address));
        }
        lights = Collections.unmodifiableList(list);
    }

    /** Takes the lights off the air. */
    public void close() {
        air.shutdownNow();
    }

    public boolean isClosed() {
        return air.isShutdown();
    }

    /** A GATT write to the bridge at bridgeAddress; each answer fragment is handed to notify. */
    public void write(String bridgeAddress, byte[] fragment, Consumer<byte[]> notify) {
        byte[] copy = fragment.clone();
        air.execute(() -> {
            ByteArrayOutputStream buf = received.computeIfAbsent(bridgeAddress, k -> new ByteArrayOutputStream());
            buf.write(copy, 1, copy.length - 1);
            if ((copy[0] & ConnectionManager.MORE_FRAGMENTS) != 0)
                return;
            byte[] packet = buf.toByteArray();
            buf.reset();
            int type = copy[0] & 0x7f;
            for (StandInLight light : lights) {
                List<byte[]> answers = type == ConnectionManager.TYPE_MASP ? light.onMasp(packet) : light.onMcp(packet);
                for (byte[] answer : answers)
                    air.schedule(() -> {
                        for (int off = 0; off < answer.length; off += ConnectionManager.FRAGMENT_SIZE) {
                            int len = Math.min(ConnectionManager.FRAGMENT_SIZE, answer.length - off);
                            byte[] out = new byte[len + 1];
                            out[0] = (byte) (type | (off + len < answer.length ? ConnectionManager.MORE_FRAGMENTS : 0));
                            System.arraycopy(answer, off, out, 1, len);
                            notify.accept(out);
                        }
                    }, ANSWER_DELAY_MS, TimeUnit.MILLISECONDS);
            }
        });
    }
}
