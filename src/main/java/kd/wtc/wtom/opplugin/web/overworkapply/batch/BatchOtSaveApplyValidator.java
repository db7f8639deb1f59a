/*
 * Validates a batch overtime application, either as a new batch split or as a change bill, and
 * attaches the resulting errors and warnings to it. validate() only goes on with the first entity
 * that has no earlier validation error; if none remains, it sets the not_check_biz_allfail option
 * variable to "1" instead. beginValidate runs the data-rule check first and stops if it fails.
 * Otherwise it dispatches to BatchOtCheckDispatchService, hands the checked bills to the owning
 * save op when one was given, and reports the failed ids, error messages and warnings.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.batch;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.batchbill.BatchBillUnifyService;
import kd.wtc.wtbs.common.bill.batchbill.BatchBillCheckResult;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtom.business.batch.BatchOtApplyService;
import kd.wtc.wtom.business.batch.BatchOtCheckDispatchService;
import kd.wtc.wtom.common.constants.batch.BatchOtApplyConstants;

/**
 * 批量加班保存申请单校验
 *
 */
public class BatchOtSaveApplyValidator extends AbstractValidator implements BatchOtApplyConstants {
    private final static Log LOG = LogFactory.getLog(BatchOtSaveApplyValidator.class);
    /**
     * This is the optional owning save operation that receives the bills built during the check;
     * the no-argument constructor leaves it null, so that hand-off is skipped.
     */
    private BatchOtApplySaveOp saveOp;

    public BatchOtSaveApplyValidator(BatchOtApplySaveOp saveOp) {
        this.saveOp = saveOp;
    }

    public BatchOtSaveApplyValidator() {
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Entities that already carry errors from earlier validators are filtered out using the
        // current validate errors, so only the first still-valid entity is checked.
        List<ExtendedDataEntity> successDataEntities = BatchBillUnifyService.getInstance().getSuccessDataEntities(
            this.getDataEntities(), this.getValidateContext().getValidateResults().getValidateErrors());

        if (WTCCollections.isNotEmpty(successDataEntities)) {
            beginValidate(successDataEntities.get(0));
        } else {
            OperateOption option = this.getOption();
            // When every entity has already failed, no check runs here; the option variable is set
            // to "1" to record that outcome for the rest of the operation.
            option.setVariableValue("not_check_biz_allfail","1");
        }
    }

    private void beginValidate(ExtendedDataEntity extendedDataEntity) {
        DynamicObject batchOtDy =  extendedDataEntity.getDataEntity();
        // A data-rule failure returns before any dispatch check, so only its top error message is
        // reported and no failed ids are fed back.
        BillResponse billResponse = BatchOtApplyService.getInstance().checkDataRule(batchOtDy);
        if (!billResponse.isSuccess()) {
            addErrorMessage(extendedDataEntity, billResponse.topErrMsg());
            return;
        }
        OperateOption option = this.getOption();
        boolean isChangeBill = batchOtDy.getBoolean("ischangebill");

        String appId = BillCommonService.getInstance().getAppIdFromOp(option);
        String authEntityId = "wtom_batchotapply";
        long orgId = batchOtDy.getLong("org.id");
        long adminOrgId = batchOtDy.getLong("adminorg.id");

        BatchBillCheckResult billCheckResult;
        BatchOtCheckDispatchService checkDispatchService = new BatchOtCheckDispatchService(appId, authEntityId, orgId, adminOrgId);
        int editRowIndex = -1;
        // ischangebill selects the path: false checks the whole batch with the current operate
        // key, and true checks an adjustment bill, optionally limited to one edited row.
        if (!isChangeBill) {
            // 分批
            billCheckResult = checkDispatchService.checkBatchApply(batchOtDy, this.getOperateKey());
        } else {
            // 调整
            if (option.containsVariable("entryCurrentRowIndex")) {
                String editRowIndexStr = option.getVariableValue("entryCurrentRowIndex");
                editRowIndex = Integer.parseInt(editRowIndexStr);
            }

            String opKey = this.getOperateKey();
            // When a single row is edited (index 0 or above), the change check uses the "save" key
            // whatever operation triggered it; -1 keeps the real operate key.
            if (editRowIndex > -1) {
                // 编辑单行时按保存操作校验
                opKey = "save";
            }
            billCheckResult = checkDispatchService.checkChange(batchOtDy, editRowIndex, opKey);
        }
        // The bills are read after the check call, from the same dispatch service instance that
        // ran it.
        if (saveOp != null ) {
            List<DynamicObject> checkBillDys = checkDispatchService.getCheckBillDys();
            saveOp.setBillDys(checkBillDys);
        }

        List<Long> failDataIds = billCheckResult.getFailDataIds();
        Map<Long, DynamicObject> billDyMaps = billCheckResult.getMapOfDataById();
        DynamicObjectCollection batchOtEntryDyns = batchOtDy.getDynamicObjectCollection("entryentity");
        for (int index = 0; index < batchOtEntryDyns.size(); index++) {
            DynamicObject batchOtEntryDyn = batchOtEntryDyns.get(index);
            long pkId = batchOtEntryDyn.getLong("id");
            DynamicObject billDy;
            if (editRowIndex >= 0) {
                if (editRowIndex != index) {
                    continue;
                }
                billDy = billDyMaps.get(pkId);
            } else {
                billDy = billDyMaps.get(pkId);
            }
            if (billDy == null) {
                continue;
            }
            if (billDy.getBoolean("iscancel")) {
                continue;
            }
            long billId = billDy.getLong("id");
            if (!failDataIds.contains(billId)) {
                continue;
            }
        }
        // 添加错误
        for (String message : billCheckResult.getFailMessages()) {
            // Errors are attached before the false-entity check below, so an entity that fails
            // here gets no warnings.
            addErrorMessage(extendedDataEntity, message);
        }
        // 反馈校验失败的数据
        BatchBillUnifyService.getInstance().addFeedbackCusOpData(getValidateResult(), Sets.newHashSet(failDataIds));
        List<ExtendedDataEntity> falseDataEntities = getFalseDataEntities();
        // Warnings are only added when the entity is not among the false data entities, including
        // failures recorded by earlier validators.
        if (!falseDataEntities.contains(extendedDataEntity)) {
            // 添加警告
            for (String warnMessage : billCheckResult.getWarnMessages()) {
                addWarningMessage(extendedDataEntity, warnMessage);
            }
        }
    }
}
