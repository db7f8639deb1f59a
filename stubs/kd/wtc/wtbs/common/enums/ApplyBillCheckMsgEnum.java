/*
 * Stand-in for the attendance base module's apply-bill check messages. The row messages carry {0}
 * for the row number; the _SINGLE ones are for single-person single-type bills, which have one row.
 */
package kd.wtc.wtbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ApplyBillCheckMsgEnum {
    EMPTYTYPE("第{0}行加班类型不能为空。"),
    EMPTYTYPE_SINGLE("加班类型不能为空。"),
    EMPTYDATE("第{0}行加班日期不能为空。"),
    EMPTYDATE_SINGLE("加班日期不能为空。"),
    EMPTYOTDTIME("第{0}行加班时长不能为空。"),
    EMPTYOTDTIME_SINGLE("加班时长不能为空。"),
    EMPTYSTARTTIME("第{0}行开始时间不能为空。"),
    EMPTYSTARTTIME_SINGLE("开始时间不能为空。"),
    EMPTYENDTIME("第{0}行结束时间不能为空。"),
    EMPTYENDTIME_SINGLE("结束时间不能为空。"),
    NOOTINFO_SC("请填写按时长申请的加班信息。"),
    NOOTINFO_SD("请填写按时间段申请的加班信息。"),
    NOCHANGESET("没有可变更的加班信息。");

    private final String msg;

    ApplyBillCheckMsgEnum(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return ResManager.loadKDString(msg, "ApplyBillCheckMsgEnum_" + name(), "wtc-wtbs-common");
    }
}
