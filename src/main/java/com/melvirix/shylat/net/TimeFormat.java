/*
 * Turns a millisecond count into a clock string for display.
 */
package com.melvirix.shylat.net;

import java.util.Locale;

/** Formats playback times for the time views. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from one hour; negative times give "0:00". */
    public static String format(int ms) {
        // Sub-second remainders are dropped, e.g. 3725999 ms is 3725 s: 1 hour, 2 minutes, 5
        // seconds, printed "1:02:05".
        final int total = Math.max(ms, 0) / 1000;
        final int hours = total / 3600;
        final int minutes = (total / 60) % 60;
        final int seconds = total % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
