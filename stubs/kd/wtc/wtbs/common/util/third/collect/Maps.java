/*
 * Stand-in for the attendance base module's map factory.
 */
package kd.wtc.wtbs.common.util.third.collect;

import java.util.HashMap;

public final class Maps {
    private Maps() {
    }

    public static <K, V> HashMap<K, V> newHashMapWithExpectedSize(int size) {
        return new HashMap<>(size * 4 / 3 + 1);
    }
}
