/*
 * Stand-in for one Bluetooth mesh light (a device: it can't be had here). It is what the light's
 * firmware does on the air, written from what the app's mesh core sends:
 * - advertises as a connectable mesh bridge (service 0xFEF1) and, while not associated, announces
 *   its UUID for association;
 * - association protocol (MASP, see AssociationManager): takes its id and keys from ASSOCIATE
 *   when the hash is its own (auth code 0), answers ASSOCIATED; shows attention; forgets its
 *   association on a RESET with the right proof; takes a new network key from KEY_UPDATE;
 * - model messages (MCP, see MeshCrypto/MessageTransport) sealed with the network key and sent to
 *   its id or to all (0): data blocks carry the app's 10-byte frames (MeshLan's BlockSender and
 *   Reassembler format), which it puts together into app packets and answers in the same frames:
 *   hello, ping and light commands (on/off, colour, white, mode) as the gateway stand-in's lights
 *   do, keeping the state they set (state) and reporting each change back as a state frame; byte
 *   commands set bits, raw commands are kept (raw), timers written to a slot are kept (timers) and read back with
 *   the slots' flags; notification codes change nothing and are answered by their code alone; a plug reports
 *   its slots' states (tag 82) after each command 6; TLV requests
 *   (session command 4) write readings or read them back; a mesh Wi-Fi gateway's link (command 26) puts its
 *   Wi-Fi side (wifi) on the router, where it makes itself known to the phone.
 * Its answers go back to the phone through the bridge it is reached through (StandInMesh). It prints one line naming
 * itself and what it holds each time that changes (report).
 */
package standin.mesh;

import com.calterex.csrmesh2.MeshService;
import com.calterex.internal.mesh_le.AssociationManager;
import com.calterex.internal.mesh_le.ConnectionManager;
import com.calterex.internal.mesh_le.MeshCrypto;
import com.calterex.internal.mesh_le.MessageTransport;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.base.protocol.TlvMap;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.gateway.GatewayStandIn;

public final class StandInLight {

    public final UUID uuid;
    public final String address;
    /** The id the app keeps the light under, made from its MAC as the app makes it. */
    public final UniId id;
    /** On/off, level, colour, white and mode, a curtain's command and position, as the app's commands set them. */
    public final GatewayStandIn.Light state = new GatewayStandIn.Light(0);
    /** A sensor's readings (tag: value), reported as a TLV frame after each command 6 (the app's status request). */
    public final TlvMap readings = new TlvMap();
    /** Bits set by keyed byte commands (type 7: mask, value), as a fan light keeps its switch and gear. */
    public volatile int bits;
    /** The last raw command (keyed type 15: length in the high nibble, then the bytes), as a sweeper takes it. */
    public volatile byte[] raw = new byte[0];
    /** Group slots: the group short id each slot holds (0xFFFF = none, as the app clears a slot); the light hears those groups' messages. */
    public final short[] slots = { -1, -1, -1, -1, -1, -1, -1, -1 };
    /** A mesh Wi-Fi gateway's side on the router: started by the Wi-Fi link the app sends it (command 26); null before. */
    public volatile GatewayStandIn wifi;
    /** Mesh id given at association; 0 while not associated. */
    public volatile int deviceId;
    public volatile boolean attention;
    /** Out of power: takes no frame and answers none. */
    public volatile boolean off;
    private byte[] networkKey;
    private byte[] deviceKey;
    private int sequence = (int) (Math.random() * 0xfffff) + 1;
    /** Timer slots: the timer (EasyTimerProt, index first) each slot holds as the app wrote it (keyed type 8); null = empty. */
    public final byte[][] timers = new byte[16][];
    /** Settings by key code (sensor and panel parameters), as the last keyed write carried them. */
    public final Map<Integer, byte[]> settings = new java.util.concurrent.ConcurrentHashMap<>();
    /** App frames being put together, per source id. */
    private final Map<Integer, byte[][]> frames = new HashMap<>();
    /** The line last printed (report). */
    private String told;

