/*
 * Rules the device pages rest on: a sensor value's scale and level (TagInfo, the sensor and
 * environment pages), a switch's slot count and merged type (SimPlugsFragment's slots) and what
 * music drives (the Music tab: only a light with an id, in one of five effects, louder is brighter).
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.oe.platform.android.entity.TagInfo;
import com.oe.platform.android.service.ColorMapper;
import com.oe.platform.android.service.MusicPlay.MusicEffect;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.base.protocol.BaseProt.TlvIntProt;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes.SwitchTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceRulesTest {

    @Test
    public void sensorValuesAreScaledAndGradedByTheirType() {
        // temperature: raw values past 0xC0 carry an offset of 41 degrees; 18 to 28 is comfortable
        TagInfo mild = TagInfo.getTagInfo(new TlvIntProt(0x23, 0xC0 + 41 + 25));
        // Raw 0xC0 + 41 + 25 = 258; taking off 0xC0 and the 41 offset leaves 25.0 degrees, inside
        // 18 to 28, so level 0.
        assertEquals(25.0, mild.getUiValue(), 0);
        assertEquals(0, mild.getLevel());
        // 35 degrees lies above the comfortable range and is graded 2.
        assertEquals(2, TagInfo.getTagInfo(new TlvIntProt(0x23, 0xC0 + 41 + 35)).getLevel());
        assertEquals(2, TagInfo.getTagInfo(new TlvIntProt(0x24, 85)).getLevel());
        assertEquals(R.string.tag_humidity, TagInfo.getTagInfo(new TlvIntProt(0x24, 85)).getLabel());

        // An unknown tag keeps its raw value unscaled and takes the "unknown" label.
        TagInfo unknown = TagInfo.getTagInfo(new TlvIntProt(999, 120));
        assertFalse(TagInfo.valid(999));
        assertTrue(TagInfo.valid(0x24));
        assertEquals(R.string.unknown, unknown.getLabel());
        assertEquals(120.0, unknown.getUiValue(), 0);
        // A null reading still gives a TagInfo, at level 0, rather than throwing.
        assertEquals(0, TagInfo.getTagInfo(null).getLevel());

        // A negative level takes level 0's colour.
        assertEquals(TagInfo.getLevelColor(0), TagInfo.getLevelColor(-1));
        assertEquals(Color.parseColor("#ed6666"), TagInfo.getLevelColor(7));
    }

    @Test
    public void aSwitchHasOneSlotPerGangAndMergesToTheLargerOfTheSameFamily() {
        assertEquals(1, SwitchTypes.indexOf(SwitchTypes.oneSlot));
        assertEquals(4, SwitchTypes.indexOf(SwitchTypes.fourSlot));
        assertEquals(8, SwitchTypes.indexOf(SwitchTypes.relayLast));
        // A type that is not a switch has no slot count and gives -1.
        assertEquals(-1, SwitchTypes.indexOf(DeviceTypes.LightTypes.rgbcw));
        // Two of the same family merge to the one with more slots.
        assertEquals(SwitchTypes.fourSlot, SwitchTypes.combine(SwitchTypes.twoSlot, SwitchTypes.fourSlot));
        assertEquals(SwitchTypes.relayFirst + 4, SwitchTypes.combine(SwitchTypes.relayFirst + 1, SwitchTypes.relayFirst + 4));
        // A plain two-slot and a three-slot relay merge into the sensor family at offset 3.
        assertEquals(SwitchTypes.sensorFirst + 3, SwitchTypes.combine(SwitchTypes.twoSlot, SwitchTypes.relayFirst + 3));
    }

    @Test
    public void musicDrivesOnlyALightWithAnIdInOneOfFiveEffects() {
        assertFalse(new MusicEffect(-1, DeviceTypes.LightTypes.rgbcw).isValid());
        // A curtain is refused even with a valid effect.
        assertFalse(new MusicEffect(5, DeviceTypes.AccessTypes.curtain).isValid());
        assertTrue(new MusicEffect(5, DeviceTypes.LightTypes.rgbcw).isValid());
        MusicEffect.setMode(4);
        // Mode 5 lies past the five effects (0 to 4), so it is ignored and mode 4 stays.
        MusicEffect.setMode(5);
        assertEquals(4, MusicEffect.getMode());
        // The mode is set through the class, so it is put back to 0 for later tests.
        MusicEffect.setMode(0);
        ColorMapper loudness = new ColorMapper();
        assertTrue(loudness.toColor(4.0).getBrightness() > loudness.toColor(1.0).getBrightness());
        // A negative loudness gives zero brightness.
        assertEquals(0, loudness.toColor(-3).getBrightness(), 0);
    }
}
