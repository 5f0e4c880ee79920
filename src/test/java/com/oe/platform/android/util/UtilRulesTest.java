/*
 * Checks pure helpers from util and from AppDiagnostics' companion with fixed inputs and no UI:
 * duration strings, a fixed-capacity buffer, device-type codes, today's time range and preset
 * matching. Robolectric runs them with a plain Application, so Android classes such as
 * android.util.Pair are available.
 */
package com.oe.platform.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ws.up.frame.network.NetworkConfig.DeviceTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/**
 * The rules the timer, linkage, security and device-adding screens rest on: clock strings of
 * durations, the RSSI window, the linkage trigger code of a device type, the alarm sensors, today's
 * bounds, the breath preset of a scene item.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilRulesTest {

    @Test
    public void clockStringsPadAndCarryAsTheTimerListsShowThem() {
        // 90,061,000 ms is 25 h 1 min 1 s; this format keeps all 25 hours and drops the seconds.
        assertEquals("25:01", TimeFormatUtil.formatHourMinute(90_061_000L));
        // 5 min 59 s gives 00:05, so seconds are cut off, not rounded up.
        assertEquals("00:05", TimeFormatUtil.formatHourMinute(5 * 60_000L + 59_000L));
        // The same 25 h 1 min 1 s shows as 01:01:01 here, so this format wraps hours at 24.
        assertEquals("01:01:01", TimeFormatUtil.formatHourMinuteSecond(90_061_000L));
    }

    @Test
    public void boundedBufferKeepsTheNewestAndHandsBackTheEvicted() {
        // Capacity 2: the third add pushes out the oldest value, -60, and returns it, and get(0)
        // is then the oldest one kept, -70.
        BoundedBuffer<Integer> rssi = new BoundedBuffer<>(2);
        assertNull(rssi.add(-60));
        assertNull(rssi.add(-70));
        assertEquals(Integer.valueOf(-60), rssi.add(-80));
        assertEquals(2, rssi.size());
        assertEquals(Integer.valueOf(-70), rssi.get(0));
    }

    @Test
    public void linkageTriggersAndAlarmSensorsByDeviceType() {
        AppDiagnostics.Companion d = AppDiagnostics.Companion;
        assertEquals(0x22, d.mapDeviceType(DeviceTypes.RemoteTypes.panelFirst));
        assertEquals(0x21, d.mapDeviceType(DeviceTypes.SensorTypes.door));
        assertEquals(0x20, d.mapDeviceType(DeviceTypes.SensorTypes.pyroelectric));
        assertEquals(0x2b, d.mapDeviceType(DeviceTypes.SensorTypes.naturalGas));
        assertEquals(0x2c, d.mapDeviceType(DeviceTypes.SensorTypes.smog));
        // A light type gets 0, no trigger code.
        assertEquals(0, d.mapDeviceType(DeviceTypes.LightTypes.rgbcw));
        assertTrue(d.isBlockedType(DeviceTypes.SensorTypes.flooding));
        assertFalse(d.isBlockedType(DeviceTypes.SensorTypes.door));
    }

    @Test
    public void todayRunsFromMidnightToTheLastMillisecond() {
        android.util.Pair<Long, Long> today = AppDiagnostics.Companion.getTodayRange();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(today.first);
        // All four fields summing to zero means the start is exactly midnight.
        assertEquals(0, c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) + c.get(Calendar.SECOND) + c.get(Calendar.MILLISECOND));
        // 86,400,000 ms is one day, so the end is the last millisecond before the next midnight.
        assertEquals(86_400_000L - 1, today.second - today.first);
        assertTrue(System.currentTimeMillis() >= today.first && System.currentTimeMillis() <= today.second);
    }

    @Test
    public void breathItemsMatchTheirPresetOrTheFirst() {
        double[][][] presets = {{{0, 1.0}, {0.5, 1.0}}, {{0, 0.2}, {0.5, 0.8}}};
        assertEquals(1, AppDiagnostics.Companion.matchBreathIndex(new double[][]{{0, 0.2}, {0.5, 0.8}}, presets));
        // No preset matches {{0, 0.3}}, so the first index, 0, is returned.
        assertEquals(0, AppDiagnostics.Companion.matchBreathIndex(new double[][]{{0, 0.3}}, presets));
    }
}
