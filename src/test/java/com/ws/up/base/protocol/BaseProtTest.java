/*
 * Round-trips the device protocol's types through BufProcessor and checks the bytes or fields that
 * come back. write() encodes any BaseProt with writeTag and trims the buffer to what was written;
 * decoding runs readFields or TlvMap.fromBytes on those bytes. The session and TLV tests pin exact
 * byte layouts, while the UDP package and hello tests compare fields after a round trip and check
 * that a damaged package is refused.
 */
package com.ws.up.base.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ws.up.frame.UniId;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Encode/decode rules of the app's device protocol: session frames, TLVs, the UDP package and the hello answers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // App joins the build with the platform part
public class BaseProtTest {

    private static byte[] write(BaseProt prot) {
        // The result is cut to getWritePos(), so the unused zeros of the 384-byte buffer never
        // enter a comparison.
        byte[] buf = new byte[384];
        BufProcessor w = new BufProcessor(buf, 0);
        w.writeTag(prot);
        return Arrays.copyOf(buf, w.getWritePos());
    }

    private static BaseProt.ByteProt oneByte(int value) {
        BaseProt.ByteProt b = new BaseProt.ByteProt();
        b.value = (byte) value;
        return b;
    }

    @Test
    public void sessionFramesAreLongAboveSequence255AndShortBelow() {
        BaseProt.SessionProt request = new BaseProt.SessionProt();
        // 0x0123 is 291, above 255, so the frame is long: sequence 01 23, command 6, length 1,
        // then the body 5A.
        request.seq = 0x0123;
        request.cmd = 6;
        request.body = oneByte(0x5A);
        // the length byte is patched after the body is written
        assertArrayEquals(new byte[] {0x01, 0x23, 6, 1, 0x5A}, write(request));

        BaseProt.SessionProt read = new BaseProt.SessionProt();
        // A long frame read back gives its command and isShort false.
        read.readFields(new BufProcessor(new byte[] {0x01, 0x23, 7, 1, 0}, 0));
        assertFalse(read.isShort);
        assertEquals(7, read.cmd);

        // a sequence up to 255 is a short frame: no command or length follows
        BaseProt.SessionProt push = new BaseProt.SessionProt();
        // Sequence 0x0043, that is 67, makes a short frame: reading stops after the two sequence
        // bytes and leaves 9 unread at position 2.
        BufProcessor r = new BufProcessor(new byte[] {0x00, 0x43, 9}, 0);
        push.readFields(r);
        assertTrue(push.isShort);
        assertEquals(0x43, push.seq);
        assertEquals(2, r.getReadPos());
    }

    @Test
    public void tlvTagsAndLengthsUseOneOrMoreBytes() {
        // Up to 0x7E a length fits in one byte; 0x7F already takes two, 0x80 then 0x7F.
        assertArrayEquals(new byte[] {0x7E}, BaseProt.TlvHeader.encodeLength(0x7E));
        assertArrayEquals(new byte[] {(byte) 0x80, 0x7F}, BaseProt.TlvHeader.encodeLength(0x7F));
        // 300 needs more than one byte and must still come back unchanged through readVarLength.
        assertEquals(300, BaseProt.TlvHeader.readVarLength(new BufProcessor(BaseProt.TlvHeader.encodeLength(300), 0)));
        // Tags up to 190 take one byte; 191 takes two, C0 BF.
        assertArrayEquals(new byte[] {(byte) 190}, BaseProt.TlvHeader.encodeTag(190));
        assertArrayEquals(new byte[] {(byte) 0xC0, (byte) 0xBF}, BaseProt.TlvHeader.encodeTag(191));
        assertEquals(259, BaseProt.TlvHeader.readTag(new BufProcessor(BaseProt.TlvHeader.encodeTag(259), 0)));
        // fixed tags carry no length byte, their size comes from the tag range
        assertEquals(1, BaseProt.TlvTypes.typeOf(0x10));
        // 0x10 is a one-byte fixed tag and 0x50 a two-byte one; 259 gives -1 because it carries
        // its own length.
        assertEquals(2, BaseProt.TlvTypes.typeOf(0x50));
        assertEquals(-1, BaseProt.TlvTypes.typeOf(259));
    }

