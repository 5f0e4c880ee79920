/*
 * Defines the binary codecs for a device protocol. Most nested types extend BaseProt: readFields
 * pulls their fields from a BufProcessor and writeFields puts them back in the same order.
 * BaseProt turns that pair into the LengthCodec methods, which report how many bytes were consumed
 * or produced. Composite frames nest codecs through readCodec and writeCodec, so a UdpPackageProt
 * holds a UdpHeader and a SessionProt whose body can be any other codec. Several writers reserve a
 * length, padding or checksum slot, write the content, then seek back to patch the slot and
 * restore the write position. The TLV types encode tags and lengths in one to three bytes, and
 * TlvTypes decides which tags have a fixed value size and which carry an explicit length.
 */
package com.ws.up.base.protocol;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.HexCodec;
import com.ws.utils.OrmManager;
import com.ws.utils.UnsignedConversions;
import com.ws.utils.Util;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the frame codecs: a subclass supplies readFields and writeFields, and the two must visit
 * the same fields in the same order, or a frame written by one side will not decode on the other.
 */
public abstract class BaseProt implements BufProcessor.LengthCodec {
    /** Protocol version of the device the frame is read or written for. */
    public int protVer;

    public int pass(int code) { return code; }

    /**
     * Returns this so the version can be set in the same expression that creates the codec, for
     * example new ByteProt().setProtVer(2).
     */
    public BaseProt setProtVer(int protVer) {
        this.protVer = protVer;
        return this;
    }

    /**
     * Decodes this object's fields from bytes starting at offset, through a fresh BufProcessor,
     * and returns how far the read position moved. A ByteProt decoded at offset 3 returns 1 and
     * leaves its value set from bytes[3].
     */
    @Override public final int decodeLength(byte[] bytes, int offset) {
        BufProcessor processor = new BufProcessor(bytes, offset);
        int pStart = processor.getReadPos();
        this.readFields(processor);
        return processor.getReadPos() - pStart;
    }
    public abstract BaseProt readFields(BufProcessor processor);

    /**
     * Mirror of decodeLength: writes this object's fields into buff from offset and returns the
     * byte count. The caller owns buff and must size it for the whole encoding.
     */
    @Override
    public final int encodeLength(byte[] buff, int offset) {
        BufProcessor processor = new BufProcessor(buff, offset);
        int pStart = processor.getWritePos();
        this.writeFields(processor);
        return processor.getWritePos() - pStart;
    }
    public abstract BaseProt writeFields(BufProcessor processor);

    /**
     * Helpers that pack a four-bit code together with a mode nibble into the flags value carried
     * by IrKeyProt, and test that value later.
     */
    public static class ProtFlags {
        /**
         * Keeps the low nibble of b and picks the next nibble from the mode: normal length gives
         * 0x20 for a remote control and 0x30 otherwise, and non-normal gives 0x10. Example: b = 5,
         * normal, not for a remote control gives 0x35.
         */
        public static short makeFlags(int b, boolean isNormal, boolean isForRc) {
            int aso = 0;
            if (isNormal) {
                aso = isForRc ? 0x20 :0x30;
            }else{
                aso = 0x10;
            }
            return (short) ((b & 0x0F) | aso);
        }
        /**
         * Uses the low nibble of key. Values below 8 map to 0x50 plus the nibble, and the others
         * to 0x58 plus the nibble. Key 3 gives 0x53; key 0x0A gives 0x58 + 10 = 0x62.
         */
        public static short makeCode(int key, boolean isForRc) {
            int low = key & 0x0F;
            int aso = 8;
            if (low < 8) {
                aso = 0;
            }
            aso += 0x50;
            return (short) (aso + low);
        }
        /**
         * True only when everything above the low nibble equals exactly 0x20 or 0x30, so only
         * flags built by makeFlags in normal mode pass. Example: 0x35 passes, 0x15 fails, and
         * 0x135 fails because bit 8 is set.
         */
        public static boolean pass(int f) {
            int xfo = f & 0xFFF0;
            return xfo == 0x20 || xfo == 0x30;
        }
    }

    /**
     * Wi-Fi credentials as two length-prefixed byte strings, ssid first and then password, each
     * one length byte followed by its content.
     */
    public static class WifiProt extends BaseProt {
        public BytesProt ssid = new BytesProt();
        public BytesProt psw = new BytesProt();

        @Override
        public BaseProt readFields(BufProcessor p) {
            p.readCodec(ssid);
            p.readCodec(psw);
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            p.writeCodec(ssid);
            p.writeCodec(psw);
            return this;
        }

        @Override
        public String toString() {
            return "{ ssid: " + ssid + ", psw: " + psw + "}";
        }
    }

    /**
     * A link key frame: a 16-bit id followed by a length-prefixed key.
     */
    public static class LinkKeyProt extends BaseProt {
        public int id;
        public BytesProt key = new BytesProt();

        @Override
        public BaseProt readFields(BufProcessor p) {
            // The id is widened as unsigned, so 0xFFFF on the wire becomes 65535 rather than -1.
            id = UnsignedConversions.toUnsignedInt(p.readShort((short) id));
            p.readCodec(key);
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            p.writeShort((short) id);
            p.writeCodec(key);
            return this;
        }
    }

    /**
     * Link setup frame: one type byte, then a link body chosen by that type, then a TLV map of
     * extra entries such as the target address.
     */
    public static class WifiLanProt extends BaseProt {
        /**
         * With the default type 2, readFields builds no link object and goes straight to the TLV
         * map.
         */
        public byte type = 2;
        public BaseProt link = null;
        public TlvMap tlvs = new TlvMap();

        /**
         * Always starts as a Wi-Fi link (type 1). When an address is given, its IP bytes and port
         * are wrapped in an ArrayProt and stored as a generic TLV. A null ssid or password throws
         * IllegalArgumentException from setWifi.
         */
        public WifiLanProt(String ssid, String psw, CommAddr.IpAddr addr) throws UnsupportedEncodingException {
            setWifi(ssid, psw);
            if (addr != null) {
                tlvs.put(new GenericTlv(new ArrayProt(addr.getIpBytes(), addr.getPort())));
            }
        }

        @Override
        public BaseProt readFields(BufProcessor p) {
            type = p.readByte(type);
            // The link is cleared first so that a body left from an earlier decode is not kept
            // when the new type is neither 0 nor 1.
            link = null;
            // type 0 carries a link key, type 1 carries wifi credentials
            if (type == 0) {
                link = new LinkKeyProt();
            } else if (type == 1) {
                link = new WifiProt();
            }
            if (link != null) {
                p.readCodec(link);
            }
            // A new map is decoded each time, so the result holds only the entries this frame
            // carried.
            tlvs = new TlvMap();
            p.readCodec(tlvs);
            return this;
        }

        /**
         * Encodes both strings as UTF-8 into fresh BytesProt values and switches the frame to type
         * 1, replacing any link-key body. A null argument throws before anything changes.
         */
        public void setWifi(String ssid, String psw) throws UnsupportedEncodingException {
            if (ssid == null || psw == null) {
                throw new IllegalArgumentException("WiFiLan LinkInfo must init with valid ssid(" + ssid + ") and psw("
                        + psw + ").");
            }
            type = 1;
            WifiProt wifi = new WifiProt();
            wifi.ssid = new BytesProt(ssid.getBytes("UTF-8"));
            wifi.psw = new BytesProt(psw.getBytes("UTF-8"));
            link = wifi;
        }

        /**
         * Parses raw as a TLV map and merges its entries into the current map.
         */
        public void addRawTlv(byte[] raw) {
            tlvs.merge(new TlvMap(raw));
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            p.writeByte(type);
            p.writeCodec(link);
            p.writeCodec(tlvs);
            return this;
        }
    }

    /**
     * Scene frame: a PairProt whose command byte is fixed at 13. The caller assigns the body.
     */
    public static class SceneProt extends PairProt {
        public SceneProt() {
            cmd = 13;
        }

        /**
         * Scene execution entry. It carries a target byte and a 16-bit code, then optionally a
         * kind byte and a payload prepared by one of the setBody overloads. readFields takes only
         * target and code.
         */
        public static class SceneExecProt extends BaseProt {
            /**
             * Null until a setBody call. While null, writeFields emits just the three bytes of
             * target and code.
             */
            private Integer kind;
            private byte[] payload;
            public byte target = 0;
            /**
             * The default -1 goes out as 0xFFFF.
             */
            public short code = -1;

            /**
             * A null prot passes without error. Any other type outside the three supported ones
             * throws IllegalArgumentException.
             */
            public static void checkSupported(BaseProt prot) {
                if (prot != null && !isSupported(prot)) {
                    throw new IllegalArgumentException("Only SimpleOnOff/RGBCW/SimpleScene.Exec are supported, publish: "
                            + prot);
                }
            }

            public static boolean isSupported(BaseProt prot) {
                return prot instanceof ModeProt.OnOffProt || prot instanceof ModeProt.RgbcwProt
                        || prot instanceof SceneExecProt;
            }

            @Override
            public BaseProt readFields(BufProcessor p) {
                target = p.readByte(target);
                code = p.readShort(code);
                return this;
            }

            /**
             * Kind 3 carries a colour program. The RgbcwProt is encoded into a 256-byte scratch
             * buffer and the payload is cut from it. At three header bytes plus seven per node, at
             * most 36 nodes fit.
             */
            public void setBody(ModeProt.RgbcwProt rgbcw) {
                kind = 3;
                byte[] buff = new byte[256];
                BufProcessor p = new BufProcessor(buff, 0);
                rgbcw.writeFields(p);
                // the leading version byte is not published
                payload = Arrays.copyOfRange(buff, 1, p.getWritePos());
            }

            /**
             * Kind 0 carries the on/off state as its c and d bytes only, without the header byte
             * that OnOffProt would write.
             */
            public void setBody(ModeProt.OnOffProt onOff) {
                kind = 0;
                payload = new byte[]{onOff.c, onOff.d};
            }

            /**
             * Dispatches on the runtime type, because overloads are chosen by static type: a
             * caller holding a BaseProt reference still reaches the matching overload. Unsupported
             * types throw.
             */
            public void setBody(BaseProt prot) {
                if (prot instanceof ModeProt.OnOffProt) {
                    setBody((ModeProt.OnOffProt) prot);
                } else if (prot instanceof ModeProt.RgbcwProt) {
                    setBody((ModeProt.RgbcwProt) prot);
                } else {
                    if (!(prot instanceof SceneExecProt)) {
                        throw new IllegalArgumentException("Only SimpleOnOff/RGBCW/SimpleScene.Exec are supported, publish: "
                                + prot);
                    }
                    setBody((SceneExecProt) prot);
                }
            }

            /**
             * Kind 1 nests another scene entry as it would be written, including that entry's own
             * kind and payload when set, again through a 256-byte scratch buffer.
             */
            public void setBody(SceneExecProt scene) {
                kind = 1;
                byte[] buff = new byte[256];
                BufProcessor p = new BufProcessor(buff, 0);
                scene.writeFields(p);
                payload = Arrays.copyOfRange(buff, 0, p.getWritePos());
            }

            /**
             * Layout: target, code, and then kind and payload only when a body was set.
             */
            @Override
            public BaseProt writeFields(BufProcessor p) {
                p.writeByte(target);
                p.writeShort(code);
                Integer kind = this.kind;
                if (kind != null) {
                    p.writeByte(kind.byteValue());
                    p.writeBytes(payload);
                }
                return this;
            }
        }

        /**
         * Same wire layout as GroupList.
         */
        public static class ShortListExtProt extends GroupList {}

        /**
         * A query with no body bytes.
         */
        public static class QueryProt extends EmptyProt {}

        /**
         * A group list: one count byte followed by that many 16-bit values.
         */
        public static class GroupList extends BaseProt {
            /**
             * Items are written with writeShort and read back with readShort. The count travels in
             * one byte, so a list of 256 shorts would be announced as 0.
             */
            public CountedListProt<Short> list = new CountedListProt<>(BufProcessor::writeShort, (p)->p.readShort((short) 0));

            @Override
            public BaseProt readFields(BufProcessor p) {
                p.readCodec(list);
                return this;
            }

            @Override
            public BaseProt writeFields(BufProcessor p) {
                p.writeCodec(list);
                return this;
            }
        }
    }

    /**
     * Generic command frame: one command byte, then the body codec.
     */
    public static class PairProt extends BaseProt {
        public BaseProt body;
        public byte cmd = 0;

        @Override
        public BaseProt readFields(BufProcessor p) {
            cmd = p.readByte(cmd);
            // The body is decoded into whatever object body already holds, so the caller picks the
            // body type before reading.
            p.readCodec(body);
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            p.writeByte(cmd);
            p.writeCodec(body);
            return this;
        }
    }

    /**
     * Mode frame with the same shape as PairProt: a command byte, then the body codec supplied by
     * the caller before reading.
     */
    public static final class ModeProt extends BaseProt {
        public byte cmd;
        public BufProcessor.LengthCodec body;
        @Override
        public BaseProt readFields(BufProcessor p) {
            cmd = p.readByte(cmd);
            p.readCodec(body);
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            p.writeByte(cmd);
            p.writeCodec(body);
            return this;
        }

        /**
         * Switch state with a ByteProt header. When a frame is read, header value 1 means four
         * bytes follow: mask, B, C, D. When a frame is written, value 0 means those four bytes
         * follow. In header-less mode, writing emits mask and value only.
         */
        public static final class SwitchTag extends ByteProt {
            public byte mask;
            public byte rawB;
            public byte rawD;
            /**
             * Set through setFlag. It drops the header byte on both read and write.
             */
            private boolean justNoHeader = false;
            public byte rawC = -1;
            public SwitchTag setFlag(boolean b) {
                justNoHeader = b;
                return this;
            }

            @Override
            public BaseProt readFields(BufProcessor p) {
                // Without the header, value keeps what it held before the call, and that alone
                // decides whether the four state bytes are read.
                if (!justNoHeader) {
                    super.readFields(p);
                }
                if (value == 1) {
                    mask = p.readByte(mask);
                    rawB = p.readByte(rawB);
                    rawC = p.readByte(rawC);
                    rawD = p.readByte(rawD);
                }
                return this;
            }

