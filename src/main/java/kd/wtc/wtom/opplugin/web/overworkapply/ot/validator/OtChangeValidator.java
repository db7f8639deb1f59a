/*
 * Checks whether an overtime application bill may be changed. A cancelled bill and a batch bill
 * each get an error, and the batch case returns at once. Otherwise every sdentry row is checked
 * through OTBillHelper for a change set, and the bill is rejected when no row has one.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.validate.AbstractValidator;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.common.bill.batchbill.BatchBillKDString;
import kd.wtc.wtbs.common.constants.WTCBaseKDString;
import kd.wtc.wtbs.common.enums.ApplyBillCheckMsgEnum;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtom.business.OTBillHelper;
import kd.wtc.wtom.common.constants.OTCheckTypeEnum;

/**
 * @Description 加班申请单变更校验器
 */
public class OtChangeValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Only the first data entity is examined, so every rule below applies to that one bill.
        DynamicObject billEntity = this.getDataEntities()[0].getDataEntity();
        // There is no return here, so a cancelled bill can collect more errors from the checks
        // that follow.
        if (billEntity.getBoolean("iscancel")) {
            String msg = WTCBaseKDString.invalidNotChange();
            this.addErrorMessage(this.getDataEntities()[0], msg);
        }
        String applyType = billEntity.getString("applytyperadio");
        // 批量加班单不允许此操作
        if ("2".equals(applyType)) {
            String errMsg = BatchBillKDString.canNotOpBatchBIll(this.getOperationName());
            this.addErrorMessage(this.getDataEntities()[0], errMsg);
            return;
        }

        //是否有变更集校验
        DynamicObjectCollection sdentry = billEntity.getDynamicObjectCollection("sdentry");
        String appId = BillCommonService.getInstance().getAppIdFromOp(this.getOption());
        // The same attribute object is shared by every per-row helper, so the operation key and
        // entity number are set once before the loop.
        UnifyBillApplyAttr unifyBillApplyAttr = new UnifyBillApplyAttr(appId, "wtom_overtimeapplybill", "attfilebasef7");
        unifyBillApplyAttr.setOpKey(getOperateKey());
        unifyBillApplyAttr.setEntityNumber(getEntityKey());
        int count = 0;
        for (int i = 0; i < sdentry.size(); i++) {
            OTBillHelper otBillHelper = new OTBillHelper(billEntity, i, unifyBillApplyAttr);
            BillCheckResult result = otBillHelper.checkEntry(OTCheckTypeEnum.ISHAVECHANGESET, billEntity, i);
            if (!result.isVerifyResult()) {
                count++;
            }
        }
        // The error is added only when every row failed, for example 3 failures out of 3 rows; 2
        // failures out of 3 passes. An empty sdentry gives 0 == 0, so the error is also added
        // then.
        if (count == sdentry.size()) {
            this.addErrorMessage(this.getDataEntities()[0], ApplyBillCheckMsgEnum.NOCHANGESET.getMsg());
        }
    }
}
