/*
 * Stand-in for the attendance base module's service response: success, or the errors.
 */
package kd.wtc.wtbs.common.model;

import java.util.ArrayList;
import java.util.List;

public class BillResponse {
    private final List<String> errMsgs = new ArrayList<>();

    public boolean isSuccess() {
        return errMsgs.isEmpty();
    }

    public void addErrMsg(String errMsg) {
        errMsgs.add(errMsg);
    }

    /** The first error, null on success. */
    public String topErrMsg() {
        return errMsgs.isEmpty() ? null : errMsgs.get(0);
    }
}