            @Override
            public BaseProt writeFields(BufProcessor p) {
                if (!justNoHeader) {
                    super.writeFields(p);
                } else {
                    // a keyed frame has no value header: it carries the mask and the value set in it
                    p.writeByte(mask);
                    p.writeByte(value);
                    return this;
                }
                // Value 0 marks a state being sent, so the mask and the three raw bytes follow.
                // Any other value writes only the header byte.
                if (value == 0) {
                    p.writeByte(mask);
                    p.writeByte(rawB);
                    p.writeByte(rawC);
                    p.writeByte(rawD);
                }
                return this;
            }
        }

        /**
         * On/off state with a ByteProt header. Header value 1 on read and value 0 on write mean
         * the c and d bytes follow.
         */
        public static final class OnOffProt extends ByteProt {
            public byte c;
            public byte d;
            private boolean justNoHeader = false;
            public OnOffProt setFlag(boolean b) {
                justNoHeader = b;
                return this;
            }

            /** Makes this a write (value 0) of the on/off state: a state read from a device has value 1, which writes no state. */
            public OnOffProt setOn(boolean on) {
                value = 0;
                c = (byte) (on ? 1 : 0);
                return this;
            }

            @Override
            public BaseProt readFields(BufProcessor p) {
                // As in SwitchTag, a header-less read relies on the value already held to decide
                // whether c and d are read.
                if (!justNoHeader) {
                    super.readFields(p);
                }
                if (value == 1) {
                    c = p.readByte(c);
                    d = p.readByte(d);
                }
                return this;
            }

            @Override
            public BaseProt writeFields(BufProcessor p) {
                // without the header (a keyed frame) on is empty and off carries c and d; any other value (a curtain's
                // pause or correction) still goes as its byte, or the device would read it as on
                if (!justNoHeader || (value & 0xFF) > 1) {
                    super.writeFields(p);
                }
                if (value == 0) {
                    p.writeByte(c);
                    p.writeByte(d);
                }
                return this;
            }

            /**
             * Compares c with 1 only. c comes from a read with value 1 or from setOn.
             */
            public boolean isOn() { return c == 1; }
        }

        /**
         * Colour command: a version byte followed by six channel bytes. The setters are shifted
         * against the field names: channel A sets b, B sets c, C sets d, D sets e, E sets f and F
         * sets g. Every setter returns this for chaining.
         */
        public static class ColorCmdProt extends BaseProt {
            public byte b;
            public byte c;
            public byte d;
            public byte e;
            public byte f;
            public byte g;
            /**
             * Written first on the wire. Defaults to 1 until a read or setVersion changes it.
             */
            public byte version = 1;

            public ColorCmdProt setChannelD(byte value) {
                this.e = value;
                return this;
            }

            @Override
            public BaseProt readFields(BufProcessor p) {
                version = p.readByte(version);
                b = p.readByte(b);
                c = p.readByte(c);
                d = p.readByte(d);
                e = p.readByte(e);
                f = p.readByte(f);
                g = p.readByte(g);
                return this;
            }

            public ColorCmdProt setChannelE(byte value) {
                this.f = value;
                return this;
            }

            @Override
            public BaseProt writeFields(BufProcessor p) {
                p.writeByte(version);
                p.writeByte(b);
                p.writeByte(c);
                p.writeByte(d);
                p.writeByte(e);
                p.writeByte(f);
                p.writeByte(g);
                return this;
            }

            public ColorCmdProt setChannelF(byte value) {
                this.g = value;
                return this;
            }

            public ColorCmdProt setVersion(byte value) {
                this.version = value;
                return this;
            }

            public ColorCmdProt setChannelB(byte value) {
                this.c = value;
                return this;
            }

            public ColorCmdProt setChannelC(byte value) {
                this.d = value;
                return this;
            }

            public ColorCmdProt setChannelA(byte value) {
                this.b = value;
                return this;
            }
        }

        /**
         * A local timer entry of seven bytes, in order: index, weekRepeat, hour, minute, second,
         * cmd, args. cmd decides how args is read: 0 or 1 for a switch level, 2 for a packed
         * colour, 3 for packed cool/warm.
         */
        public static class EasyTimerProt extends BaseProt implements Cloneable {
            /**
             * Bits 0 to 5 hold the slot position read by getIndex, and bit 7 is the valid flag set
             * by setValid.
             */
            private byte index = 0x00;
            /**
             * Bits 0 to 6 mark the repeat days 0 to 6, and bit 7 is the repeat flag.
             */
            private byte weekRepeat = 0x00;
            private byte hour = 0x00;
            private byte minute = 0x00;
            private byte second = 0x00;
            public byte cmd = 0x00;
            public byte args = 0x00;
            public EasyTimerProt(){}

            public void setWeekBits(byte everyDay00OrNDay01) {
                // the repeat flag in the top bit is kept
                weekRepeat = (byte) (everyDay00OrNDay01 & 0x7F | weekRepeat & 0x80);
            }

            /**
             * set hour/minute/second from int to single byte value
             * @param hour     0~24
             * @param minute   0~60
             * @param second   0~60
             * @deprecated use setTime
             */
            @Deprecated
            public void setHms(int hour, int minute, int second) {
                setTime(hour, minute, second);
            }

            /**
             * Rejects negative values and values above 24 hours or 60 minutes or seconds. The
             * bounds themselves are accepted, so 24:60:60 passes. Each value is stored as a single
             * byte.
             */
            public void setTime(int hr, int min, int second) {
                if (hr < 0 || min < 0 || second < 0) {
                    throw new IllegalArgumentException(
                            "Hour/Minute/Second not valid: " + hr + ", " + min + ", " + second);
                }else if (min > 60 || second > 60 || hr > 24) {
                    throw new IllegalArgumentException(
                            "Hour/Minute/Second not valid: " + hr + ", " + min + ", " + second);
                }
                hour = (byte) hr;
                minute = (byte) min;
                this.second = (byte) second;
            }

            public void setRepeatFlag(boolean bit) {
                // Changes only bit 7 and leaves the day bits alone.
                weekRepeat = (byte) (bit ? weekRepeat | 0x80 : weekRepeat & 0x7F);
            }

            /**
             * Accepts positions 0 to 63 only. The position replaces bits 0 to 5, while bits 6 and
             * 7 stay, so an index of 0x80 set to 5 becomes 0x85.
             */
            public void setIndex(int i) {
                if (i < 0 || i > 0x3F) {
                    throw new IllegalArgumentException("Position should between: [0, 0x3F]");
                }
                index &= 0xC0; // keep the top two bits
                index = (byte) (i & 0x3F | index);
            }

            /**
             * Drops the flag bits: an index byte of 0x85 gives 5.
             */
            public int getIndex() { return index & 0x3f; }

            /**
             * Setting a day adds its bit. Clearing one ANDs with a table whose entry n equals ~(1
             * << n) as a byte, so day 2 uses 0xFB and clears bit 2 only.
             */
            public void setRepeatDay(int day, boolean repeat) {
                if (day < 0 || day >= 7) {
                    throw new IllegalArgumentException("Repeat days should between: [0, 6]");
                }
                if (repeat) {
                    addRepeatDay(day);
                }else{
                    final byte[] bit = {(byte)0xFE, (byte)0xFD, (byte)0xFB, (byte)0xF7
                            , (byte)0xEF, (byte)0xDF, (byte)0xBF};
                    byte i = bit[day];
                    weekRepeat = (byte) (i & weekRepeat);
                }
            }

            /**
             * Unpacks the layout produced by toLong: bits 24 to 30 give the days, 16 to 23 the
             * hour, 8 to 15 the minute and 0 to 7 the second. The repeat flag ends up cleared.
             * Example: 0x05081E00 gives days 0x05 and time 08:30:00.
             */
            public void setFromLong(long value) {
                setWeekBits((byte)0x00);
                setRepeatFlag(false);

                weekRepeat = (byte) ((value >> 24) & 0x7F);
                hour = (byte) (value >> 16);
                minute = (byte) (value >> 8);
                second = (byte) value;
            }

            /**
             * Sets cmd to 2 and packs the colour into one byte. The existing comment gives the bit
             * split: red / 36 goes to bits 5 to 7, green / 36 to bits 2 to 4, blue / 85 to bits 0
             * to 1. Example: (255, 128, 0) gives 7 << 5 | 3 << 2 | 0 = 0xEC.
             */
            public void setColor(Util.UIColor color){
                if (color == null) {
                    throw new IllegalArgumentException("Cannot set a null color");
                }
                cmd = 2;
                // 3 bits red, 3 bits green, 2 bits blue
                byte ir = (byte) ((color.getRed() & 0xFF) / 36 << 5);
                ir |= (color.getGreen() & 0xFF) / 36 << 2;
                ir |= (color.getBlue() & 0xFF) / 85;
                args = ir;
            }
            /**
             * Reverses setColor with loss: red and green are their three bits times 36, and blue
             * is its two bits times 255 / 3. 0xEC gives (252, 108, 0). Returns null unless cmd is
             * 2.
             */
            public Util.UIColor getColor(){
                if(cmd == 2){
                    byte value = args;
                    int c = ((value >>> 5) & 0x07) * 36;
                    int d = ((value >>> 2) & 0x07) * 36;
                    int e = (value & 0x03) * 255 / 3;
                    return new Util.UIColor(c, d, e);
                }
                return null;
            }

            /**
             * Sets cmd to 3 and packs cold / 17 into the high nibble and warm / 17 into the low
             * nibble. Cold 255 and warm 51 give 0xF3.
             */
            public void setCoolWarm(Util.CwLevel coolWarm){
                if (coolWarm == null) {
                    throw new IllegalArgumentException("Cannot set a null CoolWarm");
                }
                cmd = 3;
                byte ir = (byte) ((coolWarm.getCold() & 0xFF) / 17 << 4);
                ir |= (coolWarm.getWarm() & 0xFF) / 17;
                args = ir;
            }
            /**
             * Reverses setCoolWarm by multiplying each nibble by 17, so 0xF3 gives cold 255 and
             * warm 51. Returns null unless cmd is 3.
             */
            public Util.CwLevel getCoolWarm(){
                if(cmd == 3){
                    byte value = args;
                    int c = ((value >>> 4) & 0x0F) * 17;
                    int d = (value & 0x0F) * 17;
                    return new Util.CwLevel(c, d);
                }
                return null;
            }

            public boolean hasRepeatFlag() { return (weekRepeat & 0x80) != 0; }
            public boolean noRepeatFlag() { return !hasRepeatFlag(); }

            /**
             * Packs days, hour, minute and second into the layout that setFromLong reads. The
             * repeat flag is masked off, so the result is never negative.
             */
            public long toLong() {
                return ((weekRepeat & 0x7F) << 24) | ((hour & 0xFF) << 16) | ((minute & 0xFF) << 8) | (second & 0xFF);
            }

            @Override
            public BaseProt readFields(BufProcessor p) {
                index = p.readByte(index);
                weekRepeat = p.readByte(weekRepeat);
                hour = p.readByte(hour);
                minute = p.readByte(minute);
                second = p.readByte(second);
                cmd = p.readByte(cmd);
                args = p.readByte(args);
                return this;
            }

            @Override
            public BaseProt writeFields(BufProcessor p) {
                p.writeByte(index);
                p.writeByte(weekRepeat);
                p.writeByte(hour);
                p.writeByte(minute);
                p.writeByte(second);
                p.writeByte(cmd);
                p.writeByte(args);
                return this;
            }

            @Override
            public EasyTimerProt clone() {
                try {
                    return (EasyTimerProt) super.clone();
                }catch(CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                return new EasyTimerProt();
            }

            /**
             * Sets one day bit without touching the others. Adding days 0 and 6 to an empty set
             * gives 0x41.
             */
            public void addRepeatDay(int day) {
                if (day < 0 || day >= 7) {
                    throw new IllegalArgumentException("Repeat days should between: [0, 6]");
                }
                weekRepeat = (byte) ((1 << day) | weekRepeat);
            }

            public byte getCmd() { return cmd; }
            public void clearIndex() { this.index = (byte)0xFF; }
            /**
             * Sets or clears bit 7 of index and leaves the position bits as they are.
             */
            public void setValid(boolean isValid) {
                index = isValid ? (byte)(index | 0x80) : (byte)(index & (~0x80));
            }
            /**
             * cmd becomes 1 for on and 0 for off. args is level * 1000 / 255 * 2, truncated: a
             * level of 25.5 gives 200.
             */
            public void setCmdArgs(boolean swt, double level) {
                cmd = (byte) (swt ? 1 : 0);
                args = (byte) (int) (level * 1000.0 / 255.0 * 2.0);
            }

            @Deprecated public int getHour() { return hour & 0xFF; }
            @Deprecated public int getMinute() { return minute & 0xFF; }
            @Deprecated public byte getWeekRepeatByte() { return weekRepeat; }

            @Override
            public String toString() {
                return "EasyLocalTimerProt{" +
                        "index=" + index +
                        ", weekRepeat=" + weekRepeat +
                        ", hour=" + hour +
                        ", minute=" + minute +
                        ", second=" + second +
                        ", cmd=" + cmd +
                        ", args=" + args +
                        '}';
            }
        }

        /**
         * Switch state as two 16-bit words. A bit set in mask says the same bit of state is
         * meaningful. Only bit 15 is handled by the accessors here.
         */
        public static class SwitchStateProt extends BaseProt {
            public short mask = 0;
            public short state = 0;

            /**
             * Marks bit 15 as meaningful and sets or clears it in state, keeping the other bits.
             * Switching on from zero gives mask 0x8000 and state 0x8000.
             */
            public SwitchStateProt setOn(boolean on) {
                mask |= 0x8000;
                state = (short) (on ? state | 0x8000 : state & 0x7FFF);
                return this;
            }

            @Override
            public BaseProt readFields(BufProcessor p) {
                mask = p.readShort(mask);
                state = p.readShort(state);
                return this;
            }

            @Override
            public BaseProt writeFields(BufProcessor p) {
                p.writeShort(mask);
                p.writeShort(state);
                return this;
            }

            /** @return -1 when not set, 0 when off, 1 when on */
            public int getState() {
                return (mask & 0x8000) == 0 ? -1 : (state & 0x8000) == 0 ? 0 : 1;
            }
        }

