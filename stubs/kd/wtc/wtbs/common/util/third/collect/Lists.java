/*
 * Stand-in for the attendance base module's list factory.
 */
package kd.wtc.wtbs.common.util.third.collect;

import java.util.ArrayList;
import java.util.Arrays;

public final class Lists {
    private Lists() {
    }

    @SafeVarargs
    public static <E> ArrayList<E> newArrayList(E... elements) {
        return new ArrayList<>(Arrays.asList(elements));
    }

    public static <E> ArrayList<E> newArrayListWithCapacity(int capacity) {
        return new ArrayList<>(capacity);
    }

    public static <E> ArrayList<E> newArrayListWithExpectedSize(int size) {
        return new ArrayList<>(size);
    }
}
