/*
 * Stand-in for the attendance base module's data object helper.
 */
package kd.wtc.wtbs.business.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class WTCDynamicObjectUtils {
    private WTCDynamicObjectUtils() {
    }

    /** The id of the referenced object, 0 when none. */
    public static long getBaseDataId(DynamicObject dy, String field) {
        DynamicObject ref = dy.getDynamicObject(field);
        return ref == null ? 0L : ref.getLong("id");
    }
}
