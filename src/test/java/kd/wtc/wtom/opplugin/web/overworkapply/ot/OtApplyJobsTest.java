/*
 * Runs the overtime application bill's operations (save, submit, submiteffect, change, audit,
 * archivectrlcheck, wtcreaudit and discard) through OpTestSupport.run, then checks each bill's
 * errors, warnings, success ids and derived fields. The bill, sd and sc helpers build bills in
 * memory and add rows to sdentry or scentry, and sealedAt sets an archive date on the bill's
 * attendance file. The archive-control tests place rows before or after that date to put them
 * inside or outside a sealed period. msgs narrows the results to one bill by its id, and exBills
 * does the same for the recorded exception bills. RequestContext.get() returns one shared
 * instance, so each test that checks the submitter sets the current user first.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot;

import static kd.wtc.wtom.opplugin.OpTestSupport.at;
import static kd.wtc.wtom.opplugin.OpTestSupport.attFile;
import static kd.wtc.wtom.opplugin.OpTestSupport.messages;
import static kd.wtc.wtom.opplugin.OpTestSupport.option;
import static kd.wtc.wtom.opplugin.OpTestSupport.ref;
import static kd.wtc.wtom.opplugin.OpTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.wtc.wtbs.common.constants.WTCBaseKDString;
import kd.wtc.wtbs.common.enums.ApplyBillCheckMsgEnum;
import kd.wtc.wtom.business.web.OTApplyBillCommonService;
import kd.wtc.wtp.business.invalidexbill.InValidExBillService;
import kd.wtc.wtp.common.model.invalidexbill.InValidExBillDto;

class OtApplyJobsTest {
    /**
     * Form id used both to create new bills and as the entity passed to every run call.
     */
    private static final String FORM = "wtom_overtimeapplybill";
    /**
     * Operation variable that marks a run as an import; the tests show it turns on empty-field
     * errors and turns off the zero-duration warning.
     */
    private static final String IMPORT = "importtag_of_datasource";
    /**
     * Operation variable that lets audit pass sealed rows while recording an exception bill; audit
     * with it false, archivectrlcheck and wtcreaudit still refuse.
     */
    private static final String ALLOW = "allowauditedinarchctrl";
    /**
     * Message fragment expected for each sealed row; the tests prefix it with the row number, as
     * in 第1行, and add 。 where they compare a whole message.
     */
    private static final String SEALED = "加班所在的考勤周期已封存";

    /**
     * Builds an unsaved bill whose id, bill number and attendance file number all come from the id
     * argument: id 141 gives OT-141 and a file made with 641. Type "1" bills are checked for
     * sdentry rows and type "2" bills for scentry rows.
     */
    private static DynamicObject bill(long id, String type) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(FORM);
        bill.set("id", id);
        bill.set("billno", "OT-" + id);
        bill.set("otapplytype", type);
        bill.set("org", ref(9));
        DynamicObject file = attFile(500 + id, null);
        // The same file object goes into both fields, so the archive date set by sealedAt and the
        // discarded flag are seen through either field.
        bill.set("attfile", file);
        bill.set("attfilebasef7", file);
        return bill;
    }

    /**
     * Adds an sdentry row with start and end passed through at and a duration in seconds; a null
     * type leaves sdottype empty, which the missing-type case needs.
     */
    private static DynamicObject sd(DynamicObject bill, Long type, double from, double to, int seconds) {
        DynamicObject row = bill.getDynamicObjectCollection("sdentry").addNew();
        row.set("sdottype", type == null ? null : ref(type));
        row.set("otstartdate", at(from));
        row.set("otenddate", at(to));
        row.set("intottime", seconds);
        return row;
    }

    /**
     * Adds an scentry row; otdate is always at(0), start and end may be null, and the bill total
     * is taken from the given seconds, not from the times.
     */
    private static DynamicObject sc(DynamicObject bill, long type, Date start, Date end, int seconds) {
        DynamicObject row = bill.getDynamicObjectCollection("scentry").addNew();
        row.set("scottype", ref(type));
        row.set("otdate", at(0));
        row.set("otdtime", seconds);
        row.set("scstarttime", start);
        row.set("scendtime", end);
        return row;
    }

    /**
     * Sets the archive date on the attendance file; rows starting before at(hours) count as
     * sealed, so with 10 a row at 0 to 1 is sealed and one at 20 to 21 is not.
     */
    private static DynamicObject sealedAt(DynamicObject bill, double hours) {
        bill.getDynamicObject("attfile").set("archivedate", at(hours));
        return bill;
    }

    /**
     * Keeps only the messages of one level whose primary key equals this bill's id, so bills saved
     * together must have different ids.
     */
    private static List<String> msgs(OperationResult result, ErrorLevel level, DynamicObject bill) {
        return result.getAllErrorInfo().stream()
                .filter(i -> i.getLevel() == level && bill.getPkValue().equals(i.getPkValue()))
                .map(i -> i.getMessage()).collect(Collectors.toList());
    }

    /**
     * Matches exception records to the bill by id, so it is only meaningful once the operation has
     * given the bill its id.
     */
    private static List<InValidExBillDto> exBills(DynamicObject bill) {
        return InValidExBillService.getInstance().getExBills().stream()
                .filter(d -> d.getBillid() == bill.getLong("id")).collect(Collectors.toList());
    }

    private static long num(DynamicObject dy, String field) {
        // Reads the value through Number so that the assertion holds whatever numeric type the
        // operation stored.
        return ((Number) dy.get(field)).longValue();
    }

    // ---- save / submit / submiteffect ----

    @Test
    void submitPassesCompleteBill() {
        // Sets the user that submit is expected to copy into the bill's submitter field.
        RequestContext.get().setCurrUserId(1001L);
        DynamicObject bill = bill(0, "1");
        sd(bill, 301L, 0, 2, 7200);
        OperationResult result = run("submit", FORM, null, bill);
        assertTrue(result.isSuccess(), result.getAllErrorInfo().toString());
        assertTrue(result.getAllErrorInfo().isEmpty());
        // The bill starts with id 0, so a nonzero id here shows that submit assigned one.
        assertNotEquals(0L, bill.getLong("id"));
        assertEquals(Collections.singletonList(bill.getPkValue()), result.getSuccessPkIds());
        assertEquals(1001L, bill.get("submitter"));
    }

    @Test
    void integrityRefusesEmptyBillsAndDiscardedAttFile() {
        DynamicObject noSd = bill(101, "1");
        DynamicObject noSc = bill(102, "2");
        DynamicObject discarded = bill(103, "1");
        sd(discarded, 301L, 0, 2, 7200);
        // The bill is otherwise complete, so its single error can only come from the discarded
        // attendance file.
        discarded.getDynamicObject("attfile").set("discarded", true);
        OperationResult result = run("save", FORM, null, noSd, noSc, discarded);
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals(Collections.singletonList(ApplyBillCheckMsgEnum.NOOTINFO_SD.getMsg()), msgs(result, ErrorLevel.Error, noSd));
        assertEquals(Collections.singletonList(ApplyBillCheckMsgEnum.NOOTINFO_SC.getMsg()), msgs(result, ErrorLevel.Error, noSc));
        List<String> discardMsgs = msgs(result, ErrorLevel.Error, discarded);
        assertEquals(1, discardMsgs.size());
        assertTrue(discardMsgs.get(0).contains("N603") && discardMsgs.get(0).contains("已废弃"), discardMsgs.get(0));
    }

    @Test
    void missingFieldIsAnErrorOnImportOnlyAndSkipsFullCheck() {
        for (String imported : new String[]{"false", "true"}) {
            DynamicObject noType = bill(111, "1");
            sd(noType, null, 2, 1, 3600); // also ends before it starts: the full check must not see it
            DynamicObject noDuration = bill(112, "2");
            // A duration of -1 with no start or end counts as a missing duration rather than as a
            // row to check.
            sc(noDuration, 301, null, null, -1);
            OperationResult result = run("save", FORM, option(IMPORT, imported), noType, noDuration);
            if ("true".equals(imported)) {
                assertEquals(Collections.singletonList(MessageFormat.format(ApplyBillCheckMsgEnum.EMPTYTYPE.getMsg(), 1)),
                        msgs(result, ErrorLevel.Error, noType));
                assertEquals(Collections.singletonList(MessageFormat.format(ApplyBillCheckMsgEnum.EMPTYOTDTIME.getMsg(), 1)),
                        msgs(result, ErrorLevel.Error, noDuration));
            } else {
                assertTrue(result.getAllErrorInfo().isEmpty(), result.getAllErrorInfo().toString());
                // Without the import flag, neither the missing fields nor the reversed times of
                // the first bill produce any message.
                assertEquals(2, result.getSuccessPkIds().size());
            }
        }
    }

    @Test
    void fullCheckErrorsOnRowAndWarnsOfZeroDurationOnSubmitOnly() {
        DynamicObject bad = bill(121, "1");
        sd(bad, 301L, 0, 1, 0);
        // Start equals end here, which the full check rejects as the end not being later than the
        // start, so the bill's error is reported on row 2.
        sd(bad, 301L, 3, 3, 0);
        DynamicObject zero = bill(122, "1");
        sd(zero, 301L, 0, 1, 0);
        OperationResult submit = run("submit", FORM, null, bad, zero);
        List<String> badMsgs = msgs(submit, ErrorLevel.Error, bad);
        assertEquals(1, badMsgs.size(), badMsgs.toString());
        assertTrue(badMsgs.get(0).contains("第2行") && badMsgs.get(0).contains("结束时间必须晚于开始时间"), badMsgs.get(0));
        // Row 1 of the bill with an error also has zero duration, yet no warning is given for it.
        assertTrue(msgs(submit, ErrorLevel.Warning, bad).isEmpty());
        List<String> warnings = msgs(submit, ErrorLevel.Warning, zero);
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).contains("第1行") && warnings.get(0).contains("加班时长为0"), warnings.get(0));
        // A zero-duration warning does not stop the bill from succeeding.
        assertEquals(Collections.singletonList(zero.getPkValue()), submit.getSuccessPkIds());
        // The same bill gets no warning when submitted as an import or when only saved.
        assertTrue(messages(run("submit", FORM, option(IMPORT, "true"), zero), ErrorLevel.Warning).isEmpty());
        assertTrue(messages(run("save", FORM, null, zero), ErrorLevel.Warning).isEmpty());
    }

    @Test
    void singleStyleAllowsOneRowAndEmptyRowAsksToFillIn() {
        DynamicObject two = bill(131, "1");
        sd(two, 301L, 0, 1, 3600);
        sd(two, 301L, 2, 3, 3600);
        DynamicObject one = bill(132, "1");
        sd(one, 301L, 0, 1, 3600);
        DynamicObject empty = bill(133, "1");
        // A row with no fields set is refused with a request to fill in the overtime information,
        // not with a row-count error.
        empty.getDynamicObjectCollection("sdentry").addNew();
        for (DynamicObject bill : Arrays.asList(two, one, empty)) {
            DynamicObject org = ref(9);
            // The singlestyle flag on the org limits a bill to one sdentry row.
            org.set("singlestyle", true);
            bill.set("org", org);
        }
        OperationResult result = run("save", FORM, null, two, one, empty);
        assertEquals(Collections.singletonList(one.getPkValue()), result.getSuccessPkIds());
        List<String> twoMsgs = msgs(result, ErrorLevel.Error, two);
        assertEquals(1, twoMsgs.size());
        assertTrue(twoMsgs.get(0).contains("单人单类型分录数据大于1条"), twoMsgs.get(0));
        assertEquals(Collections.singletonList("请填写加班信息。"), msgs(result, ErrorLevel.Error, empty));
    }

    @Test
    void submitterAndIdsSetBySaveAndSubmitEffect() {
        RequestContext.get().setCurrUserId(2002L);
        // save assigns ids to the bill and its rows but leaves submitter and submitdate empty;
        // submiteffect assigns the ids and also sets both fields.
        for (String op : new String[]{"save", "submiteffect"}) {
            DynamicObject bill = bill(0, "1");
            DynamicObject row = sd(bill, 301L, 0, 1, 3600);
            OperationResult result = run(op, FORM, null, bill);
            assertEquals(Collections.singletonList(bill.getPkValue()), result.getSuccessPkIds(), op);
            assertNotEquals(0L, bill.getLong("id"), op);
            assertNotEquals(0L, row.getLong("id"), op);
            if ("save".equals(op)) {
                assertNull(bill.get("submitter"));
                assertNull(bill.get("submitdate"));
            } else {
                assertEquals(2002L, bill.get("submitter"));
                assertNotNull(bill.get("submitdate"));
            }
        }
    }

    @Test
    void derivedFieldsFilledBeforeTransaction() {
        String noEff = OTApplyBillCommonService.getInstance().noEffStr();
        DynamicObject sdBill = bill(141, "1");
        sd(sdBill, 301L, 0, 1, 3600);
        // Only this row has a compentyped value; the save fills the other row with reference 1 and
        // keeps this row's 7.
        sd(sdBill, 302L, 2, 3.5, 5400).set("compentyped", ref(7));
        // This stale type id must be replaced by the types of the sdentry rows.
        sdBill.getDynamicObjectCollection("overworktypes").addNew().set("fbasedataid_id", 999L);
        // A type "1" bill keeps only its sdentry rows, so this scentry row is removed on save and
        // its 60 seconds are not counted.
        sc(sdBill, 303, null, null, 60);
        DynamicObject scBill = bill(142, "2");
        sc(scBill, 304, new Date(at(0).getTime() + 30_000), new Date(at(2).getTime() + 45_000), 7200);
        // A null end time is accepted, because the bill total uses the row's seconds.
        sc(scBill, 304, at(3), null, 1800);
        sd(scBill, 301L, 0, 1, 3600);
        DynamicObject zero = bill(143, "1");
        sd(zero, 301L, 0, 1, 0);
        DynamicObject cancelled = bill(144, "1");
        // A cancelled change bill has a total of 0 even though its row has 3600 seconds.
        cancelled.set("ischange", true);
        cancelled.set("iscancel", true);
        sd(cancelled, 301L, 0, 1, 3600);
        OperationResult result = run("save", FORM, null, sdBill, scBill, zero, cancelled);
        assertTrue(result.isSuccess(), result.getAllErrorInfo().toString());

        // vatime is the sum of the row seconds in milliseconds: (3600 + 5400) * 1000 = 9,000,000,
        // shown as 2 hours 30 minutes.
        assertEquals(9_000_000L, num(sdBill, "vatime"));
        assertEquals("2小时30分钟", sdBill.get("vatimetext"));
        // overworktypes lists one type per row in row order, 301 then 302, and the 999 entry is
        // dropped.
        assertEquals(Arrays.asList(301L, 302L), sdBill.getDynamicObjectCollection("overworktypes").stream()
                .map(t -> t.get("fbasedataid_id")).collect(Collectors.toList()));
        assertEquals(1L, sdBill.getDynamicObjectCollection("sdentry").get(0).getLong("compentyped.id"));
        assertEquals(7L, sdBill.getDynamicObjectCollection("sdentry").get(1).getLong("compentyped.id"));
        assertTrue(sdBill.getDynamicObjectCollection("scentry").isEmpty());

        // 7200 + 1800 = 9000 seconds gives the same 9,000,000; the 30 and 45 second offsets on the
        // start and end times change nothing.
        assertEquals(9_000_000L, num(scBill, "vatime"));
        // Types are kept once per row, so two rows of type 304 give 304 twice.
        assertEquals(Arrays.asList(304L, 304L), scBill.getDynamicObjectCollection("overworktypes").stream()
                .map(t -> t.get("fbasedataid_id")).collect(Collectors.toList()));
        assertTrue(scBill.getDynamicObjectCollection("sdentry").isEmpty());

        assertEquals(0L, num(zero, "vatime"));
        assertEquals(noEff, zero.get("vatimetext"));
        assertEquals(0L, num(cancelled, "vatime"));
        assertEquals(noEff, cancelled.get("vatimetext"));
    }

    // ---- change ----

    @Test
    void changePassesBillWithRowToChange() {
        DynamicObject bill = bill(201, "1");
        // A bill passes change as long as at least one row is not cancelled.
        sd(bill, 301L, 0, 1, 3600).set("cancelstatus", true);
        sd(bill, 301L, 2, 3, 3600).set("cancelstatus", false);
        OperationResult result = run("change", FORM, null, bill);
        assertTrue(result.isSuccess(), result.getAllErrorInfo().toString());
        assertEquals(Collections.singletonList(bill.getPkValue()), result.getSuccessPkIds());
    }

    @Test
    void changeRefusesCancelledBatchAndFullyCancelledBills() {
        DynamicObject cancelled = bill(211, "1");
        cancelled.set("iscancel", true);
        sd(cancelled, 301L, 0, 1, 3600);
        DynamicObject batch = bill(212, "1");
        // applytyperadio "2" gives a batch bill, which change refuses with a single message.
        batch.set("applytyperadio", "2");
        sd(batch, 301L, 0, 1, 3600).set("cancelstatus", true);
        DynamicObject allCancelled = bill(213, "1");
        sd(allCancelled, 301L, 0, 1, 3600).set("cancelstatus", true);
        sd(allCancelled, 301L, 2, 3, 3600).set("cancelstatus", true);

        OperationResult result = run("change", FORM, null, cancelled);
        assertEquals(Collections.singletonList(WTCBaseKDString.invalidNotChange()), messages(result, ErrorLevel.Error));
        result = run("change", FORM, null, batch);
        List<String> batchMsgs = messages(result, ErrorLevel.Error);
        assertEquals(1, batchMsgs.size(), batchMsgs.toString());
        assertTrue(batchMsgs.get(0).contains("批量"), batchMsgs.get(0));
        result = run("change", FORM, null, allCancelled);
        assertEquals(Collections.singletonList(ApplyBillCheckMsgEnum.NOCHANGESET.getMsg()), messages(result, ErrorLevel.Error));
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    // ---- archive control ----

    @Test
    void auditRefusesBillWithRowInSealedPeriod() {
        DynamicObject open = sealedAt(bill(301, "1"), 10);
        sd(open, 301L, 20, 21, 3600);
        DynamicObject sealed = sealedAt(bill(302, "2"), 10);
        // This row has no start or end yet is still reported as sealed, which fits its otdate of
        // at(0) falling before the archive date at(10).
        sc(sealed, 304, null, null, 3600);
        OperationResult result = run("audit", FORM, null, open, sealed);
        // Rows of one bill do not affect another: the bill whose row starts at 20 passes the same
        // audit.
        assertEquals(Collections.singletonList(open.getPkValue()), result.getSuccessPkIds());
        List<String> sealedMsgs = msgs(result, ErrorLevel.Error, sealed);
        assertEquals(1, sealedMsgs.size());
        assertTrue(sealedMsgs.get(0).contains("第1行" + SEALED), sealedMsgs.get(0));
    }

    @Test
    void archiveControlBlocksEveryFailedRowOnOtherOperations() {
        // Each pair is an operation and the allow value; wtcreaudit refuses even with allow true.
        String[][] cases = {{"audit", "false"}, {"archivectrlcheck", "false"}, {"wtcreaudit", "true"}};
        for (String[] c : cases) {
            DynamicObject bill = sealedAt(bill(311, "1"), 10);
            bill.set("billstatus", "B");
            sd(bill, 301L, 0, 1, 3600);
            sd(bill, 301L, 2, 3, 3600);
            OperationResult result = run(c[0], FORM, option(ALLOW, c[1]), bill);
            // Every sealed row gets its own message, in row order.
            assertEquals(Arrays.asList("第1行" + SEALED + "。", "第2行" + SEALED + "。"), messages(result, ErrorLevel.Error), c[0]);
            assertTrue(result.getSuccessPkIds().isEmpty(), c[0]);
            // The refused operation leaves billstatus unchanged.
            assertEquals("B", bill.get("billstatus"), c[0]);
        }
    }

    @Test
    void changeBlockedOnlyWhenEveryRowSealed() {
        DynamicObject bill = sealedAt(bill(321, "1"), 10);
        sd(bill, 301L, 0, 1, 3600);
        DynamicObject later = sd(bill, 301L, 20, 21, 3600);
        // One row after the archive date is enough for change to pass.
        assertTrue(run("change", FORM, null, bill).isSuccess());
        // Moving the later row to start at 5 puts it before the archive date at 10, so every row
        // is now sealed and change is refused.
        later.set("otstartdate", at(5));
        OperationResult result = run("change", FORM, null, bill);
        List<String> errors = messages(result, ErrorLevel.Error);
        assertEquals(1, errors.size(), errors.toString());
        assertTrue(errors.get(0).contains("无法变更单据"), errors.get(0));
    }

    @Test
    void changeBillAnswersForParentRowsAtSameIndex() {
        DynamicObject parent = sealedAt(bill(331, "1"), 10);
        // The parent's second row, from 0 to 1, is sealed.
        sd(parent, 301L, 20, 21, 3600);
        sd(parent, 301L, 0, 1, 3600);
        DynamicObject child = bill(332, "1");
        child.set("ischange", true);
        child.set("parent", parent);
        sd(child, 301L, 20, 21, 3600);
        // This row, from 22 to 23, would pass on its own; it is reported only because the parent
        // row at the same index is sealed.
        sd(child, 301L, 22, 23, 3600);
        OperationResult result = run("audit", FORM, null, child);
        assertEquals(Collections.singletonList("第2行" + SEALED + "。"), msgs(result, ErrorLevel.Error, child));
    }

    @Test
    void auditUnderAllowRecordsExceptionBillsThatReauditAndDiscardHandle() {
        // All three bills start with id 0 and get their ids from the audit, which exBills needs in
        // order to find their records.
        DynamicObject reaudited = sealedAt(bill(0, "1"), 10);
        sd(reaudited, 301L, 0, 1, 3600);
        sd(reaudited, 301L, 2, 3, 3600);
        DynamicObject discarded = sealedAt(bill(0, "1"), 10);
        sd(discarded, 301L, 0, 1, 3600);
        DynamicObject open = sealedAt(bill(0, "1"), 10);
        sd(open, 301L, 20, 21, 3600);
        open.set("billstatus", "B");
        // With allow true all three bills pass, but only the bills with sealed rows get an
        // exception record.
        OperationResult result = run("audit", FORM, option(ALLOW, "true"), reaudited, discarded, open);
        assertTrue(result.isSuccess(), result.getAllErrorInfo().toString());
        assertEquals(3, result.getSuccessPkIds().size());
        assertNotEquals(0L, reaudited.getLong("id"));
        assertNotEquals(0L, reaudited.getDynamicObjectCollection("sdentry").get(1).getLong("id"));
        assertEquals("AP", reaudited.get("billstatus"));
        assertEquals("B", open.get("billstatus"));
        assertTrue(exBills(open).isEmpty());
        List<InValidExBillDto> ex = exBills(reaudited);
        assertEquals(1, ex.size());
        assertEquals("OT", ex.get(0).getBilltype());
        // The record joins the sealed-row messages with a newline and stays unhandled until a
        // later operation settles it.
        assertEquals("第1行" + SEALED + "。\n第2行" + SEALED + "。", ex.get(0).getExinfo());
        assertFalse(ex.get(0).isHandled());

        // Discarding a bill marks only that bill's exception record as handled.
        assertTrue(run("discard", FORM, null, discarded).isSuccess());
        assertTrue(exBills(discarded).get(0).isHandled());
        assertFalse(exBills(reaudited).get(0).isHandled());

        // Clearing the archive date leaves no sealed row, so wtcreaudit succeeds, sets status C
        // and marks the record handled.
        reaudited.getDynamicObject("attfile").set("archivedate", null);
        assertTrue(run("wtcreaudit", FORM, null, reaudited).isSuccess());
        assertEquals("C", reaudited.get("billstatus"));
        assertTrue(exBills(reaudited).get(0).isHandled());
    }
}
