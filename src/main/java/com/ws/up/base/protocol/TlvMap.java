/*
 * Decodes a run of TLVs from a buffer into a map keyed by tag, choosing each TLV class from its
 * tag, and encodes the map back followed by a zero stop byte. Fixed-length tags become integer
 * TLVs, and the rest go through a dispatch table to the typed classes in this package. Callers
 * build a map from bytes or by put, combine maps with merge, and read entries by tag with get or
 * getLong. The backing map is concurrent, but iteration order on write is not insertion order.
 */
package com.ws.up.base.protocol;

import com.ws.utils.Util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Tlv collector by its tag
 */
public class TlvMap extends BaseProt {
    /** Ongoing storage of Tlv items, indexed by its tag */
    public Map<Integer, BaseProt.TlvHeader> tlvs = new ConcurrentHashMap<>();

    public TlvMap() {}

    /**
     * Import from a byte array
     * @param raw - bytes array to parsing
     */
    public TlvMap(byte[] raw) {
        // A null array leaves the map empty rather than failing.
        if (null == raw) {
            return;
        }
        try {
            // Decoding runs from offset 0. A failure is printed and leaves whatever entries were
            // already stored.
            decodeLength(raw, 0);
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates TlvMap instance form raw data
     */
    public static TlvMap fromBytes(byte[] raw) {
        return new TlvMap(raw);
    }

    /**
     * Returns long value by TLV tag, or defValue if there is no integer TLV with that tag
     */
    public long getLong(int tag, long defValue) {
        long result = defValue;
        BaseProt.TlvHeader tlv = tlvs.get(tag);
        // Only TlvIntProt entries count. A tag stored as another class, such as a VarIntTlv, still
        // yields defValue.
        if (null != tlv && tlv instanceof BaseProt.TlvIntProt) {
            result = ((BaseProt.TlvIntProt) tlv).value;
        }
        return result;
    }

    /**
     * @see BaseProt#readFields(BufProcessor)
     */
    @Override
    public BaseProt readFields(BufProcessor buf) {
        try {
            while (buf.remaining() > 0) {
                // The tag is peeked, not consumed, so readTag below can read the full TLV
                // including its header.
                int tag = BaseProt.TlvHeader.peekTag(buf);
                // Tag 0 is the stop byte that writeFields appends, so reading ends there. An
                // unknown tag also ends the loop, leaving the rest of the buffer unread.
                if (!BaseProt.TlvTypes.isTlvOrKnown(tag) ||
                        0 == tag) {
                    break;
                }
                int len = BaseProt.TlvTypes.typeOf(tag);

                BaseProt.TlvHeader tlv = null;
                // Build appropriate TLV class
                if (len >= 0) {
                    // Fixed-length values need header plus value bytes available. A truncated tail
                    // ends parsing instead of reading past the end.
                    if (buf.remaining() < len + BaseProt.TlvTypes.lengthSize(tag)) {
                        break;
                    }
                    tlv = new BaseProt.TlvIntProt();
                } else {
                    switch (tag) {
                        case 258:
                            tlv = new GenericTlv();
                            break;
                        case 256:
                            tlv = new HeaderTlv();
                            break;
                        case 259:
                            tlv = new StringTag("");
                            break;
                        case 257:
                            tlv = new EmptyTlv();
                            break;
                        case 260:
                            tlv = new KeyPairTlv();
                            break;
                        case 261:
                            tlv = new UniIdTlv();
                            break;
                        case 262:
                            tlv = new ListTlv();
                            break;
                        case 288:
                        case 289:
                            tlv = new VarIntTlv(tag, 0);
                            break;
                        case 263:
                            tlv = new UniIdRefTlv();
                            break;
                        default:
                            // Unlisted variable-length tags still parse as a plain BaseTlv, so
                            // their bytes are kept.
                            tlv = new BaseProt.TlvVarProt();
                            break;
                    }
                }
                buf.readTag(tlv);
                // A repeated tag replaces the earlier entry, so the last occurrence wins.
                tlvs.put(tag, tlv);
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    /** Merges information from other map into the present one.
     * New entries will added, deprecated entries will replaced.
     * @return this instance
     */
    public TlvMap merge(TlvMap other) {
        if (null != other) {
            // Entries from other overwrite entries with the same tag. The TLV objects are shared
            // between both maps, not duplicated.
            for (Integer key : other.tlvs.keySet()) {
                tlvs.put(key, other.tlvs.get(key));
            }
        }
        return this;
    }

    /**
     * @see BaseProt#writeFields(BufProcessor)
     */
    @Override
    public BaseProt writeFields(BufProcessor buf) {
        for (BaseProt.TlvHeader tlv : tlvs.values()) {
            buf.writeTag(tlv);
        }
        // This zero byte is the terminator that readFields stops on.
        buf.writeByte((byte) 0); // stop
        return this;
    }

    /**
     * Puts new item into the collection using TLV tag as key
     */
    public void put(BaseProt.TlvHeader tlv) {
        // Keyed by the TLV's own tag, so a second TLV with the same tag replaces the first.
        tlvs.put(tlv.tag, tlv);
    }

    /**
     * @see Map#containsKey(Object)
     */
    public boolean containsTag(int tag) {
        return tlvs.containsKey(tag);
    }

    /**
     * @see Map#get(Object)
     */
    public BaseProt.TlvHeader get(int tag) {
        return tlvs.get(tag);
    }

    /**
     * Export current instance to byte array
     */
    public byte[] toBytes() {
        byte[] arr = new byte[256];
        int res = 0;
        try {
            // Encoding starts in a 256-byte buffer, doubled while the TLVs overflow it, and is
            // trimmed to the length encodeLength returns. On another failure res stays 0, and an
            // empty array comes back.
            while (res == 0) {
                try {
                    res = encodeLength(arr, 0);
                } catch (ArrayIndexOutOfBoundsException e) {
                    arr = new byte[arr.length * 2];
                }
            }
        }catch (Throwable e) {
            e.printStackTrace();
        }

        return Util.subArray(arr, 0, res);
    }


    /**
     * @return number of entries, or -1 if there is no storage
     */
    public int size() {
        // -1 appears only if the public tlvs field has been set to null.
        return null != tlvs ? tlvs.size() : -1;
    }

    /**
     * @see String#toString()
     */
    @Override
    public String toString() {
        return "" + tlvs;
    }

}
