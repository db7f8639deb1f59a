package kd.wtc.wtom.common.constants;

/**
 * 加班申请方式: 按时间段(sdentry) 或 按时长(scentry).
 */
public enum OtApplyTypeEnum {
    OT_SD("sdentry", "1"),
    OT_SC("scentry", "2");

    private final String code;
    private final String num;

    OtApplyTypeEnum(String code, String num) {
        this.code = code;
        this.num = num;
    }

    /** The key of the entry that holds the rows of this apply type. */
    public String getCode() {
        return code;
    }

    /** The value of the bill's otapplytype field. */
    public String getNum() {
        return num;
    }
}
