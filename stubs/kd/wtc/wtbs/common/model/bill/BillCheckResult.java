/*
 * Stand-in for the attendance base module's check result of one bill: whether it passed, the
 * failures and warnings by row index, the messages and the failed row indexes.
 */
package kd.wtc.wtbs.common.model.bill;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import kd.sdk.wtc.wtom.business.validate.OtBillValidateErrorInfo;

public class BillCheckResult {
    private boolean verifyResult = true;
    private final TreeMap<Integer, List<String>> failInfoMap = new TreeMap<>();
    private final TreeMap<Integer, List<OtBillValidateErrorInfo>> warnEnumAndReasonMap = new TreeMap<>();
    private final List<String> msg = new ArrayList<>();
    private final List<Integer> failEntryIndexList = new ArrayList<>();

    public boolean isVerifyResult() {
        return verifyResult;
    }

    public void setVerifyResult(boolean verifyResult) {
        this.verifyResult = verifyResult;
    }

    public TreeMap<Integer, List<String>> getFailInfoMap() {
        return failInfoMap;
    }

    public TreeMap<Integer, List<OtBillValidateErrorInfo>> getWarnEnumAndReasonMap() {
        return warnEnumAndReasonMap;
    }

    public List<String> getMsg() {
        return msg;
    }

    public List<Integer> getFailEntryIndexList() {
        return failEntryIndexList;
    }
}