    public StandInLight(UUID uuid, String address) {
        this.uuid = uuid;
        this.address = address;
        this.id = UniId.fromBytes(mac(address));
    }

    /** What the app reads from the UUID: device type, firmware, vendor. */
    public UniId.UniIdInfo info() {
        return UniId.UniIdInfo.fromUniId(new UniId(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits()));
    }

    /**
     * A mesh UUID laid out as the app reads it (UniId.UniIdInfo): protocol 1, the firmware, the
     * device type, the MAC (from which the app makes the light's id), vendor 0x5354, released.
     */
    public static UUID uuidFor(int deviceType, int firmware, String address) {
        ByteBuffer b = ByteBuffer.allocate(16).put((byte) 1).put((byte) firmware).putShort((short) deviceType).put(mac(address));
        b.put((byte) 0).put((byte) 0).putShort((short) 0x5354).put((byte) 0).put((byte) 2);
        b.flip();
        return new UUID(b.getLong(), b.getLong());
    }

    public int uuidHash() {
        return MeshService.getDeviceHash31FromUuid(uuid);
    }

    public synchronized boolean isAssociated() {
        return networkKey != null;
    }

    private static byte[] mac(String address) {
        byte[] mac = new byte[6];
        for (int i = 0; i < mac.length; i++)
            mac[i] = (byte) Integer.parseInt(address.substring(3 * i, 3 * i + 2), 16);
        return mac;
    }

    /**
     * Connectable advertisement: flags, the 16-bit service list F1 FE, and manufacturer data that
     * the app's MeshHost reads: a kind byte, the mesh id, the MAC, the broadcast type in the top
     * two bits of the next byte (1 while unassociated, 2 once associated).
     */
    public synchronized byte[] bridgeAdvert() {
        ByteBuffer b = ByteBuffer.allocate(22).put(new byte[]{2, 1, 6, 3, 3, (byte) 0xF1, (byte) 0xFE, 14, (byte) 0xFF, 1, 0})
                .putShort((short) deviceId).put(id.toShrunk().toBytes6());
        return b.put((byte) (isAssociated() ? 0x80 : 0x40)).putShort((short) 0).array();
    }

