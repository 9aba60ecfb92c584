/*
 * Rounds to milliseconds, so 395200.12345 becomes "395200.123"; Locale.US keeps the decimal point.
 */
package com.facebook.ads.internal.util;

import java.util.Locale;

public final class TimeFormatter {

    /** Seconds with three decimals and a dot, whatever the locale. */
    public static String format(double seconds) {
        return String.format(Locale.US, "%.3f", seconds);
    }
}
