/*
 * Formats millisecond durations as zero-padded clock strings.
 */
package com.oe.platform.android.util;

public class TimeFormatUtil {
    /**
     * Hours are not wrapped at 24 and seconds are dropped, not rounded: 90,061,000 ms is 25 hours
     * with 61,000 ms left over, which prints as 25:01.
     */
    public static String formatHourMinute(long time) {

        final long timeHours = time / (60 * 60 * 1000);
        final long timeMinutes = (time - (timeHours * 60 * 60 * 1000)) / (60 * 1000);

        final StringBuilder sb = new StringBuilder();
        if (timeHours < 10) sb.append("0");
        sb.append(timeHours).append(":");

        if (timeMinutes < 10) sb.append("0");
        sb.append(timeMinutes);

        return sb.toString();
    }

    /**
     * Whole days are removed first, so 90,061,000 ms leaves 3,661,000 ms, giving 1 hour, 1 minute
     * and 1 second, which prints as 01:01:01.
     */
    public static String formatHourMinuteSecond(long time) {

        // Get surplus time.
        time = time - ((time / (24 * 60 * 60 * 1000)) * (24 * 60 * 60 * 1000));

        final long timeHours = time / (60 * 60 * 1000);
        time = time - (timeHours * (60 * 60 * 1000));
        final long timeMinutes = time / (60 * 1000);
        time = time - (timeMinutes * (60 * 1000));
        final long timeSeconds = time / 1000;

        final StringBuilder sb = new StringBuilder();
        if (timeHours < 10) sb.append("0");
        sb.append(timeHours).append(":");

        if (timeMinutes < 10) sb.append("0");
        sb.append(timeMinutes).append(":");

        if (timeSeconds < 10) sb.append("0");
        sb.append(timeSeconds);

        return sb.toString();
    }
}
