/*
 * Stand-in for the host platform's operation result: whether it went through, every message with
 * its level and bill, the ids of the bills that went through, and the data the validators fed back.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {
    private boolean success;
    private boolean cancelOperation;
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<String, Object> customData = new HashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** True when a plugin cancelled the operation at the start of the transaction. */
    public boolean isCancelOperation() {
        return cancelOperation;
    }

    public void setCancelOperation(boolean cancelOperation) {
        this.cancelOperation = cancelOperation;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
