package kd.wtc.wtom.common.constants;

/**
 * 加班单分录校验类型.
 */
public enum OTCheckTypeEnum {
    /** The row's date lies in a sealed attendance period. */
    ARCHIVE_CONTROL,
    /** The row has something left to change. */
    ISHAVECHANGESET
}
