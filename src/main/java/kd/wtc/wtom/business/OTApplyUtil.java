package kd.wtc.wtom.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 加班申请单工具.
 */
public final class OTApplyUtil {
    private OTApplyUtil() {
    }

    /** Whether the field of the object holds the expected value. */
    public static boolean isFieldExpected(DynamicObject dy, String field, Object expected) {
        return Objects.equals(dy.get(field), expected);
    }

    /** The bills, then each distinct parent (the original bill of a change bill). */
    public static DynamicObject[] getCurrentAndParentBills(DynamicObject[] bills) {
        List<DynamicObject> all = new ArrayList<>(Arrays.asList(bills));
        for (DynamicObject bill : bills) {
            DynamicObject parent = bill.getDynamicObject("parent");
            if (parent != null && !all.contains(parent)) {
                all.add(parent);
            }
        }
        return all.toArray(new DynamicObject[0]);
    }
}
