/*
 * Stand-in for the attendance base module's business-rule context helper.
 */
package kd.wtc.wtbs.business.web.applybill.validation.utils;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.business.bizrule.validate.validator.BizValidateContext;

public final class BillValidationContextUtils {
    private BillValidationContextUtils() {
    }

    public static BizValidateContext getBizValidateContext(AddValidatorsEventArgs args) {
        return new BizValidateContext();
    }
}
