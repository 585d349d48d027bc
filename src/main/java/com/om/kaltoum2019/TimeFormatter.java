package com.om.kaltoum2019;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as m:ss, for example 83,000 as "1:23". A negative time shows as 0:00.
     */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
