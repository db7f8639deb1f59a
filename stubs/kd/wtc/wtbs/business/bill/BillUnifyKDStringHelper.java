/*
 * Stand-in for the attendance base module's bill texts.
 */
package kd.wtc.wtbs.business.bill;

import kd.bos.dataentity.resource.ResManager;

public final class BillUnifyKDStringHelper {
    private BillUnifyKDStringHelper() {
    }

    public static String notEffAttFile(String billName, String attFileNumber) {
        return ResManager.loadKDString("{0}的考勤档案“{1}”已废弃，请重新选择。", "BillUnifyKDStringHelper_0",
                "wtc-wtbs-business", billName, attFileNumber);
    }
}
