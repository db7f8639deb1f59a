/*
 * Stand-in for the attendance base module's collected check errors, each on a bill or on one of
 * its entry rows.
 */
package kd.wtc.wtbs.common.bill.validation;

import java.util.ArrayList;
import java.util.List;

public class BillValidationResult {
    private final List<Error> errors = new ArrayList<>();

    public void addEntryError(int index, long billId, long entryId, String msg, String fieldKey) {
        errors.add(new Error(billId, msg));
    }

    public void addMainEntityError(int index, long billId, String msg, String fieldKey) {
        errors.add(new Error(billId, msg));
    }

    public List<Error> getErrors() {
        return errors;
    }

    /** One error: the bill it belongs to and its text. */
    public static class Error {
        private final long billId;
        private final String msg;

        Error(long billId, String msg) {
            this.billId = billId;
            this.msg = msg;
        }

        public long getBillId() {
            return billId;
        }

        public String getMsg() {
            return msg;
        }
    }
}
