/*
 * Registers a validator with the HR business-rule validation framework; its validate override adds
 * no error messages to the operation.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot.validator;

import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;

/**
 * 加班申请单-人员工作经历校验器
 */
public class OtBillWorkExperienceValidator extends AbstractHRBizRuleBaseValidator {
    @Override
    public void validate() {
        // 此校验器不做任何校验
    }
}
