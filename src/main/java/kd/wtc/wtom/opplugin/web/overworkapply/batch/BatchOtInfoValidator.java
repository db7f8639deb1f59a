/*
 * Validates the batch overtime info form against its parent batch application and writes a per-row
 * result back onto the form's entry rows. Only the first data entity is checked. The parent bill
 * model and the edited row index come from operate-option variables, and
 * BatchOtCheckDispatchService does the actual checks. Rows that pass get their date, time range
 * and compensation type copied from the first sdentry of the matching checked bill. Failed ids are
 * fed back to the validate result and error messages are attached; warnings are added only when
 * the entity ends up with no error.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.batch;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.batchbill.BatchBillUnifyService;
import kd.wtc.wtbs.common.bill.batchbill.BatchBillCheckResult;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtom.business.batch.BatchOtCheckDispatchService;
import kd.wtc.wtom.common.constants.batch.BatchOtInfoConstants;

public class BatchOtInfoValidator extends AbstractValidator implements BatchOtInfoConstants {
    private static final Log LOG = LogFactory.getLog(BatchOtInfoValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // Only the first entity is validated; any further entities in the array are not looked at
        // by this validator.
        ExtendedDataEntity extendedDataEntity = dataEntities[0];
        beginValidate(extendedDataEntity);
    }

    private void beginValidate(ExtendedDataEntity extendedDataEntity) {
        // 校验的数据实体
        DynamicObject batchOtInfoDyn = extendedDataEntity.getDataEntity();
        OperateOption option = this.getOption();
        DynamicObject mainBillDy = null;
        // 主单表单对象
        if (option.containsVariable("parentbillmodel")) {
            String mainBillModelStr = option.getVariableValue("parentbillmodel");
            // The parent bill arrives as a Base64-serialized DynamicObject; when the variable is
            // absent mainBillDy stays null and the dispatch check receives null as the parent.
            mainBillDy = (DynamicObject)SerializationUtils.deSerializeFromBase64(mainBillModelStr);
        }
        // 当前编辑行号
        int editRowIndex = -1;
        if (option.containsVariable("entryCurrentRowIndex")) {
            String editRowIndexStr = option.getVariableValue("entryCurrentRowIndex");
            // editRowIndex stays -1 when no row is being edited; a non-numeric value makes
            // parseInt throw NumberFormatException, which ends validation.
            editRowIndex = Integer.parseInt(editRowIndexStr);
        }
        // 基本属性信息
        String appId = BillCommonService.getInstance().getAppIdFromOp(this.getOption());
        String authEntityId = "wtom_batchotapply";
        long orgId = batchOtInfoDyn.getLong("org.id");
        long adminOrgId = batchOtInfoDyn.getLong("adminorg.id");
        // An admin org id of 0 means the form field is empty, so the parent bill's admin org is
        // used instead, but only when a parent bill was supplied.
        if (adminOrgId == 0 && mainBillDy != null) {
            adminOrgId = mainBillDy.getLong("adminorg.id");
        }

        // 开始校验
        LOG.info("BatchOtInfoValidator.beginValidate appId:{},orgId:{}", appId, orgId);
        BatchOtCheckDispatchService checkDispatchService =
            new BatchOtCheckDispatchService(appId, authEntityId, orgId, adminOrgId);
        BatchBillCheckResult billCheckResult = checkDispatchService.checkBatchOtInfo(batchOtInfoDyn, mainBillDy, editRowIndex);
        // 校验是否成功
        List<Long> failDataIds = billCheckResult.getFailDataIds();
        // 模型信息
        Map<Long, DynamicObject> billDyMaps = billCheckResult.getMapOfDataById();
        DynamicObjectCollection batchOtInfoEntryDyns = batchOtInfoDyn.getDynamicObjectCollection("entryentity");
        for (int index = 0; index < batchOtInfoEntryDyns.size(); index++) {
            DynamicObject batchOtInfoEntryDyn = batchOtInfoEntryDyns.get(index);
            // Rows at positions past the number of bills returned by the check are marked failed
            // without any lookup; for example, with 3 rows and 2 map entries, row index 2 gets
            // checksuccess false.
            if (billDyMaps.size() <= index) {
                batchOtInfoEntryDyn.set("checksuccess", false);
            } else {
                long pkId = batchOtInfoEntryDyn.getLong("id");
                // The row's own id is the key looked up both in the fail list and in the
                // id-to-bill map.
                if (failDataIds.contains(pkId)) {
                    // 校验失败
                    batchOtInfoEntryDyn.set("checksuccess", false);
                } else {
                    // 校验通过
                    batchOtInfoEntryDyn.set("checksuccess", true);
                    // 赋值相关字段
                    DynamicObject billDy = billDyMaps.get(pkId);
                    if (billDy != null) {
                        DynamicObjectCollection entries = billDy.getDynamicObjectCollection("sdentry");
                        // Only the first sdentry of the bill is copied; a bill with no sdentry
                        // leaves the row marked successful with its fields unchanged.
                        if (WTCCollections.isNotEmpty(entries)) {
                            DynamicObject entry = entries.get(0);
                            // 申请日期
                            batchOtInfoEntryDyn.set("otdate", entry.getDate("otdutydate"));
                            // 申请时间段
                            batchOtInfoEntryDyn.set("applytime", entry.get("intottime"));
                            batchOtInfoEntryDyn.set("applytimetxt", entry.get("ottime"));
                            // 补偿类型
                            batchOtInfoEntryDyn.set("compentyped", entry.get("compentyped"));

                        }
                    }
                }
            }
        }
        // 反馈校验失败的数据
        BatchBillUnifyService.getInstance().addFeedbackCusOpData(getValidateResult(), Sets.newHashSet(failDataIds));
        // 添加错误
        for (String message : billCheckResult.getFailMessages()) {
            // Every failure message is attached to the single validated entity rather than to
            // individual rows.
            addErrorMessage(extendedDataEntity, message);
        }
        List<ExtendedDataEntity> falseDataEntities = getFalseDataEntities();
        // Warnings are added only when the entity is not among the false data entities, so an
        // entity with errors shows its errors alone.
        if (!falseDataEntities.contains(extendedDataEntity)) {
            // 添加警告
            for (String warnMessage : billCheckResult.getWarnMessages()) {
                addWarningMessage(extendedDataEntity, warnMessage);
            }
        }
    }

}
