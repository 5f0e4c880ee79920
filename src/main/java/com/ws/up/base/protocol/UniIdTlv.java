/*
 * Registers tag 261 as a counted list of UniId values, pairing a writer lambda and a reader lambda
 * in a CountedListProt. Each item goes out as a type byte followed by a tagged body. The reader
 * picks how to decode the body from that byte.
 */
package com.ws.up.base.protocol;

import com.ws.up.frame.UniId;

public class UniIdTlv extends BaseProt.TlvVarProt {
    /**
     * Field initializers run after the super constructor returns, so payload already holds the
     * list built below when this cast runs.
     */
    public BaseProt.CountedListProt<UniId> codec = (BaseProt.CountedListProt<UniId>) payload;

    public UniIdTlv() {
        super(261, new BaseProt.CountedListProt<UniId>(
                (buf, item) -> {
                    // The writer always emits type 0 with the shrunk form, so items written here
                    // come back through case 0.
                    buf.writeByte((byte) 0);
                    buf.writeCodec(item.toShrunk());
                },
                (buf) -> {
                    UniId item = null;
                    byte type = buf.readByte((byte) 0);
                    UniId.ShrunkUniId shrunk = new UniId.ShrunkUniId(0L);
                    // Type 1 reads a full UniId, type 2 reads one and keeps it only if
                    // UniIdInfo.fromUniId resolves it, and type 0 expands a shrunk id. Any other
                    // byte returns null without reading a body.
                    switch (type) {
                        case 1:
                            item = new UniId(0L, 0L);
                            buf.readCodec(item);
                            break;
                        case 2:
                            UniId uniId = new UniId(0L, 0L);
                            buf.readCodec(uniId);
                            UniId.UniIdInfo info = UniId.UniIdInfo.fromUniId(uniId);
                            if (null != info) {
                                item = info.uniId;
                            }
                            break;
                        case 0:
                            buf.readCodec(shrunk);
                            item =  shrunk.toUniId();
                            break;
                        default:
                            break;
                    }
                    return item;
                }
        ));
    }}
