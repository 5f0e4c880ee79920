/*
 * Checks the colour conversions between HSB, RGB and ARGB, the split of a brightness into cold and
 * warm channels, and the hex and byte-array helpers, each against hand-worked numbers.
 */
package com.ws.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Colour maths of the light controls and the byte/hex conversions the protocols use. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ColourAndBytesTest {

    @Test
    public void hsbAndRgbConvertBothWays() {
        Util.UIColor red = new Util.UIColor(0.0, 1.0, 1.0);
        assertEquals(0xFFFF0000, red.toArgb());
        // Hue 1/3 is 120 degrees, pure green; brightness 0.5 gives 0.5 × 255 = 127.5, which the
        // expected 128 shows is rounded up.
        Util.UIColor dimGreen = new Util.UIColor(1 / 3.0, 1.0, 0.5);
        assertEquals(0, dimGreen.getRed());
        assertEquals(128, dimGreen.getGreen());
        assertEquals(0, dimGreen.getBlue());

        Util.UIColor azure = new Util.UIColor(0, 128, 255);
        // For (0, 128, 255) blue is the maximum, so hue is 240 − 60 × 128/255 ≈ 209.88 degrees,
        // about 0.0003 off 210/360 and well inside the 0.002 tolerance.
        assertEquals(210 / 360.0, azure.getHue(), 0.002);
        assertEquals(1.0, azure.getSaturation(), 1e-9);
        assertEquals(1.0, azure.getBrightness(), 1e-9);
        Util.UIColor back = new Util.UIColor(azure.getHue(), azure.getSaturation(), azure.getBrightness());
        assertEquals(azure.toArgb(), back.toArgb());
        // The alpha byte 0x12 of the packed int is expected back as 0xFF.
        assertEquals(0xFF0080FF, new Util.UIColor(0x120080FF).toArgb());
    }

    @Test
    public void coolWarmSplitsBrightnessByWarmShare() {
        // Warm share 0.75 at brightness 0.8: level 0.8 × 255 = 204, warm 204 × 0.75 = 153, cold
        // the remaining 51.
        Util.CwLevel warmHalf = new Util.CwLevel(0.75, 0.8);
        assertEquals(153, warmHalf.getWarm());
        assertEquals(51, warmHalf.getCold());
        assertEquals(204, warmHalf.getLevel());

        // The int constructor takes cold first, then warm; temperature is warm over the sum, 45 /
        // (150 + 45).
        Util.CwLevel fromChannels = new Util.CwLevel(150, 45);
        assertEquals(150, fromChannels.getCold());
        assertEquals(45, fromChannels.getWarm());
        assertEquals(45 / 195.0, fromChannels.temperature, 1e-9);
        assertEquals(1.0, new Util.CwLevel(255, 255).brightness, 0);
    }

    @Test
    public void hexCodecRoundTripsAndRefusesNonHex() {
        byte[] data = {0x00, 0x7F, (byte) 0x80, (byte) 0xFF, 0x1A};
        assertEquals("007F80FF1A", HexCodec.toHex(data));
        assertArrayEquals(data, HexCodec.decode("007f80ff1a".toCharArray()));
        // Thirteen characters decode to six bytes, so the odd last nibble is dropped.
        assertEquals(6, HexCodec.fromHexChars("112233445566F".toCharArray()).length);
        try {
            HexCodec.decode("0G".toCharArray());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void byteHelpersKeepOrderAndLength() {
        // Bytes come out least significant first: 0x0201A8C0 gives C0 A8 01 02, that is 192, 168,
        // 1, 2.
        assertArrayEquals(new byte[]{(byte) 192, (byte) 168, 1, 2}, Util.intToBytes(0x0201A8C0));
        // A string longer than the width is cut to it, and a shorter one is padded with zero
        // bytes.
        assertArrayEquals(new byte[]{'G', 'L', 'K', '1'}, Util.toFixedBytes("GLK1x", 4));
        assertArrayEquals(new byte[]{'U', 0, 0, 0}, Util.toFixedBytes("U", 4));
        assertArrayEquals(new byte[]{2, 3}, Util.subBytes(new byte[]{1, 2, 3, 4}, 1, 2));
    }
}
