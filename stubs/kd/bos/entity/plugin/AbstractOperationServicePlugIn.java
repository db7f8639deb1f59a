/*
 * Stand-in for the host platform's operation plugin base: the events an operation raises, each
 * empty here, and what the operation engine hands the plugin before the first event.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    private OperateOption option;
    private String operationKey;

    /** Called by the operation engine before the first event. */
    public void initialize(MainEntityType billEntityType, OperateOption option, String operationKey) {
        this.billEntityType = billEntityType;
        this.option = option;
        this.operationKey = operationKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
