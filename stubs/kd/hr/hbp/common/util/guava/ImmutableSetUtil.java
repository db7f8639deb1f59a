/*
 * Stand-in for the HR layer's set helper: an unmodifiable set of the values given.
 */
package kd.hr.hbp.common.util.guava;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ImmutableSetUtil {
    private ImmutableSetUtil() {
    }

    @SafeVarargs
    public static <T> Set<T> of(T... values) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(values)));
    }
}
