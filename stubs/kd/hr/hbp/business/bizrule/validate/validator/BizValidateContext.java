/*
 * Stand-in for the HR layer's business-rule context. The stand-in host has no business rules, so it
 * holds nothing.
 */
package kd.hr.hbp.business.bizrule.validate.validator;

public class BizValidateContext {
}
