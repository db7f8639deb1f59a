package kd.wtc.wtom.common.constants.batch;

/**
 * 批量加班申请单常量.
 */
public interface BatchOtApplyConstants {
}
