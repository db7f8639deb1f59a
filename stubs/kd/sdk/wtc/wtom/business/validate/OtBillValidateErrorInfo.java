/*
 * Stand-in for the attendance SDK's OT bill check finding: its reasons.
 */
package kd.sdk.wtc.wtom.business.validate;

import java.util.List;

public class OtBillValidateErrorInfo {
    private final List<String> failReasonList;

    public OtBillValidateErrorInfo(List<String> failReasonList) {
        this.failReasonList = failReasonList;
    }

    public List<String> getFailReasonList() {
        return failReasonList;
    }
}
