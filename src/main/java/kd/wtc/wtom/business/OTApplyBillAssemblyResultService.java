package kd.wtc.wtom.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * 加班申请单校验结果组装.
 */
public final class OTApplyBillAssemblyResultService {
    private OTApplyBillAssemblyResultService() {
    }

    /**
     * The entry of the bill's apply type and its start, end and OT type fields: scentry's for
     * OT_SC, sdentry's otherwise.
     */
    public static Map<String, String> getEntryInfo(DynamicObject billDy) {
        boolean sc = OtApplyTypeEnum.OT_SC.getNum().equals(billDy.getString("otapplytype"));
        Map<String, String> entryInfo = new HashMap<>(8);
        entryInfo.put("ENTRY_NAME", sc ? OtApplyTypeEnum.OT_SC.getCode() : OtApplyTypeEnum.OT_SD.getCode());
        entryInfo.put("START_TIME_NAME", sc ? "scstarttime" : "otstartdate");
        entryInfo.put("END_TIME_NAME", sc ? "scendtime" : "otenddate");
        entryInfo.put("OT_TYPE_NAME", sc ? "scottype" : "sdottype");
        return entryInfo;
    }

    /** One result of all given ones (nulls skipped): it fails when any fails, with their failures joined. */
    public static BillCheckResult mergeBillCheckResult(BillCheckResult... results) {
        BillCheckResult merged = new BillCheckResult();
        for (BillCheckResult result : results) {
            if (result == null) {
                continue;
            }
            merged.setVerifyResult(merged.isVerifyResult() && result.isVerifyResult());
            result.getFailInfoMap().forEach((index, msgs) ->
                    merged.getFailInfoMap().computeIfAbsent(index, k -> new ArrayList<>()).addAll(msgs));
            merged.getMsg().addAll(result.getMsg());
            merged.getFailEntryIndexList().addAll(result.getFailEntryIndexList());
        }
        return merged;
    }

    /** Fails the result on that row with the message. */
    static void addFailInfo(BillCheckResult result, int rowIndex, String msg) {
        result.setVerifyResult(false);
        List<String> rowMsgs = result.getFailInfoMap().computeIfAbsent(rowIndex, k -> new ArrayList<>());
        rowMsgs.add(msg);
        result.getMsg().add(msg);
        result.getFailEntryIndexList().add(rowIndex);
    }
}
