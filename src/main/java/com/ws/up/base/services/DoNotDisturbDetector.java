/*
 * Keeps a do-not-disturb on/off flag with start and end times and persists them through ISRUtil
 * under the keys isOn, startClock and endClock. Both calendars use the GMT zone, with defaults of
 * 07:30 for the start and 22:00 for the end. save and restore use matching keys, so a round trip
 * brings back the same state.
 */
package com.ws.up.base.services;

import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds the do-not-disturb switch and its time range
 */
public class DoNotDisturbDetector implements ISaveRestore {
    private Calendar startCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT")) {{
        set(0,0,0,7, 30,0);
    }};
    private Calendar endCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT")) {{
        set(0,0,0,22,00, 0);
    }};
    private boolean enabled;

    public DoNotDisturbDetector(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Object restore(Map<String, Object> map) {
        enabled = ISRUtil.restore(enabled, "isOn", map);
        // The stored times go back into the existing GMT calendars rather than replacing them.
        startCalendar.setTime(ISRUtil.restore(startCalendar.getTime(), "startClock", map));
        endCalendar.setTime(ISRUtil.restore(endCalendar.getTime(), "endClock", map));

        return this;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void save(Map<String, Object> map) {
        ISRUtil.save(enabled, "isOn", map);
        ISRUtil.save(startCalendar.getTime(), "startClock", map);
        ISRUtil.save(endCalendar.getTime(), "endClock", map);
    }
}