        /**
         * Colour program: a version byte, a flags byte, a node count byte, then seven bytes per
         * node. As an OrmManager value it is stored as JSON describing its first node: h, s, b,
         * temp and cwBrt.
         */
        public static class RgbcwProt extends BaseProt implements OrmManager.ValueWrapper<String, RgbcwProt> {
            public byte version = 0;
            /**
             * The count is written as one byte, so only the low eight bits of the list size go
             * out.
             */
            public ArrayList<RgbcwNodeProt> nodes = new ArrayList<>();
            /**
             * Bit 7 or bit 6 comes from the sign of the brightness constructor's argument, bits 4
             * to 5 hold disLogic, bit 3 is set by setFlagBit3, and applyTimes can OR in 0x40.
             */
            public byte flags;

            /**
             * Builds a single node. A brightness of zero or above sets flag 0x40 and spreads a
             * budget of about bright * 255 over the active channels. A negative brightness sets
             * 0x80 and gives each channel ratio * 255 * |bright| directly. A null ratio array
             * counts as all five channels at 1.0.
             */
            public RgbcwProt(double bright, double[] channelRatio, int disLogic, int interval) {
                boolean plus = bright >= 0.0;
                flags |= plus ? 0x40 : 0x80;
                flags |= (disLogic & 3) << 4;
                RgbcwNodeProt first = new RgbcwNodeProt();
                if (bright < 0.0) {
                    bright = -bright;
                }
                int base;
                if (plus) {
                    // base is bright * 255 * 2 / 5, so a brightness of 0.5 gives 51.
                    base = (byte) (int) (bright * 255.0 * 2.0 / 5.0);
                    first.warm = (byte) base;
                    first.cold = (byte) base;
                    first.blue = (byte) base;
                    first.green = (byte) base;
                    first.red = (byte) base;
                } else {
                    base = 0;
                }

                double[] chR = channelRatio;
                if (channelRatio == null) {
                    chR = new double[]{1.0,1.0,1.0,1.0,1.0};
                }
                byte[] pk = new byte[5];
                // The budget is base * 2.5, truncated: 51 gives 127. In the negative case the
                // budget is 0.
                int spare = plus ? (int) (base * 5.0 / 2.0) : 0;
                for (int i = 0; i < pk.length; i++) {
                    // Each channel with a positive ratio starts at level 1 and takes that 1 out of
                    // the budget, so five active channels leave 122 of 127.
                    if (i < chR.length && chR[i] > 0.0) {
                        spare--;
                    }
                    byte layer;
                    if (i < chR.length) {
                        if (!plus) {
                            // Without the budget, a ratio of 1.0 at brightness 0.5 gives (int)
                            // 127.5 = 127 for that channel.
                            layer = (byte) (int) (chR[i] * 255.0 * bright);
                        } else if (chR[i] > 0.0) {
                            layer = 1;
                        } else {
                            layer = 0;
                        }
                    } else {
                        layer = 0;
                    }
                    pk[i] = layer;
                }
                // hand out the spare amount to the active channels
                for (int i = 0; i < pk.length; i++) {
                    int value = pk[i] & 0xFF;
                    if (spare > 0 && value > 0) {
                        int room = 255 - value;
                        // The first active channel takes as much of the budget as fits below 255.
                        // The budget then goes to zero or below, so later channels keep their 1.
                        // Trace with bright 0.5 and all ratios 1: red becomes 1 + 122 = 123, and
                        // green, blue, cold and warm stay at 1.
                        value += room >= spare ? spare : room;
                        spare -= room;
                    }
                    if (value > base) {
                        base = value;
                    }
                    pk[i] = (byte) value;
                }
                first.red = pk[0];
                first.green = pk[1];
                first.blue = pk[2];
                first.cold = pk[3];
                first.warm = pk[4];
                first.fade = 0;
                // The interval is truncated to one byte and used as the node duration. Fade is 0.
                first.duration = (byte) interval;
                nodes.add(first);
            }

            /**
             * Creates an empty program, storing the argument in flags. version stays 0 and there
             * are no nodes.
             */
            public RgbcwProt(int ver) {
                this.flags = (byte) ver;
            }

            /**
             * Builds a three-point white fade for a cycle given in minutes, using the cool or the
             * warm point table. Each node after the first is timed against the node before it,
             * through the dependence argument of the node constructor.
             */
            public RgbcwProt(boolean cool, int cycleTime) {
                double[][] hc = new double[][]{{1.0, 0.2}, {0.0, 1.0}, {0.0, 0.0}};
                if (cool) {
                    hc = new double[][]{{0.0, 0.1}, {0.0, 1.0}, {1.0, 1.0}};
                }
                // The arithmetic is integer before the result becomes a double. A cycle of 5 gives
                // (300 - 20) / 2 = 140, and a cycle of 0 or below counts as 1, giving 20.
                double ptd = ((cycleTime <= 0 ?1 :cycleTime) * 60 - 20) / (hc.length - 1);
                // calcLevel with d = 255 has a cap of 65.025. A step of 140 is above the cap and
                // yields 0x40, while a step of 20 with a delta of 0 yields 0.
                flags = (byte) RgbcwNodeProt.calcLevel(ptd, 0.0, 255);
                boolean initNode = true;
                for (double[] hk : hc) {
                    Util.CwLevel white = new Util.CwLevel(hk[0], hk[1]);
                    nodes.add(new RgbcwNodeProt(
                            white
                            , (initNode ?20.0 :ptd)
                            , 0.0
                            , nodes.size() > 0 ? nodes.get(nodes.size() - 1) : null
                            , this.flags));
                    if (initNode) initNode = false;
                }
            }

            /**
             * Compares a and b against the largest channel level of node. With no second node this
             * is at least 254, so the cap used is 64.77 or 65.025.
             */
            public int deltaLevel(double a, double b, RgbcwNodeProt node) {
                return RgbcwNodeProt.calcLevel(a, b, RgbcwNodeProt.maxDelta(node, null));
            }

