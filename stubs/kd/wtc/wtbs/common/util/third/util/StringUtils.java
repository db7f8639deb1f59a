/*
 * Stand-in for the attendance base module's string helper.
 */
package kd.wtc.wtbs.common.util.third.util;

import java.util.Objects;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
    }

    public static boolean equalsAny(CharSequence text, CharSequence... candidates) {
        for (CharSequence candidate : candidates) {
            if (equals(text, candidate)) {
                return true;
            }
        }
        return false;
    }
}
