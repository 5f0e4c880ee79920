/*
 * The IR blaster of the gateway stand-in (an IR gateway, device type infraRemote): what the app's frames to
 * the gateway itself ask of it. It sends codes, which it records in `sent` (a TV key's 7 bytes, an air
 * conditioner's state frame, a learned slot played back); it learns what a remote held in front of it sends
 * (`setSignal`: the raw capture, put "in the air" by a test), either back to the app run-length encoded for
 * matching, or into a numbered slot that it then reports; and it tells how many slots it has.
 * Frame bodies (session command 6, ModeProt command 5 and an opcode): 0x91 learn, answered by a command 6
 * frame [5, 0x93, mode, key, length, encoded capture]; 0xA2 learn into a slot, answered by [5, 0xA3, slot];
 * 0xA0 play a slot; 0xA1 slot count, answered in the acknowledgement [5, 0xA1, count]; below 0x80 an air
 * conditioner frame. A keyed frame with opcode 5 is a TV key. Each code it sends is printed as one line.
 */
package standin.gateway;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IrBlaster {
    public static final int SLOTS = 25;
    public final List<byte[]> sent = new CopyOnWriteArrayList<>();
    private final Map<Integer, byte[]> slots = new ConcurrentHashMap<>();
    private volatile byte[] signal;

    /** What a remote held in front of the blaster sends; null when none is. */
    public void setSignal(byte[] raw) {
        signal = raw;
    }

    /**
     * Carries out one frame; returns the payload of its acknowledgement (null for none) followed by the
     * bodies of the command 6 frames that report back.
     */
    byte[][] answer(boolean keyed, int opcode, byte[] body) {
        if (keyed) {
            if (opcode == 5) report(body);
            return new byte[][] { null };
        }
        if (body.length < 2 || body[0] != 5) return new byte[][] { null };
        byte[] capture = signal;
        switch (body[1] & 0xFF) {
            case 0x91: {
                if (capture == null) return new byte[][] { null };
                byte[] encoded = encode(capture);
                byte[] report = new byte[5 + encoded.length];
                report[0] = 5;
                report[1] = (byte) 0x93;
                report[2] = body[2];
                report[3] = body[3];
                report[4] = (byte) encoded.length;
                System.arraycopy(encoded, 0, report, 5, encoded.length);
                return new byte[][] { null, report };
            }
            case 0xA2: {
                if (capture == null) return new byte[][] { null };
                slots.put(body[4] & 0xFF, capture);
                return new byte[][] { null, { 5, (byte) 0xA3, body[4] } };
            }
            case 0xA0: {
                byte[] stored = slots.get(body[2] & 0xFF);
                if (stored != null) report(stored);
                return new byte[][] { null };
            }
            case 0xA1:
                return new byte[][] { { 5, (byte) 0xA1, SLOTS } };
            default:
                if ((body[1] & 0x80) == 0) report(Arrays.copyOfRange(body, 1, body.length));
                return new byte[][] { null };
        }
    }

    /** Records an IR frame sent and prints one line with it. */
    private void report(byte[] frame) {
        sent.add(frame);
        StringBuilder hex = new StringBuilder();
        for (byte b : frame) hex.append(String.format("%02x", b));
        System.out.println("[stand-in] gateway IR sent " + hex);
    }

    /** Run-length encoding as RleDecoder reads it: (0x80 | n, b) for a run of n equal bytes, else (n, n bytes). */
    static byte[] encode(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < raw.length) {
            int run = 1;
            while (i + run < raw.length && run < 127 && raw[i + run] == raw[i]) run++;
            if (run >= 3) {
                out.write(0x80 | run);
                out.write(raw[i]);
                i += run;
                continue;
            }
            int start = i;
            while (i < raw.length && i - start < 127
                    && !(i + 2 < raw.length && raw[i] == raw[i + 1] && raw[i] == raw[i + 2])) i++;
            out.write(i - start);
            out.write(raw, start, i - start);
        }
        return out.toByteArray();
    }
}