            /**
             * Reads h, s, b, temp and cwBrt, each defaulting to 0 when missing, and replaces all
             * nodes with one node of time and fade 0. A malformed string fails in the JSONObject
             * constructor before nodes is cleared, so the program stays as it was.
             */
            public RgbcwProt fromJson(String json) {
                try {
                    JSONObject obj = new JSONObject(json);

                    final Util.UIColor c = new Util.UIColor(
                            obj.optDouble("h", 0.0)
                            , obj.optDouble("s", 0.0)
                            , obj.optDouble("b", 0.0));
                    final Util.CwLevel w = new Util.CwLevel(
                            obj.optDouble("temp", 0.0)
                            , obj.optDouble("cwBrt", 0.0));
                    nodes.clear();
                    nodes.add(0, new RgbcwNodeProt(c, w, 0.0, 0.0, null, this.flags));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return this;
            }

            /**
             * The count is read as unsigned, so 0xFF means 255 nodes. Each node is decoded and
             * appended to the list the object already holds.
             */
            @Override
            public BaseProt readFields(BufProcessor p) {
                version = p.readByte(version);
                flags = p.readByte(flags);
                short count = UnsignedConversions.toUnsignedShort(p.readByte((byte) 0));
                for (int i = 0; i < count; i++) {
                    RgbcwNodeProt node = new RgbcwNodeProt();
                    nodes.add(node);
                    p.readCodec(node);
                }
                return this;
            }

            @Override
            public RgbcwProt setValue(String value) {
                fromJson(value);
                return this;
            }

            public void setFlagBit3(boolean update) {
                // Sets or clears bit 3 of flags. The other bits are kept.
                flags = update ? (byte) (flags | 0x08) : (byte) (flags & (~0x08));
            }

            public RgbcwProt applyTimes(double a, double b, RgbcwNodeProt node) {
                // The calcLevel result is 0 or 0x40 and is ORed in, so this can set bit 6 but
                // never clear it.
                flags |= deltaLevel(a, b, node);
                return this;
            }

            @Override
            public BaseProt writeFields(BufProcessor p) {
                p.writeByte(version);
                p.writeByte(flags);
                p.writeByte((byte) nodes.size());
                for (RgbcwNodeProt node : nodes) {
                    p.writeCodec(node);
                }
                return this;
            }

            /**
             * Serialises the first node's colour as HSB together with its cool/warm temperature
             * and brightness. Returns "{}" when there are no nodes or the JSON build fails.
             */
            @Override
            public String getValue() {
                try {
                    if (nodes.size() > 0) {
                        final Util.UIColor color = nodes.get(0).getColor();
                        final Util.CwLevel coolWarm = nodes.get(0).getCoolWarm();
                        return new JSONObject()
                                .put("h", color.getHue())
                                .put("s", color.getSaturation())
                                .put("b", color.getBrightness())
                                .put("temp", coolWarm.temperature)
                                .put("cwBrt", coolWarm.brightness).toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return "{}";
            }

            public boolean isEmpty() {
                // Treats a program as empty when it has no nodes or its first node has every
                // channel at zero.
                return nodes.size() == 0 || nodes.get(0).isOff();
            }

            /**
             * Seven-byte node variant without a fade byte: duration, red, green, blue, cold, warm,
             * then level. The constructor copies fade from the source node, but this form never
             * writes it.
             */
            public static class RgbcwNodeExtProt extends RgbcwNodeProt {
                public byte level = 0;

                public RgbcwNodeExtProt(RgbcwNodeProt node, byte level) {
                    if (node != null) {
                        this.duration = node.duration;
                        this.fade = node.fade;
                        this.red = node.red;
                        this.green = node.green;
                        this.blue = node.blue;
                        this.cold = node.cold;
                        this.warm = node.warm;
                    }
                    this.level = level;
                }

                @Override
                public BaseProt readFields(BufProcessor p) {
                    duration = p.readByte(duration);
                    red = p.readByte(red);
                    green = p.readByte(green);
                    blue = p.readByte(blue);
                    cold = p.readByte(cold);
                    warm = p.readByte(warm);
                    level = p.readByte(level);
                    return this;
                }

                @Override
                public BaseProt writeFields(BufProcessor p) {
                    p.writeByte(duration);
                    p.writeByte(red);
                    p.writeByte(green);
                    p.writeByte(blue);
                    p.writeByte(cold);
                    p.writeByte(warm);
                    p.writeByte(level);
                    return this;
                }
            }

            /**
             * One step of a colour program, seven bytes in wire order: duration, fade, red, green,
             * blue, cold, warm.
             */
            public static class RgbcwNodeProt extends BaseProt {
                public byte duration;
                public byte fade;

                public byte red;
                public byte green;
                public byte blue;

                public byte cold;
                public byte warm;

                public RgbcwNodeProt() { }

                /**
                 * Does nothing when both colour and cool/warm are null. Otherwise it sets
                 * whichever is given, then derives duration and fade from time and fadeRatio
                 * relative to the dependence node.
                 */
                public RgbcwNodeProt(Util.UIColor color, Util.CwLevel coolWarm, double time, double fadeRatio, RgbcwNodeProt dependence, int devFlag) {
                    if (color != null || coolWarm != null) {
                        if (color != null) {
                            setRgb(color.getRed(), color.getGreen(), color.getBlue());
                        }
                        if (coolWarm != null) {
                            setCoolWarm(coolWarm.brightness, coolWarm.temperature);
                        }

                        setTimes(time, fadeRatio, dependence, devFlag);
                    }
                }

                /**
                 * Cool/warm-only variant. A null level leaves every byte at 0.
                 */
                public RgbcwNodeProt(Util.CwLevel coolWarm, double time, double fadeRatio, RgbcwNodeProt dependence, int devFlag) {
                    if (coolWarm != null) {
                        setCoolWarm(coolWarm.brightness, coolWarm.temperature);

                        setTimes(time, fadeRatio, dependence, devFlag);
                    }
                }

                /**
                 * Only the first test changes the result: it is 0 when targetLum is below d * 255
                 * / 1000 and deltaTimes is below 10.2, and 64 in every other case. With d = 255
                 * the cap is 65.025, so (20, 0) gives 0 and (140, 0) gives 64.
                 */
                private final static int calcLevel(double targetLum, double deltaTimes, int d) {
                    double cap = brightCap(d);
                    int flag = 64;
                    if (targetLum < cap && deltaTimes < 10.2){
                        flag = 0;
                    }else if (targetLum < brightCap(d) * 255.0) {
                        int cmp = deltaTimes < 51.0 * 51.0 ?-1
                                :(deltaTimes == 51.0 * 51.0 ?0 :1);
                    }

                    return flag;
                }

                /**
                 * With b, the result is the largest absolute per-channel difference: red 10
                 * against red 200 gives 190. Without b, it is the largest channel value of a, but
                 * never below 254 because 254 is in the array.
                 */
                private final static int maxDelta(RgbcwNodeProt a, RgbcwNodeProt b) {
                    int[] aDn = null;
                    if (b != null) {
                        aDn = new int[]{
                                Math.abs(unsigned(b.red) - unsigned(a.red))
                                , Math.abs(unsigned(b.green) - unsigned(a.green))
                                , Math.abs(unsigned(b.blue) - unsigned(a.blue))
                                , Math.abs(unsigned(b.cold) - unsigned(a.cold))
                                , Math.abs(unsigned(b.warm) - unsigned(a.warm))};
                    }else{
                        aDn = new int[]{Math.abs(unsigned(a.red)), Math.abs(unsigned(a.green)), Math.abs(unsigned(a.blue))
                                , Math.abs(unsigned(a.cold)), Math.abs(unsigned(a.warm)), 254};
                    }
                    int delta = 0;
                    for (int dn : aDn) { if (dn > delta) delta = dn; }
                    return delta;
                }

                private final static short unsigned(byte b) { return (short) (b & 0xFF); }

                /**
                 * Returns flag * 255 / 1000: 255 gives 65.025 and 254 gives 64.77.
                 */
                private final static double brightCap(int flag) {
                    return (double) (flag * 255 * 1) / 1000.0;
                }

                /**
                 * Passes temp first and cwBright second to CwLevel, then stores its cold and warm
                 * values truncated to bytes.
                 */
                public RgbcwNodeProt setCoolWarm(double cwBright, double temp) {
                    Util.CwLevel coolWarm = new Util.CwLevel(temp, cwBright);
                    cold = (byte) coolWarm.getCold();
                    warm = (byte) coolWarm.getWarm();
                    return this;
                }

                /**
                 * Converts hue, saturation and brightness through UIColor into red, green and blue
                 * bytes.
                 */
                public RgbcwNodeProt setColor(double h, double s, double b) {
                    Util.UIColor color = new Util.UIColor(h, s, b);
                    return setRgb(color.getRed(), color.getGreen(), color.getBlue());
                }

                /**
                 * Negative arguments throw. duration = totalTime / scale * 1000 / delta * 0.5 +
                 * 0.51, capped at 255. The scale is 255 when bit 6 of devFlag is set and 1
                 * otherwise, and delta comes from maxDelta. fade = fadeRatio / scale * 1000 / 40,
                 * also capped.
                 */
                public RgbcwNodeProt setTimes(double totalTime, double fadeRatio, RgbcwNodeProt dependence, int devFlag) {
                    if (totalTime < 0 || fadeRatio < 0) {
                        throw new IllegalArgumentException("RGBCWNode.Times() need params > 0!");
                    }

                    int deltaNum = maxDelta(this, dependence);
                    int bright = ((devFlag & 0x40) != 0 ?255 :1);

                    // +0.51 rounds up
                    double d = totalTime / bright * 1000.0 / 1.0 / deltaNum * 0.5 + 0.51;

                    // Trace: time 20, scale 1, no dependence (delta 254) gives 20000 / 254 * 0.5 +
                    // 0.51 = 39.88, stored as 39. With scale 255 the result is 0.66, which
                    // truncates to 0 and is then raised to 1 below.
                    duration = (byte)(d > 255 ?255 :d);
                    // A nonzero time never ends as duration 0, so a timed step is not confused
                    // with an instant one.
                    if (duration == 0 && totalTime > 0.000001){
                        duration = 1;
                    }
                    d = fadeRatio / bright * 1000.0
                      / 40;
                    fade = (byte)(d > 255 ?255 :d);
                    return this;
                }

                public RgbcwNodeProt setRgb(int r, int g, int b) {
                    red = (byte)r;
                    green = (byte)g;
                    blue = (byte)b;
                    return this;
                }

                @Override
                public BaseProt readFields(BufProcessor p) {
                    duration = p.readByte(duration);
                    fade = p.readByte(fade);
                    red = p.readByte(red);
                    green = p.readByte(green);
                    blue = p.readByte(blue);
                    cold = p.readByte(cold);
                    warm = p.readByte(warm);
                    return this;
                }

                @Override
                public BaseProt writeFields(BufProcessor p) {
                    p.writeByte(duration);
                    p.writeByte(fade);
                    p.writeByte(red);
                    p.writeByte(green);
                    p.writeByte(blue);
                    p.writeByte(cold);
                    p.writeByte(warm);
                    return this;
                }

                public boolean hasCoolWarm() {
                    return cold != 0 || warm != 0;
                }
                public boolean hasColor() {
                    return red != 0 || green != 0 || blue != 0;
                }

                public Util.CwLevel getCoolWarm() {
                    return new Util.CwLevel(cold & 0xFF, warm & 0xFF);
                }
                public Util.UIColor getColor() {
                    return new Util.UIColor(red& 0xFF, green& 0xFF, blue& 0xFF);
                }

                public boolean isOff() {
                    return red == 0 && green == 0 && blue == 0 && cold == 0 && warm == 0;
                }
            }
        }

        /**
         * Light sensor setting: a leading 0x0E byte, a mode byte, then mode-specific values. Mode
         * 1 carries a 16-bit hold, mode 2 the off and then the on brightness, and mode 3 a
         * brightness reading. Modes 0 and 3 are written with no value.
         */
        public static class LightSensorProt extends BaseProt {
            private byte mode;
            private short hold;
            private short onBrt, offBrt;
            private short readBright;

            public LightSensorProt readBody(BufProcessor p) {
                // The leading byte is consumed without being checked.
                p.readByte((byte) 0x0E);
                mode = p.readByte(mode);
                if (mode == 1) {
                    hold = p.readShort(hold);
                }else if (mode == 2) {
                    offBrt = p.readShort(offBrt);
                    onBrt = p.readShort(onBrt);
                }else if (mode == 3){
                    readBright = p.readShort(readBright);
                }
                return this;
            }

            @Override
            public BaseProt readFields(BufProcessor p) {
                readBody(p);
                return this;
            }

            /**
             * Copies the mode and only the values that mode uses. The target's other fields keep
             * their old values.
             */
            public void copyTo(LightSensorProt ls) {
                ls.mode = mode;
                if (mode == 1) {
                    ls.hold = hold;
                }
                if (mode == 2) {
                    ls.offBrt = offBrt;
                    ls.onBrt = onBrt;
                }
                if (mode == 3) {
                    ls.readBright = readBright;
                }
            }

            /**
             * Setting a hold switches the mode to 1. setOnOffBrt likewise switches to 2.
             */
            public void setHold(short hold) {
                this.hold = hold;
                mode = 1;
            }

            public void setOnOffBrt(short onBrt, short offBrt) {
                this.onBrt = onBrt;
                this.offBrt = offBrt;
                mode = 2;
            }

            @Override
            public BaseProt writeFields(BufProcessor p) {
                p.writeByte((byte) 0x0E);
                p.writeByte(mode);
                if (mode == 1) {
                    p.writeShort(hold);
                }else if (mode == 2) {
                    p.writeShort(offBrt);
                    p.writeShort(onBrt);
                }else{
                    return this;
                }
                return this;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                // The exact class must match. Only the values belonging to the shared mode are
                // compared, which keeps equals in line with hashCode.
                if (o == null || LightSensorProt.class != o.getClass()) return false;

                LightSensorProt that = (LightSensorProt) o;

                if (mode != that.mode) return false;
                if (mode == 1 && hold != that.hold) return false;
                if (mode == 3 && readBright != that.readBright) return false;
                if (mode == 2 && onBrt != that.onBrt) return false;
                return mode != 2 || offBrt == that.offBrt;
            }

            public short getHold() { return hold; }
            public byte getMode() { return mode; }
            public short getOffBrt() { return offBrt; }

            @Override
            public int hashCode() {
                // Mixes in only the values of the current mode: mode 1 with hold 10 gives 31 * 1 +
                // 10 = 41.
                int result = mode;
                if (result == 1) { result = 31 * result + hold; }
                if (mode == 2) {
                    result = 31 * result + onBrt;
                    result = 31 * result + offBrt;
                }
                return mode == 3 ? 31 * result + readBright : result;
            }

            public short getOnBrt() { return onBrt; }
            public short getReadBright() { return readBright; }

            public void setModeOff() {
                mode = 0;
            }

            public void setModeSensor() {
                mode = 3;
            }

            @Override
            public String toString() {
                return "LightSensorProt{" +
                        "mode=" + mode +
                        ", hold=" + hold +
                        ", onBrt=" + onBrt +
                        ", offBrt=" + offBrt +
                        ", readBright=" + readBright +
                        '}';
            }
        }

        /**
         * Seven parameter bytes in fixed order. readBody and writeBody do the work and return the
         * concrete type, and readFields and writeFields wrap them.
         */
        public static class SwitchParamProt extends BaseProt {
            public byte sensitivity;
            public byte lightSensitivity;
            public byte triggerTime;
            public byte holdAction;
            public byte holdTime;
            public byte standbyStatus;
            /**
             * Defaults to 1 when a frame is built without reading one.
             */
            public byte triggerAction = 1;

            public SwitchParamProt readBody(BufProcessor p) {
                sensitivity = p.readByte(sensitivity);
                lightSensitivity = p.readByte(lightSensitivity);
                triggerAction = p.readByte(triggerAction);
                triggerTime = p.readByte(triggerTime);
                holdAction = p.readByte(holdAction);
                holdTime = p.readByte(holdTime);
                standbyStatus = p.readByte(standbyStatus);
                return this;
            }

            @Override
            public BaseProt readFields(BufProcessor p) {
                readBody(p);
                return this;
            }

            public SwitchParamProt writeBody(BufProcessor p) {
                p.writeByte(sensitivity);
                p.writeByte(lightSensitivity);
                p.writeByte(triggerAction);
                p.writeByte(triggerTime);
                p.writeByte(holdAction);
                p.writeByte(holdTime);
                p.writeByte(standbyStatus);
                return this;
            }

            @Override
            public BaseProt writeFields(BufProcessor p) {
                writeBody(p);
                return this;
            }

            @Override
            public String toString() {
                return "SwitchParamProt{" +
                        "sensitivity=" + sensitivity +
                        ", lightSensitivity=" + lightSensitivity +
                        ", triggerAction=" + triggerAction +
                        ", triggerTime=" + triggerTime +
                        ", holdAction=" + holdAction +
                        ", holdTime=" + holdTime +
                        ", standbyStatus=" + standbyStatus +
                        '}';
            }
        }

        /**
         * Seven-byte parameter block with the same layout rules as SwitchParamProt, except that
         * the third, fifth and seventh bytes are brightness levels.
         */
        public static class MwParamProt extends BaseProt {
            public byte sensitivity;
            public byte lightSensitivity;
            public byte triggerBrt;
            public byte triggerTime;
            public byte holdBrt;
            public byte holdTime;
            public byte standbyBrt;

            public MwParamProt readBody(BufProcessor p) {
                sensitivity = p.readByte(sensitivity);
                lightSensitivity = p.readByte(lightSensitivity);
                triggerBrt = p.readByte(triggerBrt);
                triggerTime = p.readByte(triggerTime);
                holdBrt = p.readByte(holdBrt);
                holdTime = p.readByte(holdTime);
                standbyBrt = p.readByte(standbyBrt);
                return this;
            }

            @Override
            public BaseProt readFields(BufProcessor p) {
                readBody(p);
                return this;
            }

            public MwParamProt writeBody(BufProcessor p) {
                p.writeByte(sensitivity);
                p.writeByte(lightSensitivity);
                p.writeByte(triggerBrt);
                p.writeByte(triggerTime);
                p.writeByte(holdBrt);
                p.writeByte(holdTime);
                p.writeByte(standbyBrt);
                return this;
            }

            @Override
            public BaseProt writeFields(BufProcessor p) {
                writeBody(p);
                return this;
            }

            @Override
            public String toString() {
                return "MwParamProt{" +
                        "sensitivity=" + sensitivity +
                        ", lightSensitivity=" + lightSensitivity +
                        ", triggerBrt=" + triggerBrt +
                        ", triggerTime=" + triggerTime +
                        ", holdBrt=" + holdBrt +
                        ", holdTime=" + holdTime +
                        ", standbyBrt=" + standbyBrt +
                        '}';
            }
        }

        /**
         * A single header byte that counts as valid when nonzero.
         */
        public static class ModeDetail extends ByteProt {
            public StubBodyProt getBody() {
                throw null;
            }

            public boolean isValid() { return value != 0; }
        }

        public abstract static class StubBodyProt extends BaseProt {
        }

        /** A device's list of byte values: a count byte, then the values, read into values in order. */
        public static final class ListTag extends BaseProt {
            /**
             * Read bytes are shifted in most significant first, on top of the previous value: from
             * 0, count 2 with 0x12 0x34 gives 0x1234.
             */
            public long values;

            @Override
            public BaseProt readFields(BufProcessor p) {
                int count = p.readByte((byte) 0) & 0xFF;
                for (int i = 0; i < count; i++) {
                    values = (values << 8) | (p.readByte((byte) 0) & 0xFF);
                }
                return this;
            }

            @Override
            public BaseProt writeFields(BufProcessor p) {
                // A written tag always announces 8 and sends all eight bytes of values, nine bytes
                // in total.
                p.writeByte((byte) 8);
                p.writeLong(values);
                return this;
            }
        }

        /** A raw IR code sent as it is. */
        public static final class IrCodeProt extends BaseProt {
            public byte[] data;

            @Override
            public BaseProt readFields(BufProcessor p) {
                // Reads exactly data.length bytes, so data must be allocated to the expected size
                // before decoding.
                p.readBytes(data);
                return this;
            }

            @Override
            public BaseProt writeFields(BufProcessor p) {
                p.writeBytes(data);
                return this;
            }
        }

        /**
         * One 32-bit value.
         */
        public static final class ValueTag extends BaseProt {
            public int value;
            @Override
            public BaseProt readFields(BufProcessor p) {
                value = p.readInt(value);
                return this;
            }

            @Override
            public BaseProt writeFields(BufProcessor p) {
                p.writeInt(value);
                return this;
            }
        }

        /**
         * A value prefixed by an unset byte. Reading takes a sign byte and a 32-bit value only
         * when unset is 1, while writing sends them only when unset is 0. A written entry is
         * therefore six bytes with unset 0 and one byte otherwise.
         */
        public static final class ScalarProt extends BaseProt {
            public byte unset;
            public byte positive;
            public int value;

            @Override
            public BaseProt readFields(BufProcessor p) {
                unset = p.readByte(unset);
                if (unset == 1) {
                    positive = p.readByte(positive);
                    value = p.readInt(value);
                }
                return this;
            }

            @Override
            public BaseProt writeFields(BufProcessor p) {
                p.writeByte(unset);
                if (unset == 0) {
                    p.writeByte(positive);
                    p.writeInt(value);
                }
                return this;
            }
        }

        /**
         * A header byte followed by three one-byte values. Reading keeps whatever header arrived,
         * and reading stores each value as a signed byte, so 0xFF becomes -1.
         */
        public static class TimerSetProt extends ByteProt {
            public int first = -1;
            public int second = -1;
            public int third = -1;

            public TimerSetProt(int first, int second, int third) {
                this.first = first;
                this.second = second;
                this.third = third;
            }

            @Override
            public BaseProt readFields(BufProcessor p) {
                super.readFields(p);
                first = p.readByte((byte) first);
                second = p.readByte((byte) second);
                third = p.readByte((byte) third);
                return this;
            }

            @Override
            public BaseProt writeFields(BufProcessor p) {
                // Writing always replaces the header with -94 (0xA2), whatever value held.
                value = -94;
                super.writeFields(p);
                p.writeByte((byte) first);
                p.writeByte((byte) second);
                p.writeByte((byte) third);
                return this;
            }
        }

        /**
         * Key support status. Reading skips one byte, then takes the header, a support count and,
         * when requested, a bitmap of one bit per key. Writing forces header -95 and sends the
         * count and any bitmap that is set.
         */
        public static class StatusProt extends ByteProt {
            public int supportCount;
            public byte[] bitmap;
            public boolean needBitmap;

            public StatusProt(boolean needBitmap) {
                this.needBitmap = needBitmap;
            }

            @Override
            public BaseProt readFields(BufProcessor p) {
                p.readByte((byte) 0);
                super.readFields(p);
                supportCount = p.readByte((byte) 0) & 0xFF;
                if (needBitmap) {
                    // one bit per supported key
                    bitmap = new byte[(int) Math.ceil(supportCount / 8.0)];
                    p.readBytes(bitmap);
                }
                return this;
            }

            @Override
            public BaseProt writeFields(BufProcessor p) {
                value = -95;
                super.writeFields(p);
                p.writeByte((byte) supportCount);
                byte[] bitmap = this.bitmap;
                if (bitmap != null) {
                    p.writeBytes(bitmap);
                }
                return this;
            }

            @Override
            public String toString() {
                return "StatusProt{supportCount=" + supportCount + ", needBitmap=" + needBitmap
                        + ", bitmap=" + Arrays.toString(bitmap) + "}";
            }
        }

        /**
         * A header byte followed by one boolean byte, where any nonzero byte reads as enabled.
         * Writing forces header -95 and sends 1 or 0.
         */
        public static class FlagProt extends ByteProt {
            public boolean enabled;

            public FlagProt(boolean enabled) {
                this.enabled = enabled;
            }

            @Override
            public BaseProt readFields(BufProcessor p) {
                super.readFields(p);
                enabled = p.readByte((byte) 0) != 0;
                return this;
            }

            @Override
            public BaseProt writeFields(BufProcessor p) {
                value = -95;
                super.writeFields(p);
                p.writeByte((byte) (enabled ? 1 : 0));
                return this;
            }
        }

        /**
         * A header byte followed by a parameter read unsigned as 0 to 255. Writing forces header
         * -96 and sends the low byte of param.
         */
        public static class DelayProt extends ByteProt {
            public int param = -1;

            public DelayProt(int param) {
                this.param = param;
            }

            @Override
            public BaseProt readFields(BufProcessor p) {
                super.readFields(p);
                param = p.readByte((byte) 0) & 0xFF;
                return this;
            }

            @Override
            public BaseProt writeFields(BufProcessor p) {
                value = -96;
                super.writeFields(p);
                p.writeByte((byte) param);
                return this;
            }
        }

        /**
         * An unset byte with an optional value. Reading takes a 32-bit value when unset is 1.
         * Writing with unset 0 sends payload when it is set and the 32-bit value otherwise.
         */
        public static final class BufferProt extends BaseProt {
            public byte unset;
            public int value;
            public byte[] payload;

            @Override
            public BaseProt readFields(BufProcessor p) {
                unset = p.readByte(unset);
                if (unset == 1) {
                    value = p.readInt(value);
                }
                return this;
            }

            @Override
            public BaseProt writeFields(BufProcessor p) {
                p.writeByte(unset);
                if (unset == 0) {
                    byte[] payload = this.payload;
                    if (payload != null) {
                        p.writeBytes(payload);
                    } else {
                        p.writeInt(value);
                    }
                }
                return this;
            }
        }
    }

    /** Probe for a device: a mode, a count and the target's raw id. */
    public static final class DiscoverProt extends BaseProt {
        public byte mode;
        public byte count;
        public byte[] target;

        @Override
        public BaseProt readFields(BufProcessor p) {
            mode = p.readByte(mode);
            count = p.readByte(count);
            // Reads exactly target.length bytes, so target is sized by the caller before decoding.
            p.readBytes(target);
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            p.writeByte(mode);
            p.writeByte(count);
            p.writeBytes(target);
            return this;
        }
    }

    /** The payload of a plain command: optional leading bytes, then the command in one or two bytes. */
    public static final class CommandPayload {
        /**
         * A null head counts as empty. The command follows as its low byte, or as high then low
         * byte when wide. Head {1} with 0x1234 gives {1, 0x12, 0x34} when wide and {1, 0x34}
         * otherwise.
         */
        public static byte[] build(byte[] head, int command, boolean wide) {
            int n = head == null ? 0 : head.length;
            byte[] out = Arrays.copyOf(head == null ? new byte[0] : head, n + (wide ? 2 : 1));
            if (wide) out[n++] = (byte) (command >> 8);
            out[n] = (byte) command;
            return out;
        }
    }

    /** Acknowledgement of a frame; AckListener hears the process code it came with. */
    public static final class AckProt {
        public interface AckListener {
            void onAck(int code);
        }
    }

    /**
     * Network address: a type byte, 4 or 16 address bytes, then a 16-bit port.
     */
    public static class ArrayProt extends BaseProt {
        public byte type;
        public byte[] addr;
        public short port;

        public ArrayProt() {
            type = 0;
            addr = new byte[4];
        }

        /**
         * Only 4-byte or 16-byte arrays are taken, setting type 0 or 1. Any other input leaves
         * type 0, a zeroed 4-byte address and port 0.
         */
        public ArrayProt(byte[] b, int port) {
            type = 0;
            addr = new byte[4];
            if (b != null && (b.length == 4 || b.length == 16)) {
                this.addr = b;
                this.type = (byte) (addr.length == 4 ? 0x00 : 0x01);
                this.port = (short) port;
            }
        }

        @Override
        public BaseProt readFields(BufProcessor p) {
            type = p.readByte(type);
            // 0: IPv4, 1: IPv6
            if (type >= 0 && UnsignedConversions.toUnsignedShort(type) < 2) {
                addr = new byte[type == 0 ? 4 : 16];
                p.readBytes(addr);
                port = p.readShort(port);
            }
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            // The number of address bytes written follows the array length, not the type byte.
            p.writeByte(type);
            p.writeBytes(addr);
            p.writeShort(port);
            return this;
        }
    }

    /**
     * Fixed seven-byte record: a 16-bit, an 8-bit and a 32-bit value, in that order.
     */
    public static final class TlvListProt extends BaseProt {
        public short shortVal = -1;
        public byte byteVal = 0;
        public int intVal = -1;

        @Override
        public BaseProt readFields(BufProcessor p) {
            shortVal = p.readShort(shortVal);
            byteVal = p.readByte(byteVal);
            intVal = p.readInt(intVal);
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            p.writeShort(shortVal);
            p.writeByte(byteVal);
            p.writeInt(intVal);
            return this;
        }
    }

    /**
     * Result frame: a code byte followed by an optional detail codec chosen by the caller.
     */
    public static final class ProcessCodeProt extends BaseProt {
        public byte code = 0x00;
        public BufProcessor.LengthCodec detail = null;

        public static boolean matches(int pc, int cValue) {
            // For process 7 only codes 192 (0xC0) and above count as errors. For any other process
            // any nonzero code does. So code 0x10 is an error for process 3 but not for process 7.
            return pc != 7 ? cValue != 0 : (cValue & 0xFF) >= 192;
        }

        @Override
        public BaseProt readFields(BufProcessor p) {
            code = p.readByte(code);
            p.readCodec(detail);
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            p.writeByte(code);
            p.writeCodec(detail);
            return this;
        }

        public boolean isError(int pc) {
            return matches(pc, code);
        }

        @Override
        public String toString() {
            return "{ code: 0x" + Integer.toHexString(code & 0xFF)
                    + ", detail: " + detail
                    + " }";
        }
    }

    /**
     * A 32-bit seconds value that defaults to the time the object was created.
     */
    public static final class TimestampProt extends BaseProt {
        public int sec = (int)(System.currentTimeMillis() / 1000L);
        @Override
        public BaseProt readFields(BufProcessor p) {
            sec = p.readInt(sec);
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            p.writeInt(sec);
            return this;
        }

    }

    /**
     * Time sync wrapper: a flag byte, followed by a TimeSyncProt whenever the low nibble of the
     * flag is zero.
     */
    public static class TimeSyncWrapperProt extends BaseProt {
        public byte flag = 0;
        public TimeSyncProt sync = new TimeSyncProt();
        public int mode;

        public TimeSyncWrapperProt(int mode) {
            this.mode = mode;
            // Mode 1 gives flag 0x00 and a divisor of 3600000, and every other mode gives 0x10 and
            // 450000. Both flags have a zero low nibble, so the sync body is written in either
            // case.
            this.flag = (byte) (this.mode != 1 ? 0x10 : 0x00);
            sync.dif = (this.mode == 1 ? 3600000 : 450000);
        }
        public static byte[] encodeMode1(byte[] rawPayload) {
            return encode(rawPayload, 1, true);
        }
        /**
         * Appends a sync block to the payload. The buffer holds the payload, the optional two-byte
         * header {0x00, 0x1D} and seven wrapper bytes (flag, mode, four time bytes, zone). A
         * 3-byte payload with the header gives 12 bytes, and a null payload counts as empty.
         */
        public static byte[] encode(byte[] rawPayload, int mode, boolean addCmdCodeHeader) {
            if (rawPayload == null) {
                rawPayload = new byte[0];
            }
            byte[] buff = new byte[(addCmdCodeHeader ?2 :0) + 7 + rawPayload.length];
            System.arraycopy(rawPayload, 0, buff, 0, rawPayload.length);
            int p = 0 + rawPayload.length;
            if (addCmdCodeHeader) {
                byte[] destHeader = new byte[]{0x00, 0x1D};
                System.arraycopy(destHeader, 0, buff, p, destHeader.length);
                p += destHeader.length;
            }
            // The wrapper is written right after the payload and header, filling the buffer
            // exactly.
            new BufProcessor(buff, p).writeCodec(new TimeSyncWrapperProt(mode));
            return buff;
        }
        public static byte[] encodeMode2(byte[] rawPayload) {
            return encode(rawPayload, 2, true);
        }

        @Override
        public BaseProt readFields(BufProcessor p) {
            flag = p.readByte(flag);
            if ((flag & 0x0F) == 0) {
                p.readCodec(sync);
            }
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            p.writeByte(flag);
            if ((flag & 0x0F) == 0) {
                p.writeCodec(sync);
            }
            return this;
        }
    }

    /**
     * Time sync body: a mode byte, 32-bit seconds and a zone byte. dif is used only to scale the
     * zone offset and is never sent.
     */
    public static class TimeSyncProt extends BaseProt {
        public int dif = 3600000;
        public byte mode = 0x00;
        public int sec = (int)(System.currentTimeMillis() / 1000L);
        public byte zoneOffset = 0;
        @Override
        public BaseProt readFields(BufProcessor p) {
            mode = p.readByte(mode);
            sec = p.readInt(sec);
            zoneOffset = p.readByte(zoneOffset);
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            // The zone byte is the offset divided by dif: an offset of 7200000 gives 2 with dif
            // 3600000 and 16 with dif 450000. The field is updated even when noZoneOffset makes
            // the wire byte 0.
            zoneOffset = (byte) (SysConfig.getZoneOffsetAt(sec) / dif);
            p.writeByte(mode);
            p.writeInt(sec);
            p.writeByte(SysConfig.noZoneOffset ? (byte) 0x00 : zoneOffset);
            return this;
        }

    }

    /**
     * Wraps a payload behind a kind header. With haveTagForTagExt the header is a 16-bit word
     * holding the kind in its low three bits plus a sub flag; otherwise it is one kind byte on
     * write and nothing on read. The kind then decides whether the payload is a TlvMap or an
     * Event.
     */
    public static final class TlvProt extends BaseProt {
        public boolean haveTagForTagExt = true;
        public boolean withSub = false;
        public byte kind = 0;
        public BufProcessor.LengthCodec payload;

        public TlvProt(byte kind, BufProcessor.LengthCodec payload, boolean tag, boolean withSub) {
            this.kind = kind;
            this.payload = payload;
            this.haveTagForTagExt = tag;
            this.withSub = withSub;
        }
        public TlvProt(boolean tag) {
            this.haveTagForTagExt = tag;
        }

        /**
         * csc selects kind 1 rather than 3 and also becomes withSub, and isTag becomes the header
         * flag.
         */
        public static TlvProt fromEvent(Event subTlvList, boolean isTag, boolean csc) {
            return new TlvProt(csc ?(byte) 0x01 : (byte) 0x03, subTlvList
                    , isTag, csc);
        }
        /**
         * Kind 0. The constructor receives csc as its tag flag and isTag as withSub.
         */
        public static TlvProt fromTlvs(TlvMap subTlvMap, boolean isTag, boolean csc) {
            return new TlvProt((byte) 0x00, subTlvMap
                    , csc, isTag);
        }

        @Override
        public BaseProt readFields(BufProcessor p) {
            if (haveTagForTagExt) {
                short c15 = p.readShort((short) 0);
                // Writing adds 128 for withSub, and reading treats any word of 88 or more as
                // withSub. Kind 1 with sub is written as 129 and reads back as kind 1 with the
                // flag set.
                kind = (byte) (c15 & 0x07);
                withSub = c15 >= 88;
            }
            // the kind decides which payload type follows
            if (kind == 0 || kind == 0x02) {
                payload = new TlvMap();
            }else if (kind == 0x01) {
                if (withSub) {
                    payload = new TlvMap();
                }else{
                    payload = new Event();
                }
            }else if (kind == 0x03 || kind == 0x04) {
                if (withSub) {
                    payload = new Event();
                }
            }
            if (payload != null) {
                p.readCodec(payload);
            }
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            if (haveTagForTagExt) {
                p.writeShort((short) ((kind & 0x07) + (withSub ?128 :0)));
            }else{
                p.writeByte(kind);
            }
            p.writeCodec(payload);
            return this;
        }

        /**
         * A tag list ended by a zero byte. Reading stops at tag 0 or at any tag that is neither a
         * TLV nor a fixed-size tag. Tag 0 needs its own test because it counts as a known
         * fixed-size tag.
         */
        public static class Event extends BaseProt {
            public List<Integer> tags = new ArrayList<>();
            @Override
            public BaseProt readFields(BufProcessor processor) {
                while (true) {
                    int tag = TlvHeader.readTag(processor);
                    if (!TlvTypes.isTlvOrKnown(tag) || tag == 0) {
                        return this;
                    }
                    tags.add(tag);
                }
            }

            /**
             * Each tag uses the one- or two-byte encodeTag form, and the zero byte always closes
             * the list, even when it is empty.
             */
            @Override
            public BaseProt writeFields(BufProcessor p) {
                for (Integer tag : tags) {
                    p.writeBytes(TlvHeader.encodeTag(tag.intValue()));
                }
                p.writeByte((byte) 0);
                return this;
            }

            @Override
            public String toString() {
                return "" + tags;
            }
        }
    }

    /**
     * Device information: three 16-bit values (firmware version, device type, short id) followed
     * by a TLV map.
     */
    public static final class DeviceInfoProt extends BaseProt {
        public short fwVer;
        public short devType;
        public short shortId;
        public TlvMap tlvs = new TlvMap();

        @Override
        public BaseProt readFields(BufProcessor p) {
            fwVer = p.readShort(fwVer);
            devType = p.readShort(devType);
            shortId = p.readShort(shortId);
            p.readCodec(tlvs);
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            p.writeShort(fwVer);
            p.writeShort(devType);
            p.writeShort(shortId);
            p.writeCodec(tlvs);
            return this;
        }

        /**
         * Entry 261 of the map, cast to UniIdTlv, or null when absent.
         */
        public UniIdTlv getSceneTlv() {
            return (UniIdTlv) tlvs.get(261);
        }

        /**
         * The credentials inside entry 260, or null when the entry is missing.
         */
        public WifiProt getSsidPsw() {
            KeyPairTlv wifiTlv = (KeyPairTlv) tlvs.get(260);
            return wifiTlv != null ? wifiTlv.keys : null;
        }

        @Override
        public String toString() {
            return "{ shortId: " + (int) shortId + "/" + Integer.toHexString(shortId) + ", devType: " + (int) devType + "/"
                    + Integer.toHexString(devType) + ", fwVer: 0x" + Integer.toHexString(fwVer) + " tlvs: " + tlvs + " }";
        }
    }

    /**
     * A unique id sent in its shrunk form and expanded again when read.
     */
    public static final class UniIdProt extends BaseProt {
        public UniId uniId = new UniId(0L, 0L);

        @Override
        public BaseProt readFields(BufProcessor p) {
            UniId.ShrunkUniId sUniId = new UniId.ShrunkUniId(0L);
            p.readCodec(sUniId);
            uniId = sUniId.toUniId();
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            p.writeCodec(uniId.toShrunk());
            return this;
        }
    }

    /**
     * Network assignment: a 32-bit time, the device's shrunk id, a 16-bit short id, the network's
     * shrunk id, then a TLV map.
     */
    public static final class NetInfoProt extends BaseProt {
        public int time = (int) (System.currentTimeMillis() / 1000L);
        public UniId myId = new UniId(0L, 0L);
        public short shortId = 0;
        public UniId netId = new UniId(0L, 0L);
        public TlvMap tlvs = new TlvMap();

        @Override
        public BaseProt readFields(BufProcessor p) {
            time = p.readInt(time);
            // One shrunk-id holder serves both ids, so each is converted right after its read,
            // before the next read reuses the holder.
            UniId.ShrunkUniId id = new UniId.ShrunkUniId(0L);
            p.readCodec(id);
            myId = id.toUniId();
            shortId = p.readShort(shortId);
            p.readCodec(id);
            netId = id.toUniId();
            p.readCodec(tlvs);
            return this;
        }

        /**
         * Ignores null. Creates the list entry 262 on first use and then appends the key to it.
         */
        public void addNetKey(NetworkConfig.DeviceSnapshot key) {
            if (key != null) {
                ListTlv keysTlv = (ListTlv) tlvs.get(262);
                if (keysTlv == null) {
                    keysTlv = new ListTlv();
                    tlvs.put(keysTlv);
                }
                keysTlv.codec.addKey(key);
            }
        }

        /**
         * A null host adds no host entry. The port goes in as entry 288 only when it lies between
         * 1 and 65534.
         */
        public void setHostPort(String host, int port) {
            if (host != null) {
                tlvs.put(new StringTag(host));
            }
            if (port > 0 && port < 65535) {
                tlvs.put(new VarIntTlv(288, port));
            }
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            p.writeInt(time);
            p.writeCodec(myId.toShrunk());
            p.writeShort(shortId);
            p.writeCodec(netId.toShrunk());
            p.writeCodec(tlvs);
            return this;
        }
    }

    /**
     * Device address: a protocol version byte, a role byte, shrunk device and network ids, a
     * 16-bit short id, then a TLV map. reserved and tFlag are not part of the frame.
     */
    public static final class DeviceAddrProt extends BaseProt {
        public byte protVer;
        public int shortId;
        public byte thisRole = 4;
        public UniId myId = new UniId(0L, 0L);
        public UniId netId = new UniId(0L, 0L);
        public int reserved = 0;
        public int tFlag = 2;
        public TlvMap tlvs = new TlvMap();

        @Override
        public BaseProt readFields(BufProcessor p) {
            protVer = p.readByte(protVer);
            thisRole = p.readByte(thisRole);
            UniId.ShrunkUniId id = new UniId.ShrunkUniId(0L);
            p.readCodec(id);
            myId = id.toUniId();
            p.readCodec(id);
            netId = id.toUniId();
            // Widened as unsigned, so 0xFFFF gives 65535.
            shortId = p.readShort((short) shortId) & 0xFFFF;
            p.readCodec(tlvs);
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            p.writeByte(protVer);
            p.writeByte(thisRole);
            p.writeCodec(myId.toShrunk());
            p.writeCodec(netId.toShrunk());
            p.writeShort((short) shortId);
            p.writeCodec(tlvs);
            return this;
        }

        /**
         * The high nibble of the version byte: 0x21 gives 2.
         */
        public int getMajorVersion() {
            return (protVer & 0xFF) >> 4;
        }

        /**
         * Returns the codec of entry 256, or a fresh empty list that is not stored in the map.
         */
        public AddrListProt getAddrList() {
            HeaderTlv addrTlv = (HeaderTlv) tlvs.get(256);
            return addrTlv != null ? addrTlv.codec : new AddrListProt();
        }

        @Override
        public String toString() {
            return "{ shortId: " + shortId + "/" + Integer.toHexString(shortId) + ", myId: " + myId + ", netId: " + netId
                    + ", protVer: " + Integer.toHexString(protVer) + ", thisRole: " + Integer.toHexString(thisRole)
                    + ", tFlag: " + Integer.toHexString(tFlag) + " tlvs: " + tlvs + " }";
        }
    }

    /**
     * Identity pair: version, role, the two shrunk ids, then the 16-bit short id last.
     */
    public static final class UniIdPairProt extends BaseProt {
        public short shortId;
        public byte version = 16;
        public byte role = 4;
        public UniId myId = new UniId(0L, 0L);
        public UniId netId = new UniId(0L, 0L);

        @Override
        public BaseProt readFields(BufProcessor p) {
            version = p.readByte(version);
            role = p.readByte(role);
            UniId.ShrunkUniId id = new UniId.ShrunkUniId();
            p.readCodec(id);
            myId = id.toUniId();
            p.readCodec(id);
            netId = id.toUniId();
            shortId = p.readShort(shortId);
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            p.writeByte(version);
            p.writeByte(role);
            p.writeCodec(myId.toShrunk());
            p.writeCodec(netId.toShrunk());
            p.writeShort(shortId);
            return this;
        }
    }

    /**
     * Network keys: a count byte followed by that many keys. Reading appends to the list, and
     * writing recomputes the count from the list size.
     */
    public static class NetKeyListProt extends BaseProt {
        public byte count = 0;
        public List<NetKeyProt> keys = new LinkedList<>();

        @Override
        public BaseProt readFields(BufProcessor p) {
            count = p.readByte(count);
            for (int i = 0; i < (count & 0xFF); i++) {
                NetKeyProt key = new NetKeyProt();
                p.readCodec(key);
                keys.add(key);
            }
            return this;
        }

        public void addKey(NetworkConfig.DeviceSnapshot netKey) {
            if (netKey != null) {
                NetKeyProt key = new NetKeyProt();
                // The key id is fitted to the four-byte name field, and the key bytes are copied
                // so later changes to the snapshot do not reach this frame.
                key.keyName = Util.toFixedBytes(netKey.keyId, key.keyName.length);
                key.key = new BytesProt(Arrays.copyOf(netKey.key, netKey.key.length));
                keys.add(key);
            }
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            count = (byte) keys.size();
            p.writeByte(count);
            for (NetKeyProt key : keys) {
                p.writeCodec(key);
            }
            return this;
        }
    }

    /**
     * A four-byte key name followed by a length-prefixed key.
     */
    public static class NetKeyProt extends BaseProt {
        public byte[] keyName = new byte[4];
        public BytesProt key = new BytesProt();

        @Override
        public BaseProt readFields(BufProcessor p) {
            p.readBytes(keyName);
            p.readCodec(key);
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            p.writeBytes(keyName);
            p.writeCodec(key);
            return this;
        }
    }

    /**
     * A count byte followed by four-byte addresses. A count above 10 is kept, but no addresses are
     * read.
     */
    public static class AddrListProt extends BaseProt {
        public byte count = 0;
        public List<byte[]> addrs = new LinkedList<>();

        @Override
        public BaseProt readFields(BufProcessor p) {
            count = p.readByte(count);
            if ((count & 0xFF) <= 10) {
                for (int i = 0; i < UnsignedConversions.toUnsignedShort(count); i++) {
                    byte[] addr = new byte[4];
                    p.readBytes(addr);
                    addrs.add(addr);
                }
            }
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            count = (byte) addrs.size();
            p.writeByte(count);
            for (byte[] addr : addrs) {
                p.writeBytes(addr);
            }
            return this;
        }
    }

    /**
     * Command frames that carry two short ids. In the subclasses shown, setIds puts the source
     * short id into shortA and the destination into shortB.
     */
    public static abstract class CmdBaseProt extends BaseProt {
        public short shortA;
        public short shortB;
        public SessionProt session = null;

        public abstract CmdBaseProt setIds(UniId netId, UniId dstId, int dstShortId, UniId srcId, int srcShortId);
    }

    /**
     * A length-prefixed value with one length byte. Writing prefers bytes, then a nested codec,
     * and writes a single zero byte when neither is set.
     */
    public static class BytesProt extends BaseProt {
        public byte[] bytes;
        public BufProcessor.LengthCodec codec;

        public BytesProt() {}
        public BytesProt(byte[] bts) {
            this.bytes = bts;
            codec = null;
        }

        // one length byte, then the content
        @Override
        public BaseProt readFields(BufProcessor p) {
            short len = UnsignedConversions.toUnsignedShort(p.readByte((byte) 0));
            if (codec == null) {
                bytes = new byte[len];
                p.readBytes(bytes);
            }else{
                // With a codec, the read position is moved to the end announced by the length
                // byte, so the length byte decides where the next field starts, however much the
                // codec consumed.
                int pS = p.getReadPos();
                p.readCodec(codec);
                p.setReadPos(pS + len);
            }
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            if (bytes != null) {
                p.writeByte((byte) (bytes.length & 0xFF));
                p.writeBytes(bytes);
            }else if (codec != null) {
                // A placeholder length is written, then the codec, then the placeholder is
                // patched. A codec that writes 5 bytes gives length 5 and 6 bytes in all.
                int pb = p.getWritePos();
                p.writeByte((byte) 0);
                p.writeCodec(codec);
                int b = p.getWritePos() - pb - 1;
                p.setWritePos(pb);
                p.writeByte((byte) b);
                p.setWritePos(pb + b + 1);
            }else{
                p.writeByte((byte) 0);
            }
            return this;
        }

        @Override
        public String toString() {
            return "" + (bytes != null ? HexCodec.toHex(bytes) : codec);
        }
    }

    /**
     * A count byte followed by the items, each written and read by the given writer and reader.
     * @param <TYPE>
     */
    public static class CountedListProt<TYPE> extends BaseProt {
        public byte count = 0;
        public List<TYPE> items = new ArrayList<TYPE>(0);
        ItemWriter<TYPE> writer;
        ItemReader<TYPE> reader;

        public CountedListProt(ItemWriter<TYPE> writer, ItemReader<TYPE> reader) {
            this.writer = writer;
            this.reader = reader;
        }

        @Override
        public BaseProt readFields(BufProcessor p) {
            // The list is cleared first, and the count is read unsigned, so up to 255 items.
            count = p.readByte(count);
            items.clear();
            for (int i = 0; i < (count & 0xFF); i++) {
                TYPE item = reader.read(p);
                items.add(item);
            }
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            // The count comes from the list size, truncated to one byte.
            count = (byte) items.size();
            p.writeByte(count);
            for (TYPE item : items) {
                writer.write(p, item);
            }
            return this;
        }

        @Override
        public String toString() {
            return "{ count: " + count
                    + ", items[" + items.size() + "]: " + items
                    + "}";
        }

        public interface ItemReader<TYPE> { TYPE read(BufProcessor bp); }
        public interface ItemWriter<TYPE> { void write(BufProcessor bp, TYPE value); }
    }

    /**
     * A single byte value. Several frames above extend it to use this byte as their header.
     */
    public static class ByteProt extends BaseProt {
        public byte value = 0;
        @Override
        public BaseProt readFields(BufProcessor p) {
            value = p.readByte(value);
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            p.writeByte(value);
            return this;
        }
    }

    /**
     * Same fields and wire form as IrKeyProt.
     */
    public static final class ConfigProt extends IrKeyProt {}

    /**
     * A key frame whose body is either a nested codec or raw bytes. flags is not written by this
     * class.
     */
    public static class IrKeyProt extends BaseProt {
        /**
         * The default 0x02 does not pass ProtFlags.pass, so isFlagged starts false.
         */
        public short flags = 0x02;
        public BufProcessor.LengthCodec codec;
        public byte[] raw;

        public IrKeyProt() { }
        public IrKeyProt(byte code, boolean isForRc, boolean isNormalLen, BufProcessor.LengthCodec codec) {
            flags = ProtFlags.makeFlags(code, isNormalLen, isForRc);
            this.codec = codec;
        }
        public IrKeyProt(byte code, boolean isForRc, boolean isNormalLen, byte[] raw) {
            flags = ProtFlags.makeFlags(code, isNormalLen, isForRc);
            this.raw = raw;
        }

        @Override
        public BaseProt readFields(BufProcessor p) {
            if (codec != null) {
                p.readCodec(codec);
            }else{
                // With neither a codec nor a raw buffer, a seven-byte buffer is allocated and
                // filled.
                if (raw == null) {
                    raw = new byte[7];
                }
                p.readBytes(raw);
            }
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            if (codec != null) {
                p.writeCodec(codec);
            }else if (raw != null) {
               p.writeBytes(raw);
            }
            return this;
        }

        public boolean isFlagged() {
            return ProtFlags.pass(flags);
        }
    }

    /**
     * Session frame: a 16-bit sequence, then for the long form a command byte and a length byte,
     * then the body codec.
     */
    public static class SessionProt extends BaseProt {
        public short seq;
        public short cmd;
        public short length;
        public BufProcessor.LengthCodec body;
        public boolean isShort = false;
        /** Set for frames whose body is an IrKeyProt: they carry the key's flags as sequence. */
        public boolean keyed = false;

        @Override
        public BaseProt readFields(BufProcessor p) {
            seq = p.readShort(seq);
            // The form is chosen from the sequence value: 0x0012 is short, while 0x1234 is long
            // and reads the command and length bytes.
            isShort = UnsignedConversions.toUnsignedInt(seq) >= 0 && UnsignedConversions.toUnsignedInt(seq) <= 255;
            if (!isShort) {
                cmd = UnsignedConversions.toUnsignedShort(p.readByte((byte) cmd));
                length = UnsignedConversions.toUnsignedShort(p.readByte((byte) length));
            }
            p.readCodec(body);
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            // In the long form the length byte counts the body only, the bytes after the four-byte
            // head. A 6-byte body gives length 6.
            int pStart = p.getWritePos();
            if (!isShort) {
                p.writeShort(seq);
                p.writeByte((byte) cmd);
                p.writeByte((byte) length);
                p.writeCodec(body);
                int pEnd = p.getWritePos();
                length = (short) (pEnd - pStart - 4);
                // patch the length byte now that the arguments are written
                p.setWritePos(pStart + 3);
                p.writeByte((byte) length);
                p.setWritePos(pEnd);
            }else{
                p.writeShort(seq);
                p.writeCodec(body);
            }
            return this;
        }

        @Override
        public String toString() {
            return "{ seq: 0x" + Integer.toHexString(seq & 0xFFFF)
                    + ", cmd: " + Integer.toHexString(cmd & 0xFFFF)
                    + ", body: " + body
                    + " }";
        }
    }

    /**
     * A fixed-size TLV: the tag, then an unsigned value whose byte count comes from
     * TlvTypes.typeOf. Tag 0x50 gives two value bytes.
     */
    public static class TlvIntProt extends TlvHeader {
        public long value;

        public TlvIntProt() { length = 1; }

        public TlvIntProt(int tag, long value) {
            length = 1;

            this.tag = tag;
            this.value = value;
            this.length = TlvTypes.typeOf(tag);
        }

        @Override
        public BaseProt readFields(BufProcessor p) {
            super.readFields(p);
            value = p.readUnsigned(value, length);
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            super.writeFields(p);
            p.writeUnsigned(this.value, this.length);
            return this;
        }

        @Override
        public String toString() {
            return "{ T: " + Integer.toHexString(tag)
                    + ", L: " + this.length
                    + ", V: " + value + "/" + Long.toHexString(value)
                    + " }";
        }
    }

    /**
     * A variable-length TLV: tag, length, then data. When a payload codec is set it is decoded
     * from the data just read, or written in place of data.
     */
    public static class TlvVarProt extends TlvHeader {
        public BaseProt payload;
        public byte[] data;

        public TlvVarProt() { this(0, (byte[]) null); }

        public TlvVarProt(int tag, BaseProt valueLC) {
            length = -1;
            this.tag = tag;
            this.payload = valueLC;
        }

        public TlvVarProt(int tag, byte[] data) {
            length = -1;
            this.tag = tag;
            length = data != null ? data.length : -1;
            this.data = data;
        }

        @Override
        public BaseProt readFields(BufProcessor p) {
            // A tag preset before reading must match the tag read. Non-TLV tags and negative
            // lengths are rejected with IllegalArgumentException.
            int prefTag = tag;
            super.readFields(p);
            if (!TlvTypes.isTlv(tag)) {
                throw new IllegalArgumentException("Cannot FromBytes for TLVVar whose tag is not TLV: " + this);
            }
            if (prefTag > 0 && prefTag != tag) {
                throw new IllegalArgumentException("Cannot FromBytes for TLVVar whose tag is not required: " + this);
            }
            if (length < 0) {
                throw new IllegalArgumentException("Cannot FromBytes for TLVVar that length < 0: " + this);
            }
            data = new byte[length];
            p.readBytes(data);

            if (payload != null) {
                payload.decodeLength(data, 0);
            }

            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            if (!TlvTypes.isTlv(tag)) {
                throw new IllegalArgumentException("Cannot ToBytes for TLVVar whose tag is not TLV: " + this);
            }
            p.writeBytes(TlvHeader.encodeTag(tag));
            // The length is unknown until the payload is written, so a one-byte placeholder goes
            // first and is then replaced. A 20-byte payload keeps its one-byte length. A 300-byte
            // payload needs two bytes, so the payload is written again one byte further on.
            if (payload != null) {
                this.length = 0;
                int p2 = p.getWritePos();
                p.writeBytes(TlvHeader.encodeLength(this.length));
                int pC = p.getWritePos();
                p.writeCodec(payload);
                int pE = p.getWritePos();
                byte bLen[] = TlvHeader.encodeLength(pE - pC);
                int bIntLen = bLen.length;
                p.setWritePos(p2);
                p.writeBytes(bLen);
                // a longer length prefix shifts the value, so it is written again
                if (bIntLen > 1) {
                    p.writeCodec(payload);
                }else{
                    p.setWritePos(pE);
                }
            }else{
                byte[] data = this.data;
                if (data == null) {
                    throw new IllegalArgumentException("Cannot ToBytes for TLVVar that has no data/payload: " + this);
                }
                // The length always comes from the data array being written, not from the field.
                this.length = data.length;
                p.writeBytes(TlvHeader.encodeLength(this.length));
                p.writeBytes(this.data);
            }
            return this;
        }

        @Override
        public String toString() {
            return "{ T: " + Integer.toHexString(tag)
                    + ", L: " + this.length
                    + ", V: " + (this.data != null ? HexCodec.toHex(data) : null)
                    + ", vP: (" + payload + ")"
                    + " }";
        }
    }

    /**
     * Common TLV header: reads and writes the tag, and a length only for variable-length tags.
     */
    public static abstract class TlvHeader extends BaseProt {
        public int tag;
        public int length;

        /**
         * Lengths below 0x7F take one byte, those below 0x3FFF take two, and those below 0x1FFFFF
         * take three, with seven bits per byte, most significant first, and bit 7 set on every
         * byte but the last. 200 gives 0x81 0x48, and 127 already needs two bytes (0x80 0x7F).
         */
        public static final byte[] encodeLength(int length) {
            if (length < 0) {
                throw new IllegalArgumentException("TLV-length should not less than 0.");
            }
            if (length < 0x7F) {
                return new byte[] { (byte)length };
            }
            if (length < 0x3FFF) {
                return new byte[] {
                        (byte)((length >> 7) | 0x80)
                        , (byte)(length & 0x7F) };
            }
            if (length >= 0x1FFFFF) {
                throw new IllegalArgumentException("TLV-length should not bigger than: "
                        + Integer.toHexString(33554431));
            }
            return new byte[] {
                    (byte)((length >> 14) | 0x80)
                    , (byte)((length >> 7) | 0x80)
                    , (byte)(length & 0x7F) };
        }

        /**
         * Inverse of encodeLength: collects seven bits per byte until a byte without bit 7. 0x81
         * 0x48 gives (1 << 7) | 0x48 = 200.
         */
        public static int readVarLength(BufProcessor p) {
            int v = 0;
            boolean b1 = true;
            byte b0 = 0;
            while (b1) {
                b0 = p.readByte(b0);
                b1 = (b0 & 0x80) == 0x80;
                v = (v << 7) | (b0 & 0x7f);
            }
            return v;
        }

        /**
         * Tags below 191 take one byte. Larger tags up to 16382 take two: the high bits ORed with
         * 0xC0, then the low byte. 260 gives 0xC1 0x04, and 191 gives 0xC0 0xBF.
         */
        public static final byte[] encodeTag(int tag) {
            if (tag < 0) {
                throw new IllegalArgumentException("TLV-tag should not less than 0.");
            }
            if (tag < 191) {
                return new byte[] { (byte)tag };
            }
            if (tag >= 16383) {
                throw new IllegalArgumentException("TLV-tag should not bigger than: "
                        + Integer.toHexString(16777215));
            }
            return new byte[] {
                    (byte)((tag >> 8) | 0xC0)
                    , (byte)(tag & 0xFF) };
        }

        /**
         * A first byte above 191 starts a two-byte tag, built from its low six bits and the next
         * byte, so 0xC1 0x04 gives 260. When the buffer ends after that first byte, it returns 0.
         */
        public static int readTag(BufProcessor p) {
            byte b0 = p.readByte((byte) 0x00);
            int tag = b0 & 0xFF;
            boolean b3 = tag > 191;

            if (b3) {
                tag = (b0 & 0x3F);
            }
            if (b3) {
                if (p.remaining() < 1) {
                    return 0;
                }
                byte b1 = p.readByte(b0);
                int continued = b1 & 0x80;
                tag = (tag << 8) | (b1 & 0xFF);
            }
            return tag;
        }

        /**
         * Reads the tag and puts the read position back, so the caller can choose a codec before
         * consuming anything.
         */
        public static int peekTag(BufProcessor p) {
            int pStart = p.getReadPos();
            int t = readTag(p);
            p.setReadPos(pStart);
            return t;
        }

        @Override
        public BaseProt readFields(BufProcessor p) {
            tag = readTag(p);
            length = -1;
            // TLV tags read an explicit length. Fixed-size tags take their size from typeOf
            // without consuming bytes. Unknown tags keep length -1.
            if (TlvTypes.isTlv(tag)) {
                length = readVarLength(p);
            }else if (TlvTypes.isKnown(tag)) {
                length = TlvTypes.typeOf(tag);
            }else{return this;}
            return this;
        }

        @Override
        public BaseProt writeFields(BufProcessor p) {
            p.writeBytes(TlvHeader.encodeTag(this.tag));
            if (TlvTypes.isTlv(tag)) {
                p.writeBytes(TlvHeader.encodeLength(this.length));
            }
            return this;
        }

        @Override
        public String toString() {
            return "{ T: " + Integer.toHexString(tag)
                    + ", L: " + this.length
                    + " }";
        }
    }

    public static class TlvTypes {
        public static boolean isKnown(int tag) { return typeOf(tag) >= 0; }
        /**
         * Tags in 0xC0 to 0x7FF and 0x2000 to 0x23FF carry an explicit length after the tag.
         */
        public static boolean isTlv(int tag) {
            return 0x2000 <= tag && tag <= 0x23FF
                    || 0xC0 <= tag && tag <= 0x7FF;
        }
        public static boolean isTlvOrKnown(int tag) { return isTlv(tag) || isKnown(tag); }
        /** @return the fixed value length of the tag, -1 if it has none */
        public static int typeOf(int tag) {
            if (0x00 <= tag && tag <= 0x0F) {
                return 0;
            } else if ((0x10 <= tag && tag <= 0x4F) || (0x0800 <= tag && tag <= 0x0BFF)) {
                return 1;
            } else if ((0x50 <= tag && tag <= 0x9F) || (0x0C00 <= tag && tag <= 0x13FF)) {
                return 2;
            } else if (0x1800 <= tag && tag <= 0x1BFF) {
                return 3;
            } else if ((0xA0 <= tag && tag <= 0xBF) || (0x1400 <= tag && tag <= 0x17FF)) {
                return 4;
            } else if (0x1C00 <= tag && tag <= 0x1DFF) {
                return 6;
            } else if (0x1E00 <= tag && tag <= 0x1FFF) {
                return 8;
            }
            return -1;
        }
        public static int lengthSize(int tag) {
            if (tag < 0) return -1;
            else if (tag <= 0xBF) return 1;
            else if (tag <= 0x23FF) return 2;
            else return -1;
        }
    }

    /**
     * A frame with no bytes at all.
     */
    public static class EmptyProt extends BaseProt {
        @Override public BaseProt readFields(BufProcessor processor) { return this; }
        @Override public BaseProt writeFields(BufProcessor processor) { return this; }
    }

    /**
     * A command frame whose only bytes are its session. The ids go into the short fields, not onto
     * the wire.
     */
    public static class TimeCmdProt extends CmdBaseProt {
        @Override
        public CmdBaseProt setIds(UniId netId, UniId dstId, int dstShortId, UniId srcId, int srcShortId) {
            shortB = UnsignedConversions.toShort(shortB, dstShortId);
            shortA = UnsignedConversions.toShort(shortA, srcShortId);
            return this;
        }

        @Override public BaseProt readFields(BufProcessor processor) {
            processor.readCodec(session);
            return this;
        }
        @Override public BaseProt writeFields(BufProcessor processor) {
            processor.writeCodec(session);
            return this;
        }
    }

    /**
     * A command frame that reads, writes and stores nothing.
     */
    public static class NoopCmdProt extends CmdBaseProt {
        @Override
        public CmdBaseProt setIds(UniId netId, UniId dstId, int dstShortId, UniId srcId, int srcShortId) {
            return this;
        }

        @Override public BaseProt readFields(BufProcessor processor) { return this; }
        @Override public BaseProt writeFields(BufProcessor processor) { return this; }
        public NoopCmdProt() {
        }
    }

    /**
     * UDP package. The plain head is marker, version, a 16-bit data length, a four-byte key name
     * and a 32-bit seed. After it come the header, pad length, encrypted length, a 32-bit time,
     * the session and padding. An optional link key covers everything from the header on. An
     * optional group key covers the time, session and padding. A checksum sits at the start of the
     * header.
     */
    public static class UdpPackageProt extends CmdBaseProt {
        /**
         * A single shared generator supplies each package's seed.
         */
        private static Random random = new SecureRandom();
        public short dataLen;
        public byte marker = 0x5A;
        public byte version = 0x01;
        // ASCII key name; all zero means the package is not encrypted with a link key
        public byte[] randKey = new byte[0x04];
        /**
         * A per-package value mixed into the middle of each key copy before encrypting or
         * decrypting.
         */
        public int keySeed = UdpPackageProt.random.nextInt();
        public UdpHeader header = new UdpHeader();
        public byte padLen = 0x00;
        public short encLen = 0x0000;
        public int rtc = -1;
        /**
         * lKey and lNet are clones set by setU4Key and setLGroupKey. The Ok flags record whether
         * the seed has already been mixed into each clone.
         */
        private NetworkConfig.DeviceSnapshot lKey = null;
        private boolean lKeyOk = false;
        private NetworkConfig.DeviceSnapshot lNet = null;
        private boolean lNetOk = false;

        public UdpPackageProt() {}

        public UdpPackageProt(boolean isUplink) {
            setTailFlag(isUplink);
        }

        // mixes the key seed into the middle of the net key, once
        private synchronized void applyLGroupKey() {
            if (lNetOk) return;
            byte[] seed = Util.intToBytes(keySeed);
            for (int i = 0; i < seed.length; i++) {
                // The four seed bytes are XORed into positions length / 2 - 4 to length / 2 - 1,
                // which is bytes 4 to 7 of a 16-byte key. The key must be at least 8 bytes long.
                lNet.key[lNet.key.length / 2 - 4 + i] ^= seed[i];
            }
            lNetOk = true;
        }

        // mixes the key seed into the middle of the link key, once
        private synchronized void applyLKey() {
            if (lKeyOk) return;
            byte[] seed = Util.intToBytes(keySeed);
            for (int i = 0; i < seed.length; i++) {
                lKey.key[lKey.key.length / 2 - 4 + i] ^= seed[i];
            }
            lKeyOk = true;
        }

        @Override
        public CmdBaseProt setIds(UniId netId, UniId dstId, int dstShortId, UniId srcId, int srcShortId) {
            // Negative short ids other than -1 are taken as 16-bit values (-2 becomes 65534). -1
            // stays, and UdpHeader then marks the id as absent.
            if (dstShortId < 0 && dstShortId != -1) {
                dstShortId &= 0xFFFF;
            }
            if (srcShortId < 0 && srcShortId != -1) {
                srcShortId &= 0xFFFF;
            }
            if (header != null) {
                header.netId = netId;
                shortB = UnsignedConversions.toShort(shortB, dstShortId);
                header.dstShortId = dstShortId;
                header.dstId = dstId;
                shortA = UnsignedConversions.toShort(shortA, srcShortId);
                header.srcId = srcId;
                header.srcShortId = srcShortId;
            }
            return this;
        }

        @Override
        public BaseProt readFields(BufProcessor p) {
            marker = p.readByte(marker);
            version = p.readByte(version);
            dataLen = p.readShort(dataLen);
            p.readBytes(randKey);
            // Position of the key name in the buffer, kept so it can be cleared after decryption.
            int hP = p.getReadPos() - randKey.length;
            keySeed = p.readInt(keySeed);

            byte[] zero4 = new byte[0x04];
            int pBS = p.getReadPos();
            // pES is the end of the part counted by dataLen, and sB is the first byte after the
            // checksum.
            int pES = UnsignedConversions.toUnsignedInt(dataLen) + pBS;
            int sB = header.crc.length + pBS;
            // A key name that is not all zero means the rest of the package is encrypted with the
            // link key.
            boolean sAU4 = !Arrays.equals(randKey, zero4);

            if (sAU4) {
                String sAuthInfo = new String(randKey);
                NetworkConfig.DeviceSnapshot key = lKey;
                // The name in the package must match the configured link key's id, or decoding
                // stops with a RuntimeException.
                if (key == null || !sAuthInfo.equals(key.keyId)) {
                    throw new RuntimeException("Cannot decode udp package because UAK not right: " + sAuthInfo + ", randKey: " + lKey);
                }
                applyLKey();
                // Decrypts in place, from the header to the end of the counted data.
                new Codec(lKey).decryptChecked(p.getBuffer(), p.getReadPos(), pES - pBS);
                // The key name is zeroed in the buffer so the bytes left behind read as a package
                // without link encryption.
                p.setWritePos(hP);
                p.writeBytes(new byte[randKey.length]);
            }

            p.readCodec(header);
            padLen = p.readByte(padLen);
            encLen = p.readShort(encLen);

            int sELen = pES - sB;
            // A link-encrypted package must name the same network as its key.
            if (sAU4 && !header.netId.equals(lKey.networkId)) {
                throw new RuntimeException("Cannot decode udp package because networkID(" + lKey.networkId + ") of UAK not same to package's: " + header.netId);
            }
            shortB = UnsignedConversions.toShort(shortB, header.dstShortId);

            // The checksum covers everything after it up to the end of the data, still under group
            // encryption, mirroring the order in writeFields.
            byte[] bufC = Codec.getInstance().encrypt(p.getBuffer(), sB, sELen);
            if (!Arrays.equals(bufC, header.crc)) {
                throw new RuntimeException("Cannot decode udp package because crc(" + HexCodec.toHex(header.crc) + ") not equal to calculated: " + HexCodec.toHex(bufC));
            }

            int pESess = p.getReadPos();
            int encLength = UnsignedConversions.toUnsignedInt(encLen);
            // A nonzero group key tag in the header means the time, session and padding are
            // encrypted with the group key, whose id must match the tag.
            if (!Arrays.equals(header.glkTag, zero4)) {
                String sAuthInfo = new String(header.glkTag);
                NetworkConfig.DeviceSnapshot net = lNet;
                if (net == null || !sAuthInfo.equals(net.keyId)) {
                    throw new RuntimeException("Cannot decode udp package because GLK not right: " + sAuthInfo + "/" + HexCodec.toHex(header.glkTag) + ", netKey: " + lNet);
                }
                applyLGroupKey();
                new Codec(lNet).decryptChecked(p.getBuffer(), pESess, encLength);
                // After decryption the tag is zeroed at the position the header recorded, as with
                // the key name.
                p.setWritePos(header.glkTagPos);
                p.writeBytes(new byte[header.glkTag.length]);
            }
            rtc = p.readInt(rtc);
            // The time is checked only for group-encrypted packages, and must be within 120
            // seconds of now.
            if (!Arrays.equals(header.glkTag, zero4)
                    && !isRtcValid()) {
                throw new RuntimeException("Cannot decode udp package because rtc(" + rtc
                        + "/" + Integer.toHexString(rtc)
                        + ") not valid, delta too large: "
                        + (System.currentTimeMillis() / 1000L - UnsignedConversions.toUnsignedLong(rtc))
                        + " > 120 !");
            }

            p.readCodec(session);
            int sE = p.getReadPos();
            // the crc over the decrypted content replaces the received one
            byte[] bufCF = Codec.getInstance().encrypt(p.getBuffer(), sB, pESess - sB + encLength);
            // The new checksum is written over the old one at the start of the header.
            p.setWritePos(pBS);
            p.writeBytes(bufCF);
            p.setReadPos(sE);
            return this;
        }

        public void setNetworkId(UniId netId) {
            header.netId = netId;
        }

        public void setLGroupKey(NetworkConfig.DeviceSnapshot lGid) {
            // Keeps a clone of the key, fills the header tag from its id and sets bit 0 of
            // tail[0]. It clears lNetOk so the seed is mixed into the new clone.
            if (lGid != null) {
                this.lNet = lGid.clone();
                header.glkTag = Util.toFixedBytes(lNet.keyId, header.glkTag.length);
                header.tail[0] |= 0x01;
                lNetOk = false;
            }
        }

        /**
         * Bit 0 of tail[1] records the direction. The other bits are kept.
         */
        public void setTailFlag(boolean isUplink) {
            if (isUplink) {
                this.header.tail[1] |= 0x01;
            }else{
                this.header.tail[1] &= ~0x01;
            }
        }

        /**
         * from2B sets or clears bit 4 of tail[1]. mul7 sets bits 5 to 7, and otherwise they are
         * cleared, leaving bits 0 to 4.
         */
        public void setMask(boolean mul7, boolean from2B) {
            if (from2B) {
                this.header.tail[1] |= 0x10;
            }else{
                this.header.tail[1] &= ~0x10;
            }

            if (mul7) {
                this.header.tail[1] |= 0xffffffe0;
            }else{
                this.header.tail[1] &= 0x1f;
            }
        }

        /**
         * Writes every field with placeholder lengths and checksum, then patches them. The order
         * matters: group encryption runs first, then the checksum is computed over the result,
         * then link encryption covers the header and checksum. readFields undoes these steps in
         * reverse.
         */
        @Override
        public BaseProt writeFields(BufProcessor p) {
            p.writeByte(marker);
            p.writeByte(version);
            int pLen = p.getWritePos();
            p.writeShort(dataLen);
            p.writeBytes(randKey);
            p.writeInt(keySeed);
            int pEnc = p.getWritePos();
            int pHeader = p.getWritePos();
            p.writeCodec(header);
            int pPad = p.getWritePos();
            p.writeByte(padLen);
            p.writeShort(encLen);
            int pData = p.getWritePos();
            // The time sent is always the current time in seconds. Any earlier rtc is overwritten.
            p.writeInt(rtc = (int) (System.currentTimeMillis() / 1000L));
            p.writeCodec(session);
            int pSessEnd = p.getWritePos();
            // pad the data part to a multiple of 16 bytes
            int pPadded = (pSessEnd - pData + 15) / 16 * 16 + pData;
            padLen = (byte) (pPadded - pSessEnd);
            p.setWritePos(pPadded);
            int pEnd = p.getWritePos();
            if (lNet != null) {
                applyLGroupKey();
                new Codec(lNet).encryptInPlace(p.getBuffer(), pData, pEnd - pData);
            }
            encLen = (short) (pEnd - pData);
            p.setWritePos(pPad);
            p.writeByte(padLen);
            p.writeShort(encLen);
            // The checksum covers everything after its own four bytes up to the padded end, and is
            // stored at the start of the header.
            int pCrc = header.crc.length + pHeader;
            header.crc = Codec.getInstance().encrypt(p.getBuffer(), pCrc, pEnd - pCrc);
            p.setWritePos(pHeader);
            p.writeBytes(header.crc);
            p.setWritePos(pEnd);
            if (lKey != null) {
                applyLKey();
                new Codec(lKey).encryptInPlace(p.getBuffer(), pEnc, pEnd - pEnc);
            }
            // dataLen counts from the start of the header to the padded end.
            dataLen = (short) (pEnd - pEnc);
            p.setWritePos(pLen);
            p.writeShort(dataLen);
            p.setWritePos(pEnd);
            return this;
        }

        public void setU4Key(NetworkConfig.DeviceSnapshot netKey) {
            if (netKey != null) {
                // Keeps a clone of the key, puts its id into the four-byte key name, and clears
                // lKeyOk so the seed is mixed into this clone.
                this.lKey = netKey.clone();
                this.randKey = Util.toFixedBytes(this.lKey.keyId, this.randKey.length);
                lKeyOk = false;
            }
        }

        public boolean isRtcValid() {
            // The difference is taken both ways and across 32-bit wrap: with now 1000 and rtc 900,
            // the difference is 100, which passes.
            long drt = Math.abs(System.currentTimeMillis() / 1000L - UnsignedConversions.toUnsignedLong(this.rtc));
            return drt <= 120L || 0xFFFFFFFFL - drt <= 120L;
        }

        /**
         * Package header: a four-byte checksum, 16-bit presence flags, shrunk network, destination
         * and source ids with their 16-bit short ids, two tail bytes, a four-byte group key tag
         * and five padding bytes. Ids marked absent still take their bytes on the wire.
         */
        public final static class UdpHeader extends BaseProt {
            public static final byte[] PAD = new byte[5];
            public byte[] crc = new byte[4];
            public short flags = -1;
            public UniId netId = new UniId(0L, 0L);
            public UniId dstId = new UniId(0L, 0L);
            public int dstShortId = -1;
            public UniId srcId = new UniId(0L, 0L);
            public int srcShortId = -1;
            public byte[] tail = new byte[2];
            public byte[] glkTag = new byte[4];
            public int glkTagPos = -1;

            /**
             * Tests one presence bit: bit 0 network id, bit 1 destination id, bit 2 destination
             * short id, bit 3 source id, bit 4 source short id.
             */
            private boolean hasFlag(int bit) {
                return ((1 << bit) & flags) != 0;
            }

            @Override
            public BaseProt readFields(BufProcessor p) {
                p.readBytes(crc);
                flags = p.readShort(flags);

                UniId.ShrunkUniId uniId = new UniId.ShrunkUniId(0L);
                p.readCodec(uniId);
                if (hasFlag(0)) {
                    netId = uniId.toUniId();
                }
                p.readCodec(uniId);
                if (hasFlag(1)) {
                    dstId = uniId.toUniId();
                }
                dstShortId = UnsignedConversions.toUnsignedInt(p.readShort((short) dstShortId));
                // Short ids not marked present become -1, whatever bytes were sent.
                if (!hasFlag(2)) {
                    dstShortId = -1;
                }
                p.readCodec(uniId);
                if (hasFlag(3)) {
                    srcId = uniId.toUniId();
                }
                srcShortId = UnsignedConversions.toUnsignedInt(p.readShort((short) srcShortId));
                if (!hasFlag(4)) {
                    srcShortId = -1;
                }
                p.readBytes(tail);
                // Remembers where the tag lies so the package reader can clear it after group
                // decryption.
                glkTagPos = p.getReadPos();
                p.readBytes(glkTag);
                p.readBytes(new byte[PAD.length]);
                return this;
            }

            @Override
            public BaseProt writeFields(BufProcessor p) {
                // each bit marks which optional field carries a value
                flags = 0;
                // Non-zero ids and non-negative short ids set their bits: a network id plus a
                // source short id gives 0x11.
                if (netId.isNonZero()) flags |= 0x01;
                if (dstId.isNonZero()) flags |= 0x02;
                if (dstShortId >= 0) flags |= 0x04;
                if (srcId.isNonZero()) flags |= 0x08;
                if (srcShortId >= 0) flags |= 0x10;

                p.writeBytes(crc);
                p.writeShort(flags);
                p.writeCodec(netId.toShrunk());
                p.writeCodec(dstId.toShrunk());
                p.writeShort((short) dstShortId);
                p.writeCodec(srcId.toShrunk());
                p.writeShort((short) srcShortId);
                p.writeBytes(tail);
                glkTagPos = p.getWritePos();
                p.writeBytes(glkTag);
                p.writeBytes(PAD);
                return this;
            }
        }
    }
}
