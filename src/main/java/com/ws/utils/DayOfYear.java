/*
 * Gives the 1-based day of the year for an instant in a named time zone, or for now in the default
 * zone when no instant is given.
 */
package com.ws.utils;

import java.util.Calendar;
import java.util.TimeZone;

public class DayOfYear {
    private Calendar calendar = Calendar.getInstance();

    public DayOfYear() { }

    public DayOfYear(long millis) {
        this(millis, TimeZone.getDefault().getID());
    }

    public DayOfYear(long millis, String tz) {
        /** set time to GMT */
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        /** set time */
        calendar.setTimeInMillis(millis);
        /** set user tz */
        calendar.setTimeZone(TimeZone.getTimeZone(tz));
    }

    public int getDayOfYear() {
        return calendar.get(Calendar.DAY_OF_YEAR);
    }
}
