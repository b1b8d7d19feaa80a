/*
 * Formats millisecond times as clock text, truncating to whole seconds.
 */
package clar.tanzania.luna;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * m:ss below an hour and h:mm:ss from one hour on. 0 or less, as well as an unknown time,
     * gives 0:00.
     */
    static String format(int ms) {
        // Example: 3725000 ms is 3725 s, giving 1:02:05; 59999 ms becomes 59 s, giving 0:59.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
