/*
 * Save operation plugin for the batch overtime application. It registers a
 * BatchOtSaveApplyValidator that receives this operation instance, so the validator can use the
 * operation's state. When the transaction begins, it logs the call and cancels the operation for
 * the entry cancel and restore keys.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.batch;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.wtc.wtbs.common.util.third.collect.Lists;

/**
 * 批量加班申请单-保存op
 */
public final class BatchOtApplySaveOp extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(BatchOtApplySaveOp.class);

    /**
     * Holds bill objects for the operation and starts as an empty list; the getter and setter let
     * the validator that is given this instance read or replace it.
     */
    private List<DynamicObject> billDys = Lists.newArrayList();

    public List<DynamicObject> getBillDys() {
        return billDys;
    }

    public void setBillDys(List<DynamicObject> billDys) {
        this.billDys = billDys;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is passed this operation, so it shares the same instance and its billDys
        // list for the whole run.
        e.addValidator(new BatchOtSaveApplyValidator(this));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // 日志记录
        LOG.info("BatchOtApplySaveOp.beginOperationTransaction.");
        // 如果是取消、恢复接口调用，取消事务
        String operationKey = args.getOperationKey();
        // Both cancel keys set the cancel flag, so the save transaction does not go ahead for
        // them; any other key leaves args unchanged.
        if ("cancelentry".equals(operationKey) || "uncancelentry".equals(operationKey)) {
            args.setCancelOperation(true);
        }
    }

}
