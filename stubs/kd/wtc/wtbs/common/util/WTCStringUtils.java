/*
 * Stand-in for the attendance base module's string helper.
 */
package kd.wtc.wtbs.common.util;

public final class WTCStringUtils {
    private WTCStringUtils() {
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
