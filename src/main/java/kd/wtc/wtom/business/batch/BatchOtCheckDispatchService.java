/*
 * Turns batch OT entries into OT applications, checks them with OTValidateService and maps the
 * outcome back onto the entries. Every public entry point goes through check. check gives each
 * entry an id, converts the entries, runs verifyAll and then reads the warnings. It returns a
 * BatchBillCheckResult keyed by entry id, with failure and warning messages prefixed by their
 * entry number. The converted bills stay in checkBillDys until the next check replaces them.
 */
package kd.wtc.wtom.business.batch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.wtc.wtbs.common.bill.batchbill.BatchBillCheckResult;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtom.business.OTValidateService;

/**
 * 批量加班校验分发: converts the entries of a batch bill or of the batch OT info dialog into OT
 * applications and checks them.
 */
public class BatchOtCheckDispatchService {
    private final String appId;
    private final String authEntityId;
    private final long orgId;
    private final long adminOrgId;
    /**
     * Replaced, not appended to, on each check.
     */
    private List<DynamicObject> checkBillDys = new ArrayList<>();

    public BatchOtCheckDispatchService(String appId, String authEntityId, long orgId, long adminOrgId) {
        this.appId = appId;
        this.authEntityId = authEntityId;
        this.orgId = orgId;
        this.adminOrgId = adminOrgId;
    }

    public BatchBillCheckResult checkBatchApply(DynamicObject batchBillDy, String opKey) {
        return check(batchBillDy, -1, opKey);
    }

    /** Checks the row being edited only when editRowIndex >= 0, else every entry. */
    public BatchBillCheckResult checkChange(DynamicObject batchBillDy, int editRowIndex, String opKey) {
        // The index is passed as both the start and the end row, so 1 converts entry 1 alone,
        // while -1 leaves both ends open and converts every entry.
        return check(batchBillDy, editRowIndex, opKey);
    }

    /** Checks every entry of the dialog; editRowIndex is the row of the main bill being edited. */
    public BatchBillCheckResult checkBatchOtInfo(DynamicObject batchOtInfoDy, DynamicObject mainBillDy, int editRowIndex) {
        // -1 converts every entry of the dialog.
        return check(batchOtInfoDy, -1, "otinfo");
    }

    /** The OT applications of the last check. */
    public List<DynamicObject> getCheckBillDys() {
        return checkBillDys;
    }

    private BatchBillCheckResult check(DynamicObject billDy, int rowIndex, String opKey) {
        DynamicObjectCollection entries = billDy.getDynamicObjectCollection("entryentity");
        // the results are matched to the entries by id
        entries.stream().filter(entry -> entry.getLong("id") == 0L).forEach(entry -> entry.set("id", ID.genLongIds(1)[0]));
        checkBillDys = BatchOtModelTransferUtil.transferBatchOtEntryToOtApply(billDy, rowIndex, rowIndex);
        Map<String, String> variables = new HashMap<>(4);
        variables.put("OP_KEY", opKey);
        OTValidateService validateService = new OTValidateService(checkBillDys.toArray(new DynamicObject[0]), appId, variables);
        // verifyAll must run before getWarningResultAfterVerify, which only returns what verifyAll
        // stored.
        Map<Long, BillCheckResult> failResult = validateService.verifyAll();
        Map<Long, BillCheckResult> warnResult = validateService.getWarningResultAfterVerify();

        BatchBillCheckResult result = new BatchBillCheckResult();
        for (DynamicObject otBillDy : checkBillDys) {
            long id = otBillDy.getLong("id");
            result.getMapOfDataById().put(id, otBillDy);
            // Entry numbers are 1-based. With every entry converted, the bill's position gives the
            // number, e.g. the third bill is entry 3. With one row converted, it is rowIndex + 1,
            // e.g. row 0 is entry 1.
            int entryNo = rowIndex < 0 ? checkBillDys.indexOf(otBillDy) + 1 : rowIndex + 1;
            BillCheckResult failed = failResult.get(id);
            if (failed != null) {
                // failDataIds holds entry ids, since each converted bill carries its entry's id.
                result.getFailDataIds().add(id);
                failed.getMsg().forEach(msg -> result.getFailMessages().add(entryMsg(entryNo, msg)));
            }
            BillCheckResult warned = warnResult.get(id);
            if (warned != null) {
                // Each warning reason becomes its own message, so a row with two reasons gives two
                // warnings.
                warned.getWarnEnumAndReasonMap().values().forEach(infos -> infos.forEach(info ->
                        info.getFailReasonList().forEach(msg -> result.getWarnMessages().add(entryMsg(entryNo, msg)))));
            }
        }
        return result;
    }

    private static String entryMsg(int entryNo, String msg) {
        // {0} is the entry number and {1} is the check's message, which carries its own row number
        // within the one-row converted bill, e.g. 分录第2行：第1行….
        return ResManager.loadKDString("分录第{0}行：{1}", "BatchOtCheckDispatchService_0", "wtc-wtom-business", entryNo, msg);
    }
}
