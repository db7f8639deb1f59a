/*
 * Holds the batch OT bill's data rule. checkDataRule walks the entries and adds one error message,
 * numbered from 1, for each entry whose own org differs from the bill's org. A single shared
 * instance is reached through getInstance, and it keeps no state.
 */
package kd.wtc.wtom.business.batch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.wtc.wtbs.common.model.BillResponse;

/**
 * 批量加班申请单服务.
 */
public final class BatchOtApplyService {
    private static final BatchOtApplyService INSTANCE = new BatchOtApplyService();

    public static BatchOtApplyService getInstance() {
        return INSTANCE;
    }

    /** Fails when an entry's org is not the batch bill's org. */
    public BillResponse checkDataRule(DynamicObject batchBillDy) {
        BillResponse response = new BillResponse();
        DynamicObjectCollection entries = batchBillDy.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entryOrg = entries.get(i).getDynamicObject("entryorg");
            // An entry with no entryorg passes. Orgs are compared by id only.
            if (entryOrg != null && entryOrg.getLong("id") != batchBillDy.getLong("org.id")) {
                response.addErrMsg(ResManager.loadKDString("分录第{0}行人员的组织不是单据的组织。",
                        "BatchOtApplyService_0", "wtc-wtom-business", i + 1));
            }
        }
        return response;
    }
}
