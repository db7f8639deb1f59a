/*
 * Rejects overtime application bills whose entries break simple shape rules. Single-style bills
 * may have at most one entry in each entry collection, and a bill whose only entry has none of its
 * key fields filled is told to fill in the overtime information. The entry collections are looked
 * up by the OtApplyTypeEnum codes.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtbs.business.bill.BillStyleService;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

public class OtApplySingleValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            BillStyleService billStyleService = BillStyleService.getInstance();
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            boolean openSingleStyle = billStyleService.isOpenSingleStyle(dynamicObject);
            // Both collections are checked whatever the apply type; more than one row in either
            // gives the error, for example two SC rows.
            if(openSingleStyle) {
                DynamicObjectCollection scColl = dynamicObject.getDynamicObjectCollection(OtApplyTypeEnum.OT_SC.getCode());
                DynamicObjectCollection sdColl = dynamicObject.getDynamicObjectCollection(OtApplyTypeEnum.OT_SD.getCode());
                if ((scColl != null && scColl.size() > 1) || (sdColl != null && sdColl.size() > 1)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("单人单类型分录数据大于1条，请联系管理员。",
                            "OtApplySingleValidator_0", "wtc-wtom-opplugin"));
                }
            }
            // This check runs for every bill, single style or not, so one bill can get both
            // errors.
            String otApplyType = dynamicObject.getString("otapplytype");
            if (OtApplyTypeEnum.OT_SD.getNum().equals(otApplyType)) {
                DynamicObjectCollection entryColl = dynamicObject.getDynamicObjectCollection(OtApplyTypeEnum.OT_SD.getCode());
                // The empty-entry check applies only to a single row; with two or more rows this
                // check adds nothing.
                if (!CollectionUtils.isEmpty(entryColl) && entryColl.size() == 1
                        && entryColl.get(0).get("sdottype") == null &&
                        entryColl.get(0).get("otstartdate") == null &&
                        entryColl.get(0).get("otenddate") == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写加班信息。",
                            "OtApplySingleValidator_1", "wtc-wtom-opplugin"));
                }
            } else if (OtApplyTypeEnum.OT_SC.getNum().equals(otApplyType)) {
                DynamicObjectCollection entryColl = dynamicObject.getDynamicObjectCollection(OtApplyTypeEnum.OT_SC.getCode());
                // An otdtime of -1 counts as empty here, as it does in OtApplyIntegrityValidator.
                if (!CollectionUtils.isEmpty(entryColl) && entryColl.size() == 1
                        && entryColl.get(0).get("scottype") == null &&
                        entryColl.get(0).get("otdate") == null &&
                        (entryColl.get(0).get("otdtime") == null || entryColl.get(0).getInt("otdtime") == -1)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写按时长申请信息。",
                            "OtApplySingleValidator_2", "wtc-wtom-opplugin"));
                }
            }
        }
    }
}