    @Test
    public void tlvMapReadsFixedAndVariableTagsUpToTheStopByte() {
        // Traced: 10 2A is tag 0x10 holding 0x2A; 50 01 02 is tag 0x50 holding 0x0102; C1 03 is
        // tag 259 in its two-byte form, with length 2 and "hi"; the 0 stops reading, so 11 05 is
        // never read.
        byte[] raw = {0x10, 0x2A, 0x50, 0x01, 0x02, (byte) 0xC1, 0x03, 2, 'h', 'i', 0, 0x11, 0x05};
        TlvMap map = TlvMap.fromBytes(raw);
        // Three tags come before the stop byte.
        assertEquals(3, map.size());
        assertEquals(0x2A, map.getLong(0x10, -1));
        assertEquals(0x0102, map.getLong(0x50, -1));
        assertEquals("hi", new String(((StringTag) map.get(259)).data));
        assertEquals(-1, map.getLong(0x11, -1)); // after the stop byte
        // written back, the map reads the same
        TlvMap again = TlvMap.fromBytes(map.toBytes());
        assertEquals(0x0102, again.getLong(0x50, -1));
        assertEquals("hi", new String(((StringTag) again.get(259)).data));
        // a truncated fixed tag ends reading
        assertEquals(0, TlvMap.fromBytes(new byte[] {0x50, 0x01}).size());
    }

    @Test
    public void tlvMapOver256BytesIsWrittenWhole() {
        TlvMap map = new TlvMap();
        // A 300-character string needs a multi-byte length and a total past 256 bytes, and it must
        // come back whole.
        map.put(new StringTag("a".repeat(300)));
        assertEquals(300, ((StringTag) TlvMap.fromBytes(map.toBytes()).get(259)).data.length);
    }

    @Test
    public void udpPackageCarriesIdsAndSessionAndRejectsACorruptCrc() {
        UniId net = new UniId.ShrunkUniId(0x1234L).toUniId();
        UniId src = new UniId.ShrunkUniId(0x5678L).toUniId();
        BaseProt.UdpPackageProt out = new BaseProt.UdpPackageProt(false);
        out.setIds(net, new UniId(0, 0), 0x11, src, 0x7F01);
        BaseProt.SessionProt s = new BaseProt.SessionProt();
        s.seq = 0x0321;
        s.cmd = 6;
        s.body = oneByte(1);
        out.session = s;
        byte[] bytes = write(out);
        // A 60-byte header, then data padded to a multiple of 16.
        assertEquals(0, (bytes.length - 60) % 16); // the data part after the 60-byte header is padded to 16 bytes

        BaseProt.UdpPackageProt in = new BaseProt.UdpPackageProt();
        in.session = new BaseProt.SessionProt();
        // A copy is decoded, so bytes stays as written for the corruption step below.
        in.readFields(new BufProcessor(bytes.clone(), 0));
        assertEquals(net, in.header.netId);
        assertEquals(src, in.header.srcId);
        assertEquals(0x11, in.header.dstShortId);
        assertEquals(0x7F01, in.header.srcShortId);
        assertEquals(0x0321, in.session.seq);
        assertEquals(6, in.session.cmd);

        // Flipping one bit near the end must make decoding throw a RuntimeException; reaching the
        // catch is the expected outcome.
        bytes[bytes.length - 20] ^= 1;
        try {
            new BaseProt.UdpPackageProt().readFields(new BufProcessor(bytes, 0));
            fail("a corrupt package must not decode");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void aScenesLongestDelayIsWrittenAs127SecondsNotZero() {
        // 128,000 ms is 128 s, one more than the 127 the byte can hold; the longest delay must be
        // written instead of a zero.
        ExtTag tag = new ExtTag().setDelay(128_000).setSimplePayload(new BaseProt.ModeProt.OnOffProt().setOn(true));
        assertEquals((byte) 0xFF, write(tag)[4]); // the delay byte: top bit seconds, 127
    }

    @Test
    public void helloAndItsAnswerReadBackWhatWasWritten() {
        BaseProt.UniIdPairProt hello = new BaseProt.UniIdPairProt();
        hello.myId = new UniId.ShrunkUniId(0xAABBL).toUniId();
        hello.netId = new UniId.ShrunkUniId(0xCCDDL).toUniId();
        hello.shortId = 0x22;
        BaseProt.UniIdPairProt helloIn = new BaseProt.UniIdPairProt();
        // The hello must come back with both its ids and its short id.
        helloIn.readFields(new BufProcessor(write(hello), 0));
        assertEquals(hello.myId, helloIn.myId);
        assertEquals(hello.netId, helloIn.netId);
        assertEquals(0x22, helloIn.shortId);

        BaseProt.DeviceAddrProt answer = new BaseProt.DeviceAddrProt();
        answer.protVer = 0x10;
        answer.thisRole = 2;
        answer.myId = hello.myId;
        answer.shortId = 0x7F01;
        BaseProt.DeviceAddrProt answerIn = new BaseProt.DeviceAddrProt();
        answerIn.readFields(new BufProcessor(write(answer), 0));
        assertEquals(answer.myId, answerIn.myId);
        assertEquals(2, answerIn.thisRole);
        assertEquals(0x7F01, answerIn.shortId);
        // protVer 0x10 gives major version 1.
        assertEquals(1, answerIn.getMajorVersion());
    }
}
