/*
 * Stand-in for the Wi-Fi gateway, a device that can't be had here. It is a plain UDP peer on
 * 127.0.0.1 that speaks the app's LAN protocol (UDP package header, session frame, process code):
 * it answers the keep-alive hello with its device address (command 1) and the ping with its device
 * info (command 3, with its stored Wi-Fi name and password and the ids of the lights behind it),
 * keeps the state of a few lights (on/off, colour, mode) that session command 6 changes, acknowledges
 * each command and then reports the new state as a short frame (0x40 | type) (a notification code, 0x50 | code,
 * it acknowledges and changes nothing), and stores the Wi-Fi
 * link sent with command 26 (with the phone's LAN address in it); as a mesh Wi-Fi gateway's Wi-Fi side,
 * linked over the mesh, it makes itself known at that address until a network takes it in. It joins
 * the network that command 10 names (keeping the short id and keys given, answering command 11 with
 * its id), then reports the keys in its hello answers and reads the frames the app encrypts with the
 * network's group key (GLK1) among them. The app finds it through the settings
 * standin.gateway.host/port. A light whose state a command changed prints one line naming it and its state.
 */
package standin.gateway;

import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.base.protocol.GenericTlv;
import com.ws.up.base.protocol.KeyPairTlv;
import com.ws.up.base.protocol.ListTlv;
import com.ws.up.base.protocol.TlvMap;
import com.ws.up.base.protocol.UniIdTlv;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GatewayStandIn {
    /** State of one light behind the gateway. */
    public static final class Light {
        public final int shortId;
        public final UniId id;
        public volatile boolean on;
        public volatile int level, red, green, blue, cold, warm;
        public volatile int mode;
        /** The last on/off value (1 on, 0 off; a curtain's 3 pause, 4 and 5 its corrections); -1 before any. */
        public volatile int command = -1;
        /** The last value a buffer command (type 5) set, e.g. a curtain's position (percent in the top byte); -1 before any. */
        public volatile long value = -1;

        public Light(int shortId) {
            this.shortId = shortId;
            this.id = new UniId.ShrunkUniId(0x475700000000L | shortId).toUniId();
        }

        /** What the light holds, as its stand-in's printed line gives it. */
        @Override
        public String toString() {
            return (on ? "on" : "off") + " level " + level + " colour " + red + "," + green + "," + blue + " cold/warm " + cold + "," + warm
                    + " mode " + mode + (command < 0 ? "" : " command " + command) + (value < 0 ? "" : " value " + value);
        }
    }

    /** Its id (a mesh Wi-Fi gateway's Wi-Fi side has one of its own). */
    public volatile UniId id = new UniId.ShrunkUniId(0x4757FFFF7F01L).toUniId();
    /** The short id the gateway answers to; the network's join (command 10) gives it another. */
    public volatile int shortId = 0x7F01;
    /** The network the gateway joined (zero until then) and the keys its join handed it (TLV 262). */
    public volatile UniId netId = new UniId(0L, 0L);
    private volatile TlvMap keys = new TlvMap();
    /** The network's group key from the join: the app encrypts its frames to the joined gateway with it. */
    private volatile NetworkConfig.DeviceSnapshot groupKey;
    public final int devType;
    public volatile String ssid = "";
    public volatile String password = "";
    /** The firmware version its ping reports. */
    public volatile short fwVer = 0x0200;
    /** The mesh nodes it bridges (a mesh Wi-Fi gateway's own node), reported with its lights' ids. */
    public final java.util.List<UniId> bridged = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The phone's LAN address from the last Wi-Fi link (command 26); null before. */
    public volatile InetSocketAddress phone;
    /** The gateway's IR blaster (frames addressed to the gateway itself). */
    public final IrBlaster ir = new IrBlaster();
    private final Map<Integer, Light> lights = new ConcurrentHashMap<>();
    private DatagramSocket socket, own;

    /** A gateway of the given device type with lights at the given short ids. */
    public GatewayStandIn(int devType, int... lightShortIds) {
        this.devType = devType;
        for (int s : lightShortIds) lights.put(s, new Light(s));
    }

    /**
     * Binds a free UDP port on 127.0.0.1 (where the app's group requests come) and one of its own (where it
     * answers from, as a device answers from its own address, and takes the requests sent to it), serves
     * them on daemon threads and returns the first port.
     */
    public synchronized int start() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        own = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        for (DatagramSocket in : new DatagramSocket[] { socket, own }) {
            DatagramSocket out = own;
            Thread t = new Thread(() -> serve(in, out), "gateway stand-in");
            t.setDaemon(true);
            t.start();
        }
        return socket.getLocalPort();
    }

    public synchronized void stop() {
        if (socket != null) socket.close();
        if (own != null) own.close();
        socket = null;
        own = null;
    }

    public Light light(int shortId) {
        return lights.get(shortId);
    }

    private void serve(DatagramSocket s, DatagramSocket out) {
        byte[] buf = new byte[384];
        while (!s.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                for (byte[] a : answer(Arrays.copyOf(p.getData(), p.getLength()))) {
                    out.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            } catch (RuntimeException e) {
                // an unreadable datagram is dropped, as a device does
            }
        }
    }

    /** The datagrams that answer one request: an acknowledgement and, after a change, the new state. */
    byte[][] answer(byte[] in) {
        BaseProt.UdpPackageProt req = new BaseProt.UdpPackageProt();
        req.setLGroupKey(groupKey);
        BufProcessor r = new BufProcessor(in, 0);
        r.readTag(req);
        // requests are always written in the long form: sequence, command, length, body
        int seq = r.readShort((short) 0) & 0xFFFF;
        int cmd = r.readByte((byte) 0) & 0xFF;
        int len = r.readByte((byte) 0) & 0xFF;
        byte[] body = new byte[Math.min(len, r.remaining())];
        r.readBytes(body);
        Light light = lights.get(req.header.dstShortId);
        switch (cmd) {
            case 0: { // hello: our address
                BaseProt.DeviceAddrProt addr = new BaseProt.DeviceAddrProt();
                addr.protVer = 0x10;
                addr.thisRole = 2;
                addr.myId = id;
                addr.netId = netId.isNonZero() ? netId : req.header.netId;
                addr.shortId = shortId;
                addr.tlvs = keys; // a joined gateway reports the keys it holds; a reset one has none
                return new byte[][] { frame(req, seq, 1, shortId, 0, addr) };
            }
            case 2: { // ping: our device info
                BaseProt.DeviceInfoProt info = new BaseProt.DeviceInfoProt();
                info.fwVer = fwVer;
                info.devType = (short) devType;
                info.shortId = (short) shortId;
                info.tlvs.put(new KeyPairTlv(ssid.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8)));
                UniIdTlv ids = new UniIdTlv();
                for (Light l : lights.values()) ids.codec.items.add(l.id);
                ids.codec.items.addAll(bridged);
                ids.codec.count = (byte) ids.codec.items.size();
                info.tlvs.put(ids);
                return new byte[][] { frame(req, seq, 3, shortId, 0, info) };
            }
            case 10: { // join a network: keep its id, our new short id and its keys; answer with our id
                BaseProt.NetInfoProt join = new BaseProt.NetInfoProt();
                join.readFields(new BufProcessor(body, 0));
                netId = join.netId;
                shortId = join.shortId & 0xFFFF;
                TlvMap held = new TlvMap();
                ListTlv given = (ListTlv) join.tlvs.get(262);
                if (given != null) {
                    held.put(given);
                    for (BaseProt.NetKeyProt k : given.codec.keys) {
                        if (!"GLK1".equals(new String(k.keyName, StandardCharsets.US_ASCII))) continue;
                        NetworkConfig.DeviceSnapshot glk = new NetworkConfig.DeviceSnapshot(netId);
                        glk.key = k.key.bytes;
                        groupKey = glk;
                    }
                }
                keys = held;
                BaseProt.UniIdProt me = new BaseProt.UniIdProt();
                me.uniId = id;
                return new byte[][] { frame(req, seq, 11, shortId, 0, me) };
            }
            case 26: // Wi-Fi link to store
                link(body);
                return new byte[][] { frame(req, seq, 27, shortId, 0, null) };
            case 6: { // light control
                // a frame for the gateway itself (an IR key, a raw payload) is acknowledged as it is
                int to = req.header.dstShortId;
                if (light == null && (to == -1 || to == shortId)) return irAnswer(req, seq, body);
                if (light == null) return new byte[][] { frame(req, seq, 7, shortId, 1, null) };
                // a keyed frame carries the action type in its sequence, a mode frame in its first byte
                boolean keyed = seq <= 0xFF;
                if (keyed && (seq < 0x10 || seq > 0x3F)) // a notification code (0x50 | code), no command: acknowledged
                    return new byte[][] { frame(req, seq, 7, light.shortId, 0, null) };
                int type = keyed ? seq & 0x0F : body[0] & 0xFF;
                BufProcessor b = new BufProcessor(body, keyed ? 0 : 1);
                String was = light.toString();
                apply(light, type, keyed, b, body.length - (keyed ? 0 : 1));
                if (!was.equals(light.toString())) report(light);
                byte[] state = state(light, type);
                if (keyed) return new byte[][] { push(req, light, type, state) };
                return new byte[][] { frame(req, seq, 7, light.shortId, 0, null), push(req, light, type, state) };
            }
            default: // any other request is acknowledged
                return new byte[][] { frame(req, seq, cmd + 1, shortId, 0, null) };
        }
    }

    /** Prints one line naming the gateway's light and what it holds, after a command changed it. */
    private void report(Light l) {
        System.out.println("[stand-in] gateway " + Integer.toHexString(shortId) + " light " + l.shortId + ": " + l);
    }

    /** Stores a Wi-Fi link (WifiLanProt): the router's name and password and the phone's LAN address (TLV 258). */
    public void link(byte[] body) {
        BaseProt.WifiLanProt link;
        try {
            link = new BaseProt.WifiLanProt("", "", null);
            link.readFields(new BufProcessor(body, 0));
            BaseProt.WifiProt wifi = (BaseProt.WifiProt) link.link;
            ssid = new String(wifi.ssid.bytes, StandardCharsets.UTF_8);
            password = new String(wifi.psw.bytes, StandardCharsets.UTF_8);
            GenericTlv at = (GenericTlv) link.tlvs.get(258);
            BaseProt.ArrayProt a = at == null ? null : (BaseProt.ArrayProt) at.payload;
            if (a != null) phone = new InetSocketAddress(InetAddress.getByAddress(a.addr), a.port & 0xFFFF);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * On the router it was linked to, the gateway makes itself known at the phone's LAN address: what it answers a
     * hello and a ping (its address, its info), sent from its own port every second until a network takes it in.
     */
    public void announce() {
        Thread t = new Thread(() -> {
            try {
                while (own != null && !netId.isNonZero()) {
                    for (int cmd : new int[] { 0, 2 }) {
                        BaseProt.UdpPackageProt up = new BaseProt.UdpPackageProt();
                        up.setIds(new UniId(0L, 0L), new UniId(0L, 0L), 0, new UniId(0L, 0L), 0);
                        up.session = new BaseProt.SessionProt();
                        up.session.seq = (short) 0x8888; // a long frame, as the app's keep-alive writes it
                        up.session.cmd = (short) cmd;
                        up.session.body = new BaseProt.EmptyProt();
                        BufProcessor w = new BufProcessor(new byte[384], 0);
                        w.writeTag(up);
                        for (byte[] a : answer(Arrays.copyOf(w.getBuffer(), w.getWritePos())))
                            own.send(new DatagramPacket(a, a.length, phone));
                    }
                    Thread.sleep(1000);
                }
            } catch (IOException | InterruptedException | RuntimeException e) {
                // stopped: the gateway is off
            }
        }, "gateway stand-in announce");
        t.setDaemon(true);
        t.start();
    }

    /** A frame for the gateway itself: acknowledged (an IR key by a short frame), then the IR blaster's reports as command 6 frames. */
    private byte[][] irAnswer(BaseProt.UdpPackageProt req, int seq, byte[] body) {
        boolean keyed = seq <= 0xFF;
        byte[][] ir = this.ir.answer(keyed, seq & 0x0F, body);
        byte[][] out = new byte[ir.length][];
        if (keyed && (seq & 0x0F) == 5) {
            BaseProt.SessionProt s = new BaseProt.SessionProt();
            s.isShort = true;
            s.seq = (short) (0x40 | (seq & 0x0F));
            s.body = raw(new byte[0]);
            out[0] = pack(req, shortId, s);
        } else {
            out[0] = frame(req, seq, 7, shortId, 0, ir[0] == null ? null : raw(ir[0]));
        }
        for (int i = 1; i < ir.length; i++) {
            BaseProt.SessionProt s = new BaseProt.SessionProt();
            s.seq = (short) 0x7F00;
            s.cmd = 6;
            s.body = raw(ir[i]);
            out[i] = pack(req, shortId, s);
        }
        return out;
    }

    private static BaseProt raw(byte[] content) {
        return new BaseProt.BytesProt(content) {
            @Override
            public BaseProt writeFields(BufProcessor p) {
                p.writeBytes(bytes);
                return this;
            }
        };
    }

    public static void apply(Light l, int type, boolean keyed, BufProcessor b, int size) {
        switch (type) {
            case 0: // on/off: a mode frame carries the value; a keyed frame is empty for on, two bytes for off, the value for others
                l.command = keyed && size != 1 ? (size == 0 ? 1 : 0) : b.readByte((byte) 0);
                l.on = l.command == 1;
                break;
            case 3: { // colour: a mode frame carries version, flags, count and nodes; a keyed frame one node
                if (!keyed) b.skip(3);
                int duration = b.readByte((byte) 0);
                if (!keyed) b.readByte((byte) 0); // fade
                l.red = b.readByte((byte) 0) & 0xFF;
                l.green = b.readByte((byte) 0) & 0xFF;
                l.blue = b.readByte((byte) 0) & 0xFF;
                l.cold = b.readByte((byte) 0) & 0xFF;
                l.warm = b.readByte((byte) 0) & 0xFF;
                l.level = Math.max(Math.max(l.red, l.green), Math.max(l.blue, Math.max(l.cold, l.warm)));
                l.on = l.level > 0;
                break;
            }
            case 5: // a buffer value: its unset flag (0: a value follows), then the value
                if (b.readByte((byte) 0) == 0) l.value = b.readInt(0) & 0xFFFFFFFFL;
                break;
            case 6: // mode
                l.mode = b.readByte((byte) 0) & 0xFF;
                break;
            default:
                break;
        }
    }

    public static byte[] state(Light l, int type) {
        if (type == 3) return new byte[] { (byte) l.level, (byte) l.red, (byte) l.green, (byte) l.blue, (byte) l.cold, (byte) l.warm };
        if (type == 6) return new byte[] { (byte) l.mode };
        return new byte[] { (byte) (l.on ? 1 : 0) };
    }

    /** A long-form frame answering seq: command, process code, then the payload. */
    private byte[] frame(BaseProt.UdpPackageProt req, int seq, int cmd, int from, int code, BaseProt payload) {
        BaseProt.SessionProt s = new BaseProt.SessionProt();
        s.seq = (short) seq;
        s.cmd = (short) cmd;
        s.body = bytes(payload, (byte) code);
        return pack(req, from, s);
    }

    /** A short frame reporting a light's state: sequence 0x40 | type, then the state bytes. */
    private byte[] push(BaseProt.UdpPackageProt req, Light l, int type, byte[] state) {
        BaseProt.SessionProt s = new BaseProt.SessionProt();
        s.isShort = true;
        s.seq = (short) (0x40 | type);
        s.body = new BaseProt.BytesProt(state) {
            @Override
            public BaseProt writeFields(BufProcessor p) {
                p.writeBytes(bytes);
                return this;
            }
        };
        return pack(req, l.shortId, s);
    }

    private static BaseProt bytes(BaseProt payload, byte code) {
        return new BaseProt.EmptyProt() {
            @Override
            public BaseProt writeFields(BufProcessor p) {
                p.writeByte(code);
                p.writeTag(payload);
                return this;
            }
        };
    }

    private byte[] pack(BaseProt.UdpPackageProt req, int from, BaseProt.SessionProt s) {
        BaseProt.UdpPackageProt up = new BaseProt.UdpPackageProt(true);
        up.setIds(req.header.netId, req.header.srcId, req.header.srcShortId, id, from);
        up.session = s;
        byte[] out = new byte[384];
        BufProcessor w = new BufProcessor(out, 0);
        w.writeTag(up);
        return Arrays.copyOf(out, w.getWritePos());
    }
}
