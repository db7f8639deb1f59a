package kd.wtc.wtom.business;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtom.common.constants.OTCheckTypeEnum;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * 加班单分录校验. The attendance periods of an attendance file are sealed before its archivedate.
 */
public class OTBillHelper {
    /** The bills this helper holds: the checked bills and the parents it may check with them. */
    private final List<DynamicObject> bills;

    public OTBillHelper(DynamicObject billDy, int rowIndex, UnifyBillApplyAttr attr) {
        this(new DynamicObject[]{billDy}, attr);
    }

    public OTBillHelper(DynamicObject[] billDys, UnifyBillApplyAttr attr) {
        this.bills = Arrays.asList(billDys);
    }

    /** Checks one row of the bill; the result fails with a message and the row index. */
    public BillCheckResult checkEntry(OTCheckTypeEnum checkType, DynamicObject billDy, int rowIndex) {
        BillCheckResult result = new BillCheckResult();
        DynamicObject row = getRow(billDy, rowIndex);
        if (checkType == OTCheckTypeEnum.ARCHIVE_CONTROL) {
            DynamicObject parent = billDy.getDynamicObject("parent");
            if (isSealed(billDy, row) || (parent != null && bills.contains(parent) && isSealed(parent, getRow(parent, rowIndex)))) {
                OTApplyBillAssemblyResultService.addFailInfo(result, rowIndex, ResManager.loadKDString(
                        "第{0}行加班所在的考勤周期已封存。", "OTBillHelper_0", "wtc-wtom-business", rowIndex + 1));
            }
        } else if (checkType == OTCheckTypeEnum.ISHAVECHANGESET && OTApplyUtil.isFieldExpected(row, "cancelstatus", true)) {
            OTApplyBillAssemblyResultService.addFailInfo(result, rowIndex, ResManager.loadKDString(
                    "第{0}行已取消，没有可变更的内容。", "OTBillHelper_1", "wtc-wtom-business", rowIndex + 1));
        }
        return result;
    }

    private static DynamicObject getRow(DynamicObject billDy, int rowIndex) {
        DynamicObjectCollection rows = billDy.getDynamicObjectCollection(
                OTApplyBillAssemblyResultService.getEntryInfo(billDy).get("ENTRY_NAME"));
        return rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    /** Whether the row's date (otdate by duration, otstartdate by time span) lies before the attendance file's archivedate. */
    private static boolean isSealed(DynamicObject billDy, DynamicObject row) {
        DynamicObject attFile = billDy.getDynamicObject("attfile");
        if (row == null || attFile == null || attFile.getDate("archivedate") == null) {
            return false;
        }
        boolean sc = OtApplyTypeEnum.OT_SC.getNum().equals(billDy.getString("otapplytype"));
        Date date = row.getDate(sc ? "otdate" : "otstartdate");
        return date != null && date.before(attFile.getDate("archivedate"));
    }

    /** Milliseconds as hours and minutes, e.g. 2小时30分钟. */
    public static String getTimeStr(BigDecimal millis) {
        long minutes = millis.longValue() / 60000L;
        long hours = minutes / 60L;
        String text = hours > 0 ? hours + "小时" : "";
        return minutes % 60 > 0 || hours == 0 ? text + minutes % 60 + "分钟" : text;
    }
}
