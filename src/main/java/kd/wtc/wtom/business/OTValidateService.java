/*
 * Checks OT applications one bill at a time. For each bill, getEntryInfo picks the row entry and
 * its start and end fields by apply type. Each row is checked for an end after its start and for a
 * zero duration. Failures go into the returned map, and warnings into a field. Both maps are keyed
 * by bill id, with their failures or warnings keyed by row index. The warning map is filled only
 * by verifyAll, so getWarningResultAfterVerify must come after it, and a second verifyAll adds to
 * it without clearing it.
 */
package kd.wtc.wtom.business;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.bizrule.validate.validator.BizValidateContext;
import kd.sdk.wtc.wtom.business.validate.OtBillValidateErrorInfo;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * 加班申请单全量校验: a row whose end is not after its start fails; a row whose duration is zero
 * gives a warning.
 */
public class OTValidateService {
    private final DynamicObject[] billDys;
    private final String appId;
    private final Map<String, String> variables;
    private BizValidateContext bizValidateContext;
    /**
     * Kept as a field so the warnings outlive verifyAll. A bill id's entry is replaced on each run
     * and never removed.
     */
    private final Map<Long, BillCheckResult> warningResult = new HashMap<>(16);

    public OTValidateService(DynamicObject[] billDys, String appId, Map<String, String> variables) {
        this.billDys = billDys;
        this.appId = appId;
        this.variables = variables;
    }

    public void setBizValidateContext(BizValidateContext bizValidateContext) {
        this.bizValidateContext = bizValidateContext;
    }

    /** Bill id to the failed result of that bill, its failures keyed by row index. */
    public Map<Long, BillCheckResult> verifyAll() {
        Map<Long, BillCheckResult> failResult = new HashMap<>(16);
        for (DynamicObject billDy : billDys) {
            Map<String, String> entryInfo = OTApplyBillAssemblyResultService.getEntryInfo(billDy);
            DynamicObjectCollection rows = billDy.getDynamicObjectCollection(entryInfo.get("ENTRY_NAME"));
            // scentry rows keep their duration in otdtime, and sdentry rows keep it in intottime.
            String durationField = OtApplyTypeEnum.OT_SC.getCode().equals(entryInfo.get("ENTRY_NAME")) ? "otdtime" : "intottime";
            BillCheckResult result = new BillCheckResult();
            BillCheckResult warning = new BillCheckResult();
            for (int i = 0; i < rows.size(); i++) {
                Date start = rows.get(i).getDate(entryInfo.get("START_TIME_NAME"));
                Date end = rows.get(i).getDate(entryInfo.get("END_TIME_NAME"));
                // A row missing its start or its end is not failed here. Equal times fail, e.g.
                // 09:00 to 09:00, because after is strict.
                if (start != null && end != null && !end.after(start)) {
                    OTApplyBillAssemblyResultService.addFailInfo(result, i, ResManager.loadKDString(
                            "第{0}行结束时间必须晚于开始时间。", "OTValidateService_0", "wtc-wtom-business", i + 1));
                }
                // Only an Integer 0 counts. A null duration, or a 0 of another boxed type such as
                // Long, gives no warning.
                if (Integer.valueOf(0).equals(rows.get(i).get(durationField))) {
                    warning.getWarnEnumAndReasonMap().computeIfAbsent(i, k -> new ArrayList<>()).add(new OtBillValidateErrorInfo(
                            Collections.singletonList(ResManager.loadKDString("第{0}行加班时长为0。", "OTValidateService_1", "wtc-wtom-business", i + 1))));
                }
            }
            // A bill goes into the map only when addFailInfo ran for one of its rows, since that
            // call sets verifyResult to false.
            if (!result.isVerifyResult()) {
                // Keyed by the bill's id, so bills that share an id (e.g. several still at 0)
                // overwrite each other's results.
                failResult.put(billDy.getLong("id"), result);
            }
            if (!warning.getWarnEnumAndReasonMap().isEmpty()) {
                warningResult.put(billDy.getLong("id"), warning);
            }
        }
        return failResult;
    }

    /** Bill id to the warnings of the last verifyAll. */
    public Map<Long, BillCheckResult> getWarningResultAfterVerify() {
        return warningResult;
    }
}
