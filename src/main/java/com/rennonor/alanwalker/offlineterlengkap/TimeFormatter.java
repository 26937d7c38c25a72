/*
 * Turns a play position in milliseconds into the clock text shown by the player controls.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import java.util.Locale;

/**
 * Formats a play position for the player controls.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Formats millis as m:ss, or as h:mm:ss from one hour on. Example: 61000 gives "1:01". */
    public static String format(int millis) {
        // Integer division truncates, so 59999 ms shows as 0:59, and 3723000 ms gives 1:02:03.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
