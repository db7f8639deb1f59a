/*
 * Stand-in for the host platform's operation message: its text, level and bill.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
    private final ExtendedDataEntity dataEntity;
    private final String message;
    private final ErrorLevel level;

    public OperateErrorInfo(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        this.dataEntity = dataEntity;
        this.message = message;
        this.level = level;
    }

    public ExtendedDataEntity getDataEntity() {
        return dataEntity;
    }

    public Object getPkValue() {
        return dataEntity.getDataEntity().getPkValue();
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return level + ": " + message;
    }
}
