/*
 * The host's part, in short: builds one OT application by time span with two rows, runs submit
 * through the operation engine as the current user, and prints the result and the filled fields.
 * Run: mvn -q compile && java -cp target/classes example/OtApplyExample.java
 */
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OtApplyExample {
    public static void main(String[] args) {
        RequestContext.get().setCurrUserId(1001L);

        // The attendance file and OT type are built in memory with only an id and a number, and
        // are used as references on the bill and on each row.
        DynamicObject attFile = BusinessDataServiceHelper.newDynamicObject("hr_attfile");
        attFile.set("id", 501L);
        // Sets user 1001 as the current user before executeOperate, so the submit runs under that
        // user rather than whichever one the context already held.
        attFile.set("number", "ATT-0001");
        DynamicObject otType = BusinessDataServiceHelper.newDynamicObject("wtbd_ottype");
        otType.set("id", 301L);
        otType.set("number", "OT-WORKDAY");

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("wtom_overtimeapplybill");
        bill.set("billno", "OT-2026-0001");
        // "1" is OtApplyTypeEnum.OT_SD's num, so getEntryInfo routes the checks to sdentry and its
        // otstartdate, otenddate and sdottype fields; "2" would route them to scentry.
        bill.set("otapplytype", "1");
        bill.set("attfile", attFile);
        bill.set("attfilebasef7", attFile);
        long hour = 3600_000L;
        // Cuts the current time down to a whole hour, e.g. 10:47:12 becomes 10:00:00, so both rows
        // start on hour boundaries.
        long start = System.currentTimeMillis() / hour * hour;
        // Row one runs from start to start plus 2 h (7200 s). Row two runs from start plus 3 h to
        // start plus 4.5 h (5400 s). The gap between them is one hour.
        addRow(bill, otType, new Date(start), new Date(start + 2 * hour));
        addRow(bill, otType, new Date(start + 3 * hour), new Date(start + 4 * hour + hour / 2));

        OperationResult result = OperationServiceHelper.executeOperate("submit", "wtom_overtimeapplybill",
                new DynamicObject[]{bill}, OperateOption.create());

        System.out.println("success: " + result.isSuccess());
        result.getAllErrorInfo().forEach(info -> System.out.println("message: " + info));
        // Prints the values that submit left on this same object; any field the operation did not
        // fill prints as null.
        System.out.println("id: " + bill.getPkValue());
        System.out.println("submitter: " + bill.get("submitter"));
        System.out.println("submitdate: " + bill.get("submitdate"));
        System.out.println("vatime: " + bill.get("vatime"));
        System.out.println("vatimetext: " + bill.get("vatimetext"));
        bill.getDynamicObjectCollection("overworktypes")
                .forEach(type -> System.out.println("overworktype: " + type.get("fbasedataid_id")));
    }

    private static void addRow(DynamicObject bill, DynamicObject otType, Date start, Date end) {
        DynamicObject row = bill.getDynamicObjectCollection("sdentry").addNew();
        row.set("sdottype", otType);
        row.set("otstartdate", start);
        row.set("otenddate", end);
        // intottime holds the span in seconds, e.g. 2 h becomes 7200. OTValidateService warns of
        // zero duration when this is the Integer 0.
        row.set("intottime", (int) ((end.getTime() - start.getTime()) / 1000L));
    }
}
