/*
 * Negative input is treated as 0 and sub-second parts are dropped: 65000 gives 1:05 and 3723000
 * gives 1:02:03. Locale.US keeps the digits ASCII.
 */
package com.mivorio.dev905094.app1038528;

import java.util.Locale;

/**
 * Milliseconds as m:ss, or h:mm:ss from an hour on.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
