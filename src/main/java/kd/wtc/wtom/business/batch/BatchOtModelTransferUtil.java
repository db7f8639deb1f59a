/*
 * Converts batch OT entries into in-memory OT applications by time span so the single-bill checks
 * can run on them. Each entry becomes one bill with one sdentry row. The bill's header is copied
 * from the entry, with the org falling back to the batch bill's. The row is derived from the
 * entry's start and end: duration in seconds, duty date as the start's day, and a time text. The
 * bill takes the entry's id, which is how callers match results back to entries.
 */
package kd.wtc.wtom.business.batch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.wtc.wtom.business.OTBillHelper;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * 批量加班分录转加班申请单.
 */
public final class BatchOtModelTransferUtil {
    private BatchOtModelTransferUtil() {
    }

    /**
     * One OT application by time span per entry of the batch bill, from row startRow to row endRow;
     * -1 leaves that end open, so -1, -1 takes every entry. Each bill has the entry's id.
     */
    public static List<DynamicObject> transferBatchOtEntryToOtApply(DynamicObject batchBillDy, int startRow, int endRow) {
        DynamicObjectCollection entries = batchBillDy.getDynamicObjectCollection("entryentity");
        // endRow -1 means the last entry, and a negative startRow starts at 0. For example, 2 and
        // -1 over five entries converts rows 2 to 4.
        int last = endRow < 0 ? entries.size() - 1 : endRow;
        List<DynamicObject> billDys = new ArrayList<>(entries.size());
        for (int i = Math.max(startRow, 0); i <= last; i++) {
            DynamicObject entry = entries.get(i);
            DynamicObject billDy = BusinessDataServiceHelper.newDynamicObject("wtom_overtimeapplybill");
            billDy.set("id", entry.getLong("id"));
            billDy.set("billno", entry.getString("entrybillno"));
            billDy.set("org", entry.get("entryorg") != null ? entry.get("entryorg") : batchBillDy.get("org"));
            billDy.set("attfile", entry.get("attfile"));
            billDy.set("attfilebasef7", entry.get("attfilebasef7"));
            billDy.set("iscancel", entry.getBoolean("iscancel"));
            billDy.set("otapplytype", OtApplyTypeEnum.OT_SD.getNum());
            billDy.set("startdate", entry.getDate("startdate"));
            billDy.set("enddate", entry.getDate("enddate"));

            Date start = entry.getDate("startdate");
            Date end = entry.getDate("enddate");
            // A missing start or end gives 0 ms, which the row carries as intottime 0 and ottime
            // "0分钟", so OTValidateService warns of zero duration.
            long millis = start != null && end != null ? end.getTime() - start.getTime() : 0L;
            DynamicObject row = billDy.getDynamicObjectCollection(OtApplyTypeEnum.OT_SD.getCode()).addNew();
            row.set("sdottype", entry.get("ottype"));
            row.set("otstartdate", start);
            row.set("otenddate", end);
            // Milliseconds to whole seconds, e.g. 2.5 h is 9,000,000 ms, which gives 9000.
            row.set("intottime", (int) (millis / 1000L));
            row.set("otdutydate", start == null ? null : dayOf(start));
            // 9,000,000 ms is 150 minutes and gives "2小时30分钟"; 3,600,000 ms gives "1小时".
            row.set("ottime", OTBillHelper.getTimeStr(BigDecimal.valueOf(millis)));
            row.set("compentyped", entry.get("compentyped"));
            billDys.add(billDy);
        }
        return billDys;
    }

    /**
     * Midnight of the given day in the JVM's default time zone.
     */
    private static Date dayOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
