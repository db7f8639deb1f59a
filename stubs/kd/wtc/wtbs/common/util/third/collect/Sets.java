/*
 * Stand-in for the attendance base module's set factory.
 */
package kd.wtc.wtbs.common.util.third.collect;

import java.util.HashSet;

public final class Sets {
    private Sets() {
    }

    public static <E> HashSet<E> newHashSetWithExpectedSize(int size) {
        return new HashSet<>(size * 4 / 3 + 1);
    }

    public static <E> HashSet<E> newHashSet(Iterable<? extends E> elements) {
        HashSet<E> set = new HashSet<>();
        elements.forEach(set::add);
        return set;
    }
}
