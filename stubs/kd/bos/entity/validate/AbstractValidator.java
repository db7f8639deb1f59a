/*
 * Stand-in for the host platform's validator base. The operation engine hands it the bills and
 * the shared context, then calls initialize() and validate(); messages go to this validator's
 * result.
 */
package kd.bos.entity.validate;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String entityKey;
    private String operateKey;
    private String operationName;
    private OperateOption option;
    private ValidateContext validateContext;
    private final ValidateResult validateResult = new ValidateResult();
    private ValidatePriority validatePriority = ValidatePriority.Default;

    /** Called by the operation engine before initialize(); adds this validator's result to the context. */
    public void prepare(String entityKey, String operateKey, String operationName, OperateOption option,
                        ExtendedDataEntity[] dataEntities, ValidateContext validateContext) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.operationName = operationName;
        this.option = option;
        this.dataEntities = dataEntities;
        this.validateContext = validateContext;
        validateContext.getValidateResults().getValidateErrors().add(validateResult);
    }

    public void initialize() {
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public ValidatePriority getValidatePriority() {
        return validatePriority;
    }

    public void setValidatePriority(ValidatePriority validatePriority) {
        this.validatePriority = validatePriority;
    }

    /** The bills with an error so far, this validator's included. */
    public List<ExtendedDataEntity> getFalseDataEntities() {
        return ValidateResult.getFalseDataEntities(validateContext.getValidateResults().getValidateErrors());
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    public void addPromptInfo(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Info);
    }

    private void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        validateResult.getAllErrorInfo().add(new OperateErrorInfo(dataEntity, message, level));
    }
}
