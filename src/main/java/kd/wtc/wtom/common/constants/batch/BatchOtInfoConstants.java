package kd.wtc.wtom.common.constants.batch;

/**
 * 批量加班信息常量.
 */
public interface BatchOtInfoConstants {
}