    /** Announcement while not associated: service data F1 FE with a MASP ANNOUNCE, else null. */
    public synchronized byte[] announceAdvert() {
        if (isAssociated())
            return null;
        return ByteBuffer.allocate(25).put(new byte[]{2, 1, 6, 21, 0x16, (byte) 0xF1, (byte) 0xFE})
                .put((byte) ConnectionManager.TYPE_MASP).put((byte) AssociationManager.ANNOUNCE)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    /** Handles an association message; returns the answers to send back. */
    synchronized List<byte[]> onMasp(byte[] message) {
        List<byte[]> replies = new ArrayList<>();
        ByteBuffer in = ByteBuffer.wrap(message, 1, message.length - 1);
        try {
            switch (message[0]) {
                case AssociationManager.ASSOCIATE: {
                    int hash = in.getInt();
                    int id = in.getShort() & 0xffff;
                    if (hash != uuidHash() || isAssociated() && id != deviceId)
                        break;
                    byte[] keys = aes(Cipher.DECRYPT_MODE, MeshCrypto.associationKey(hash, 0L), in, 32);
                    networkKey = Arrays.copyOf(keys, 16);
                    deviceKey = Arrays.copyOfRange(keys, 16, 32);
                    deviceId = id;
                    replies.add(ByteBuffer.allocate(7).put((byte) AssociationManager.ASSOCIATED).putInt(hash)
                            .putShort((short) id).array());
                    break;
                }
                case AssociationManager.ATTENTION:
                    if (in.getInt() == uuidHash())
                        attention = in.get() != 0;
                    break;
                case AssociationManager.RESET:
                    if (isAssociated() && (in.getShort() & 0xffff) == deviceId) {
                        byte[] nonce = new byte[6];
                        in.get(nonce);
                        byte[] proof = new byte[6];
                        in.get(proof);
                        if (Arrays.equals(proof, MeshCrypto.encrypt(nonce, deviceKey, 6))) {
                            networkKey = deviceKey = null;
                            deviceId = 0;
                        }
                    }
                    break;
                case AssociationManager.KEY_UPDATE:
                    if (isAssociated() && (in.getShort() & 0xffff) == deviceId) {
                        networkKey = aes(Cipher.DECRYPT_MODE, deviceKey, in, 16);
                        replies.add(ByteBuffer.allocate(3).put((byte) AssociationManager.KEY_UPDATED)
                                .putShort((short) deviceId).array());
                    }
                    break;
                default:
                    break;
            }
        } catch (RuntimeException | GeneralSecurityException e) {
            // a short or garbled message is ignored, as the radio would drop it
        }
        return replies;
    }

    /** Handles a sealed model message; returns sealed answers for the phone. */
    synchronized List<byte[]> onMcp(byte[] wire) {
        List<byte[]> replies = new ArrayList<>();
        byte[] packet = isAssociated() ? MeshCrypto.open(networkKey, wire) : null;
        if (packet == null || off)
            return replies;
        ByteBuffer in = ByteBuffer.wrap(packet);
        in.position(3);
        int src = in.getShort() & 0xffff;
        int dest = in.getShort() & 0xffff;
        int opcode = in.get() & 0xff;
        if (dest != 0 && dest != deviceId && !inGroup(dest) || opcode != MessageTransport.DATA_BLOCK_SEND)
            return replies;
        byte[] body = onFrame(src, Arrays.copyOfRange(packet, 8, packet.length));
        if (body != null)
            for (byte[] answer : onAppPacket(body))
                if (dest == deviceId)
                    for (byte[] frame : toFrames(answer))
                        replies.add(seal(src, frame));
        return replies;
    }

    private boolean inGroup(int shortId) {
        for (short s : slots)
            if ((s & 0xffff) == shortId)
                return true;
        return false;
    }

    /**
     * Puts one app frame away: header byte (low 4 bits the index, 0x80 set on all but the last
     * frame), then 9 bytes. Returns the whole body once every frame up to the last has come.
     */
    private byte[] onFrame(int src, byte[] frame) {
        if (frame.length < 2)
            return null;
        byte[][] parts = frames.computeIfAbsent(src, k -> new byte[16][]);
        int index = frame[0] & 0x0f;
        parts[index] = Arrays.copyOfRange(frame, 1, Math.min(frame.length, 10));
        if ((frame[0] & 0x80) != 0)
            return null;
        ByteBuffer body = ByteBuffer.allocate(9 * (index + 1));
        for (int i = 0; i <= index; i++) {
            if (parts[i] == null)
                return null;
            body.put(parts[i]);
        }
        frames.remove(src);
        return Arrays.copyOf(body.array(), body.position());
    }

    /** Splits an app packet into 10-byte frames the way the app's BlockSender does. */
    private static List<byte[]> toFrames(byte[] packet) {
        List<byte[]> out = new ArrayList<>();
        int count = (packet.length + 8) / 9;
        for (int i = 0; i < count; i++) {
            byte[] frame = new byte[10];
            frame[0] = (byte) ((i == count - 1 ? 0x50 : 0xD0) | i);
            System.arraycopy(packet, i * 9, frame, 1, Math.min(9, packet.length - i * 9));
            out.add(frame);
        }
        return out;
    }

    private byte[] seal(int dest, byte[] frame) {
        ByteBuffer packet = ByteBuffer.allocate(8 + frame.length);
        packet.put((byte) (sequence >> 16)).put((byte) (sequence >> 8)).put((byte) sequence);
        sequence = sequence % 0xffffff + 1;
        packet.putShort((short) deviceId).putShort((short) dest).put((byte) MessageTransport.DATA_BLOCK_SEND).put(frame);
        return MeshCrypto.seal(networkKey, packet.array(), 50);
    }

    /**
     * The light's answers to one app packet (the session frame alone, as TimeCmdProt writes it over
     * the mesh): hello gets its address (command 1), ping its device info (command 3), a light
     * command (6) changes its state as the gateway stand-in's lights do and gets the
     * acknowledgement (7, process code 0; none for a keyed frame) and then the new state as a
     * short frame 0x40 | type; a keyed frame flagged 0x2_ or 0x3_ with a setting's code (sensor
     * parameters 5, power-on state 9, light and microwave sensors 12 and 15) is a setting: a write (flags 0x2_) is
     * kept and a query (0x3_) answered with what was kept (else with the query's own blank frame), in
     * the same short frame (a light sensor's code 12 in mode 3 asks for the brightness: answered, not kept); a timer frame
     * (code 8) likewise, by its slot (timer); a notification code (a keyed frame 0x50 | code, as the app sends one when
     * a light's link is ready) changes nothing and is answered by a short frame of that code alone, which the app takes
     * as a receive and reads nothing from (a TLV frame without TLVs); any other request is acknowledged (command + 1, code 0).
     */
    private List<byte[]> onAppPacket(byte[] packet) {
        BufProcessor r = new BufProcessor(packet, 0);
        int seq = r.readShort((short) 0) & 0xFFFF;
        int cmd = r.readByte((byte) 0) & 0xFF;
        int len = r.readByte((byte) 0) & 0xFF;
        byte[] body = new byte[Math.min(len, r.remaining())];
        r.readBytes(body);
        List<byte[]> out = new ArrayList<>();
        switch (cmd) {
            case 0: {
                BaseProt.UniIdPairProt hello = new BaseProt.UniIdPairProt();
                try {
                    hello.readFields(new BufProcessor(body, 0));
                } catch (RuntimeException e) {
                    // a hello without the phone's ids is answered all the same
                }
                BaseProt.DeviceAddrProt addr = new BaseProt.DeviceAddrProt();
                addr.protVer = 0x10;
                addr.thisRole = (byte) (NetworkConfig.DeviceTypes.DeviceTypeIds.isGateway(info().deviceType) ? 2 : 3);
                addr.myId = id;
                addr.netId = hello.netId;
                addr.shortId = deviceId;
                out.add(frame(seq, 1, addr));
                break;
            }
            case 2: {
                BaseProt.DeviceInfoProt info = new BaseProt.DeviceInfoProt();
                info.fwVer = (short) info().firmwareVersion;
                info.devType = (short) info().deviceType;
                info.shortId = (short) deviceId;
                out.add(frame(seq, 3, info));
                break;
            }
            case 6: {
                boolean keyed = seq <= 0xFF;
                if (keyed && (seq < 0x10 || seq > 0x3F)) { // a notification code (0x50 | code), no command: answered by its code alone
                    BaseProt.SessionProt ack = new BaseProt.SessionProt();
                    ack.isShort = true;
                    ack.seq = (short) seq;
                    ack.body = new BaseProt.EmptyProt();
                    out.add(write(ack));
                    break;
                }
                int type = keyed ? seq & 0x0F : body[0] & 0xFF;
                boolean setting = keyed && (seq & 0xE0) == 0x20 && (type == 5 || type == 9 || type == 12 || type == 15);
                if (keyed && type == 7 && body.length >= 2)
                    bits = bits & ~body[0] | body[1] & body[0];
                else if (keyed && type == 15)
                    raw = Arrays.copyOfRange(body, 1, Math.min(body.length, 1 + ((body[0] & 0xF0) >> 4)));
                boolean timer = keyed && type == 8 && body.length >= 7 && (seq & 0xE0) == 0x20;
                if (timer && (seq & 0xF0) == 0x20 && (body[0] & 0x3F) < timers.length)
                    timers[body[0] & 0x3F] = Arrays.copyOf(body, 7);
                boolean brightnessRead = setting && type == 12 && body.length > 1 && body[1] == 3; // a light sensor's mode 3
                if (setting && (seq & 0xF0) == 0x20 && !brightnessRead)
                    settings.put(type, body);
                else if (!setting && !timer)
                    GatewayStandIn.apply(state, type, keyed, new BufProcessor(body, keyed ? 0 : 1), body.length - (keyed ? 0 : 1));
                if (!keyed)
                    out.add(frame(seq, 7, null));
                BaseProt.SessionProt push = new BaseProt.SessionProt();
                push.isShort = true;
                push.seq = (short) (0x40 | type);
                byte[] answer = brightnessRead ? Arrays.copyOf(body, 4) // the brightness it reads: none, in the dark
                        : timer ? timer(body) : setting ? settings.getOrDefault(type, body) : GatewayStandIn.state(state, type);
                if (setting && type == 9) // the power-on state (an OnOffProt) is written with flag 0 and read back with flag 1
                    answer = new byte[] { 1, answer.length > 1 ? answer[1] : 0, answer.length > 2 ? answer[2] : 0 };
                push.body = new BaseProt.BytesProt(answer) {
                    @Override
                    public BaseProt writeFields(BufProcessor p) {
                        p.writeBytes(bytes);
                        return this;
                    }
                };
                out.add(write(push));
                break;
            }
            case 18: {
                // a group slot command (SceneProt): 3 asks for the slots, 0 writes one (slot, group short id)
                BufProcessor scene = new BufProcessor(body, 0);
                int sceneCmd = body.length > 0 ? scene.readByte((byte) 0) : -1;
                BaseProt.SceneProt.GroupList list = null;
                if (sceneCmd == 3) {
                    list = new BaseProt.SceneProt.GroupList();
                    list.list.count = (byte) slots.length;
                    for (short slot : slots) list.list.items.add(slot);
                } else if (sceneCmd == 0 && body.length >= 4) {
                    BaseProt.SceneProt.SceneExecProt write = new BaseProt.SceneProt.SceneExecProt();
                    write.readFields(scene);
                    if ((write.target & 0xff) < slots.length)
                        slots[write.target & 0xff] = write.code;
                }
                out.add(frame(seq, 19, list));
                break;
            }
            case 4: {
                // a TLV request (a kind byte, then TLVs): a write (kind 0) is kept among the readings, a read lists the
                // tags it wants; the answer (5) carries the values written or asked for
                TlvMap answer = new TlvMap();
                if (body.length > 0 && body[0] == 0)
                    readings.merge((TlvMap) answer.readFields(new BufProcessor(body, 1)));
                else if (body.length > 1)
                    for (int tag : ((BaseProt.TlvProt.Event) new BaseProt.TlvProt.Event().readFields(new BufProcessor(body, 1))).tags)
                        if (readings.tlvs.containsKey(tag))
                            answer.put(readings.tlvs.get(tag));
                out.add(frame(seq, 5, answer));
                break;
            }
            case 26: {
                // a gateway's Wi-Fi link (the router's name and password, the phone's LAN address): its Wi-Fi side,
                // bridging this node, goes on that router and makes itself known to the phone there
                if (wifi == null && NetworkConfig.DeviceTypes.DeviceTypeIds.isGateway(info().deviceType)) {
                    GatewayStandIn side = new GatewayStandIn(info().deviceType);
                    byte[] wifiMac = mac(address);
                    wifiMac[3] ^= (byte) 0x80; // its Wi-Fi interface's own MAC, no other stand-in device's (CA:FE:00:00:00:nn)
                    side.id = UniId.fromBytes(wifiMac);
                    side.fwVer = (short) info().firmwareVersion;
                    side.bridged.add(id);
                    side.link(body);
                    try {
                        side.start();
                    } catch (java.io.IOException e) {
                        throw new IllegalStateException(e);
                    }
                    side.announce();
                    wifi = side;
                }
                out.add(frame(seq, 27, null));
                break;
            }
            default:
                out.add(frame(seq, cmd + 1, null));
                break;
        }
        if (cmd == 6 && NetworkConfig.DeviceTypes.SwitchTypes.isSlot(info().deviceType)) // a plug reports its slots' states, bit i slot i
            readings.put(new BaseProt.TlvIntProt(82, NetworkConfig.DeviceTypes.SwitchTypes.indexOf(info().deviceType) == 1 ? (state.on ? 1 : 0) : bits));
        if (cmd == 6 && !readings.tlvs.isEmpty()) {
            BaseProt.SessionProt report = new BaseProt.SessionProt();
            report.isShort = true;
            report.seq = 0x52;
            report.body = readings;
            out.add(write(report));
        }
        report();
        return out;
    }

    /**
     * A timer frame's answer: to a query with index 0xFF (the flags) -1, the number of slots and 6 bytes with bit i (the
     * first byte's top bit first) set for each slot holding a timer; to any other the timer its slot holds (else the frame
     * itself, blank).
     */
    private byte[] timer(byte[] body) {
        if (body[0] != -1) {
            byte[] held = (body[0] & 0x3F) < timers.length ? timers[body[0] & 0x3F] : null;
            return held != null ? held : Arrays.copyOf(body, 7);
        }
        byte[] flags = new byte[8];
        flags[0] = -1;
        flags[1] = (byte) timers.length;
        for (int i = 0; i < timers.length; i++)
            if (timers[i] != null) flags[2 + i / 8] |= (byte) (0x80 >> (i % 8));
        return flags;
    }

    /**
     * Prints one line naming the device (its place on the air, 1 for CA:FE:00:00:00:01, its type and address) and what
     * it holds: state, bits, raw command, group slots, timers, settings and readings, when that changed since the last line.
     */
    public synchronized void report() {
        StringBuilder line = new StringBuilder(state.toString());
        if (bits != 0) line.append(" bits ").append(Integer.toBinaryString(bits));
        if (raw.length > 0) line.append(" raw ").append(hex(raw));
        StringBuilder groups = new StringBuilder();
        for (short s : slots) if (s != -1) groups.append(groups.length() == 0 ? "" : ",").append(s & 0xffff);
        if (groups.length() > 0) line.append(" groups ").append(groups);
        for (int i = 0; i < timers.length; i++) if (timers[i] != null) line.append(" timer ").append(i).append('=').append(hex(timers[i]));
        for (Map.Entry<Integer, byte[]> e : new java.util.TreeMap<>(settings).entrySet())
            line.append(" setting ").append(e.getKey()).append('=').append(hex(e.getValue()));
        for (BaseProt.TlvHeader t : new java.util.TreeMap<>(readings.tlvs).values())
            line.append(" reading ").append(t.tag).append('=').append(t instanceof BaseProt.TlvIntProt ? String.valueOf(((BaseProt.TlvIntProt) t).value) : t.toString());
        if (line.toString().equals(told)) return;
        told = line.toString();
        String type = "type " + info().deviceType;
        for (Class<?> c : NetworkConfig.DeviceTypes.class.getDeclaredClasses())
            for (java.lang.reflect.Field f : c.getFields())
                try {
                    if (f.getType() == int.class && java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getInt(null) == info().deviceType && type.startsWith("type "))
                        type = c.getSimpleName() + "." + f.getName();
                } catch (IllegalAccessException e) {
                    // a constant not readable: the number names it
                }
        System.out.println("[stand-in] mesh device " + Integer.parseInt(address.substring(15), 16) + " (" + type + " " + address + "): " + line);
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x));
        return b.toString();
    }

    /** A long-form session frame answering seq: command, process code 0, then the payload. */
    private static byte[] frame(int seq, int cmd, BaseProt payload) {
        BaseProt.SessionProt s = new BaseProt.SessionProt();
        s.seq = (short) seq;
        s.cmd = (short) cmd;
        s.body = new BaseProt.EmptyProt() {
            @Override
            public BaseProt writeFields(BufProcessor p) {
                p.writeByte((byte) 0);
                p.writeTag(payload);
                return this;
            }
        };
        return write(s);
    }

    private static byte[] write(BaseProt.SessionProt s) {
        BufProcessor w = new BufProcessor(new byte[144], 0);
        w.writeTag(s);
        return Arrays.copyOf(w.getBuffer(), w.getWritePos());
    }

    private static byte[] aes(int mode, byte[] key, ByteBuffer in, int length) throws GeneralSecurityException {
        byte[] data = new byte[length];
        in.get(data);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
