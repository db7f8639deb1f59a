/*
 * Stand-in for the attendance base module's batch-bill texts.
 */
package kd.wtc.wtbs.common.bill.batchbill;

import kd.bos.dataentity.resource.ResManager;

public final class BatchBillKDString {
    private BatchBillKDString() {
    }

    public static String canNotOpBatchBIll(String opName) {
        return ResManager.loadKDString("批量申请的单据不能执行“{0}”操作。", "BatchBillKDString_0", "wtc-wtbs-common", opName);
    }
}
