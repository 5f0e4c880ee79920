package com.oe.platform.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules the timer and device-adding screens rest on: clock strings of durations, the RSSI window. */
public class UtilRulesTest {

    @Test
    public void clockStringsPadAndCarryAsTheTimerListsShowThem() {
        assertEquals("25:01", TimeFormatUtil.formatHourMinute(90_061_000L));
        assertEquals("00:05", TimeFormatUtil.formatHourMinute(5 * 60_000L + 59_000L));
        assertEquals("01:01:01", TimeFormatUtil.formatHourMinuteSecond(90_061_000L));
    }

    @Test
    public void boundedBufferKeepsTheNewestAndHandsBackTheEvicted() {
        BoundedBuffer<Integer> rssi = new BoundedBuffer<>(2);
        assertNull(rssi.add(-60));
        assertNull(rssi.add(-70));
        assertEquals(Integer.valueOf(-60), rssi.add(-80));
        assertEquals(2, rssi.size());
        assertEquals(Integer.valueOf(-70), rssi.get(0));
    }
}
