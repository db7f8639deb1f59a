/*
 * Declares a business rule validator whose validate method is empty, so it adds no errors,
 * warnings or stop flags.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot.validator;

import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;

public class OtAdviceAndAfterValidator extends AbstractHRBizRuleBaseValidator {

    @Override
    public void validate() {
    }
}
