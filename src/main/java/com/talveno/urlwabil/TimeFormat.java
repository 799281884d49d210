/*
 * Turns milliseconds into whole hours, minutes and seconds.
 */
package com.talveno.urlwabil;

import java.util.Locale;

/** Formats a track time: m:ss, or h:mm:ss from one hour on. */
final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * For example, 3,725,000 ms is 3725 s, giving hours 1, minutes 2, seconds 5 and so "1:02:05".
     * 59,999 ms truncates to "0:59".
     */
    static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
