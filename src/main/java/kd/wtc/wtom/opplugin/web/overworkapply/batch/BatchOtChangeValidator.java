/*
 * Validator that rejects a change to a batch overtime bill when every entry has been cancelled.
 * For each bill not already failed by earlier validators, it converts the batch entries into
 * overtime applications. It adds an error when all of them have iscancel set. A bill with no
 * converted applications passes.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.batch;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.wtc.wtbs.common.constants.WTCBaseKDString;
import kd.wtc.wtom.business.batch.BatchOtModelTransferUtil;

/**
 * 批量加班单变更校验器
 */
public class BatchOtChangeValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 校验通过的批量申请单据
        List<ExtendedDataEntity> successDataEntities = getSuccessDataEntities();
        // 分录全部已取消的单据不允许变更
        for (ExtendedDataEntity extendedDataEntity : successDataEntities) {
            // 将母体分录，转成加班申请单
            List<DynamicObject> singleOtBillDys = BatchOtModelTransferUtil.transferBatchOtEntryToOtApply(
                    extendedDataEntity.getDataEntity(), -1, -1);

            // 全部为取消状态，添加错误信息
            if (checkAllEntryIsNotEff(singleOtBillDys)) {
                // Reached only when at least one converted application exists and all are
                // cancelled. One cancelled and one active application passes.
                String msg = WTCBaseKDString.invalidNotChange();
                addErrorMessage(extendedDataEntity, msg);
            }
        }
    }

    /**
     * 获取校验成功的数据（批量申请单据）
     */
    private List<ExtendedDataEntity> getSuccessDataEntities() {
        // Bills already rejected by earlier validators are dropped by id, so each bill gets this
        // error at most once.
        ExtendedDataEntity[] allDataEntities = getDataEntities();
        List<ExtendedDataEntity> falseDataEntities = getFalseDataEntities();
        Set<Long> failBillIdSet = falseDataEntities.stream().map(item -> item.getDataEntity().getLong("id"))
                .collect(Collectors.toSet());
        return Arrays.stream(allDataEntities)
                .filter(item -> !failBillIdSet.contains(item.getDataEntity().getLong("id")))
                .collect(Collectors.toList());
    }

    /**
     * 判断分录是否全部已取消
     */
    private boolean checkAllEntryIsNotEff(List<DynamicObject> otBillDys) {
        // A null or empty list returns false, so a bill with no entries is not blocked by this
        // check.
        if (otBillDys == null || otBillDys.isEmpty()) {
            return false;
        }

        // allMatch stops at the first application whose iscancel is false.
        return otBillDys.stream().allMatch(billDy -> billDy.getBoolean("iscancel"));
    }

}
