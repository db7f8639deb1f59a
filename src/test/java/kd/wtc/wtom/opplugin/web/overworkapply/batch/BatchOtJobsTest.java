/*
 * Runs the batch OT bill and the batch OT info dialog end to end. Each test builds bills in memory
 * with the builders at the bottom and runs an operation by key through OpTestSupport.run. It then
 * checks the messages with their level and bill, the entry ids under failDataIds in the result's
 * custom data, and statuses. For archive control it also checks the exception bills that
 * InValidExBillService records. Times are hours from OpTestSupport.BASE, so an entry from 5 to 4
 * ends before it starts and one with no end has zero duration.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.batch;

import static kd.wtc.wtom.opplugin.OpTestSupport.at;
import static kd.wtc.wtom.opplugin.OpTestSupport.attFile;
import static kd.wtc.wtom.opplugin.OpTestSupport.messages;
import static kd.wtc.wtom.opplugin.OpTestSupport.option;
import static kd.wtc.wtom.opplugin.OpTestSupport.ref;
import static kd.wtc.wtom.opplugin.OpTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.wtc.wtp.business.invalidexbill.InValidExBillService;
import kd.wtc.wtp.common.model.invalidexbill.InValidExBillDto;

/** The batch OT bill's four jobs, run through executeOperate. */
class BatchOtJobsTest {
    private static final String BATCH = "wtom_batchotapply";
    private static final String INFO = "wtom_batchotinfo";
    private static final long ORG = 100L;
    /**
     * Fragments of the message texts, matched with contains so the entry and row prefixes around
     * them don't matter.
     */
    private static final String END_BEFORE_START = "结束时间必须晚于开始时间";
    private static final String ZERO = "加班时长为0";
    private static final String SEALED = "考勤周期已封存";

    // ---- batch save ----

    @Test
    void saveFailsTheBillOnAFailingEntryAndFeedsItsIdBack() {
        // Entry 1 runs from 0 to 2 h and passes. Entry 2 runs from 5 to 4 h and fails, so the
        // message names 分录第2行.
        DynamicObject bill = bill(false);
        entry(bill, file(null), 0, 2.0);
        DynamicObject bad = entry(bill, file(null), 5, 4.0);
        OperationResult r = run("save", BATCH, null, bill);
        assertFalse(r.isSuccess());
        assertOne(r, ErrorLevel.Error, bill, "分录第2行", END_BEFORE_START);
        // Only the failing entry's id is reported, and since the bill fails as a whole no pk
        // succeeds.
        assertEquals(Collections.singleton(bad.getLong("id")), failIds(r));
        assertTrue(r.getSuccessPkIds().isEmpty());
    }

    @Test
    void submitRefusesABillBreakingTheDataRuleBeforeCheckingItsEntries() {
        DynamicObject bill = bill(false);
        // Entry 1 would fail its time check and entry 2 breaks the org rule. The single error
        // expected shows the data rule stops the bill before its entries are checked.
        entry(bill, file(null), 5, 4.0);
        entry(bill, file(null), 0, 2.0).set("entryorg", ref(ORG + 1));
        OperationResult r = run("submit", BATCH, null, bill);
        assertFalse(r.isSuccess());
        assertEquals(1, r.getAllErrorInfo().size());
        assertOne(r, ErrorLevel.Error, bill, "分录第2行", "组织不是单据的组织");
    }

    @Test
    void submitGivesWarningsOnlyWhenTheBillHasNoError() {
        DynamicObject failing = bill(false);
        // The failing bill has a bad first entry and a second with no end; the second's
        // zero-duration warning must be held back because the bill has an error.
        DynamicObject bad = entry(failing, file(null), 5, 4.0);
        entry(failing, file(null), 0, null);
        OperationResult r = run("submit", BATCH, null, failing);
        assertOne(r, ErrorLevel.Error, failing, "分录第1行", END_BEFORE_START);
        assertTrue(messages(r, ErrorLevel.Warning).isEmpty());
        assertEquals(Collections.singleton(bad.getLong("id")), failIds(r));

        DynamicObject warned = bill(false);
        // With only the no-end entry, the bill passes and gets the zero-duration warning alone.
        entry(warned, file(null), 0, null);
        r = run("submit", BATCH, null, warned);
        assertTrue(r.isSuccess());
        assertOne(r, ErrorLevel.Warning, warned, "分录第1行", ZERO);
        assertEquals(Collections.singletonList(warned.getPkValue()), r.getSuccessPkIds());
    }

    @Test
    void changeBillWithEditedRowChecksThatRowOnly() {
        // Change bill with a bad entry 0 and a good entry 1. Row index 1 converts entry 1 alone,
        // which passes, so entry 0 is never checked.
        DynamicObject bill = bill(true);
        DynamicObject bad = entry(bill, file(null), 5, 4.0);
        entry(bill, file(null), 0, 2.0);
        OperationResult r = run("submit", BATCH, option("entryCurrentRowIndex", "1"), bill);
        assertTrue(r.isSuccess(), String.valueOf(r.getAllErrorInfo()));
        assertEquals(Collections.emptySet(), failIds(r));

        // Row index 0 narrows the check to the bad entry, numbered 1 through rowIndex + 1.
        r = run("submit", BATCH, option("entryCurrentRowIndex", "0"), bill);
        assertOne(r, ErrorLevel.Error, bill, "分录第1行", END_BEFORE_START);
        assertEquals(Collections.singleton(bad.getLong("id")), failIds(r));

        // without the row, or on a bill that is no change bill, every entry is checked
        r = run("submit", BATCH, null, bill);
        assertOne(r, ErrorLevel.Error, bill, "分录第1行", END_BEFORE_START);
        // Once the bill is no change bill, the row option is ignored and every entry is checked.
        // The bad entry is still 分录第1行 because it comes first.
        bill.set("ischangebill", false);
        r = run("submit", BATCH, option("entryCurrentRowIndex", "1"), bill);
        assertOne(r, ErrorLevel.Error, bill, "分录第1行", END_BEFORE_START);
    }

    @Test
    void cancelAndUncancelEntryRunTheChecksThenCancelTheTransaction() {
        // Both keys are expected to give a cancelled operation with no successful pks on a passing
        // bill, and the usual error and failDataIds on a failing one.
        for (String key : new String[] {"cancelentry", "uncancelentry"}) {
            DynamicObject bill = bill(false);
            entry(bill, file(null), 0, 2.0);
            OperationResult r = run(key, BATCH, null, bill);
            assertTrue(r.isCancelOperation(), key);
            assertTrue(r.getSuccessPkIds().isEmpty(), key);

            DynamicObject failing = bill(false);
            DynamicObject bad = entry(failing, file(null), 5, 4.0);
            r = run(key, BATCH, null, failing);
            assertOne(r, ErrorLevel.Error, failing, "分录第1行", END_BEFORE_START);
            assertEquals(Collections.singleton(bad.getLong("id")), failIds(r));
        }
    }

    // ---- batch archive control ----

    @Test
    void archiveControlCheckFailsSealedEntries() {
        // The file is sealed before hour 24. The entry starting at 0 lies before that and is
        // sealed; the one starting at 30 is not.
        DynamicObject bill = bill(false);
        DynamicObject sealed = entry(bill, file(at(24)), 0, 2.0);
        entry(bill, file(at(24)), 30, 32.0);
        OperationResult r = run("archivectrlcheck", BATCH, null, bill);
        assertFalse(r.isSuccess());
        // Archive control reports at FatalError level, not Error.
        assertOne(r, ErrorLevel.FatalError, bill, SEALED);
        assertEquals(Collections.singleton(sealed.getLong("id")), failIds(r));
    }

    @Test
    void changeAuditAndReauditFailSealedEntriesAndDiscardChecksNothing() {
        // Each pair is an operation key and its allowauditedinarchctrl value. Change fails even
        // when allowed, audit fails when not allowed, and re-audit fails though allowed. Discard
        // is expected to pass with no messages.
        String[][] runs = {{"change", "true"}, {"audit", "false"}, {"wtcreaudit", "true"}, {"discard", "false"}};
        for (String[] keyAndAllow : runs) {
            String key = keyAndAllow[0];
            DynamicObject bill = bill(false);
            DynamicObject sealed = entry(bill, file(at(24)), 0, 2.0);
            OperationResult r = run(key, BATCH, option("allowauditedinarchctrl", keyAndAllow[1]), bill);
            if ("discard".equals(key)) {
                assertTrue(r.isSuccess() && r.getAllErrorInfo().isEmpty(), String.valueOf(r.getAllErrorInfo()));
                continue;
            }
            assertOne(r, ErrorLevel.FatalError, bill, SEALED);
            assertEquals(Collections.singleton(sealed.getLong("id")), failIds(r), key);
            // A refused bill keeps status A.
            assertEquals("A", bill.getString("billstatus"), key);
        }
    }

    @Test
    void auditAllowedUnderArchiveControlRecordsExceptionBillsThatReauditAndDiscardHandle() {
        // Bill a has one sealed entry on fileA and one on an open file. Bill b has one sealed
        // entry on its own file.
        DynamicObject fileA = file(at(24));
        DynamicObject a = bill(false);
        DynamicObject sealed = entry(a, fileA, 0, 2.0);
        DynamicObject fine = entry(a, file(null), 0, 2.0);
        DynamicObject b = bill(false);
        entry(b, file(at(24)), 0, 2.0);
        // With archive control allowed, audit is expected to pass both bills without messages, set
        // status AP on the bill and each entry, and record one exception bill per sealed entry.
        OperationResult r = run("audit", BATCH, option("allowauditedinarchctrl", "true"), a, b);
        assertTrue(r.isSuccess(), String.valueOf(r.getAllErrorInfo()));
        assertTrue(r.getAllErrorInfo().isEmpty());
        assertEquals("AP", a.getString("billstatus"));
        assertEquals("AP", sealed.getString("entrybillstatus"));
        assertEquals("AP", fine.getString("entrybillstatus"));
        List<InValidExBillDto> exA = exBills(a);
        assertEquals(1, exA.size());
        InValidExBillDto ex = exA.get(0);
        // The exception bill names type BOT, the sealed entry's id and billno, fileA's id and the
        // org, with the sealed text in exinfo, and is not yet handled.
        assertEquals("BOT", ex.getBilltype());
        assertEquals(sealed.getLong("id"), ex.getBillentryid());
        assertEquals(sealed.getString("entrybillno"), ex.getBillno());
        assertEquals(fileA.getLong("id"), ex.getAttfilebo());
        assertEquals(ORG, ex.getOrgId());
        assertTrue(ex.getExinfo().contains(SEALED), ex.getExinfo());
        assertFalse(ex.isHandled());
        assertEquals(1, exBills(b).size());

        // re-audit once the period is open again: status C, and A's exception bill handled
        fileA.set("archivedate", null);
        r = run("wtcreaudit", BATCH, null, a);
        assertTrue(r.isSuccess(), String.valueOf(r.getAllErrorInfo()));
        assertEquals("C", a.getString("billstatus"));
        assertEquals("C", sealed.getString("entrybillstatus"));
        assertEquals("C", fine.getString("entrybillstatus"));
        assertTrue(exBills(a).get(0).isHandled());
        assertFalse(exBills(b).get(0).isHandled());

        // discard, though B is still sealed
        r = run("discard", BATCH, null, b);
        assertTrue(r.isSuccess(), String.valueOf(r.getAllErrorInfo()));
        assertTrue(exBills(b).get(0).isHandled());
    }

    // ---- batch change ----

    @Test
    void changeRefusesABillWhoseEntriesAreAllCancelled() {
        // A bill whose entries are all cancelled is refused with 已作废. The bill with one entry
        // still active is the only successful pk.
        DynamicObject cancelled = bill(false);
        entry(cancelled, file(null), 0, 2.0).set("iscancel", true);
        entry(cancelled, file(null), 24, 26.0).set("iscancel", true);
        DynamicObject active = bill(false);
        entry(active, file(null), 0, 2.0).set("iscancel", true);
        entry(active, file(null), 24, 26.0);
        OperationResult r = run("change", BATCH, null, cancelled, active);
        assertOne(r, ErrorLevel.Error, cancelled, "已作废");
        assertEquals(Collections.singletonList(active.getPkValue()), r.getSuccessPkIds());
    }

    // ---- batch OT info ----

    @Test
    void otInfoFillsPassingEntriesFromTheConvertedBill() {
        // Rows run 0 to 2.5 h and 24 to 25 h. parent() passes a batch bill as the dialog's parent.
        DynamicObject info = info();
        DynamicObject row = infoRow(info, 0, 2.5);
        DynamicObject next = infoRow(info, 24, 25.0);
        OperationResult r = run("otinfo", INFO, parent(), info);
        assertTrue(r.isSuccess(), String.valueOf(r.getAllErrorInfo()));
        assertEquals(Collections.emptySet(), failIds(r));
        assertTrue(row.getBoolean("checksuccess"));
        // The expected otdate is midnight of the start's day in the system zone, matching dayOf.
        assertEquals(Date.from(at(0).toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
                .atStartOfDay(ZoneId.systemDefault()).toInstant()), row.getDate("otdate"));
        // 2.5 h gives 9000 seconds, and compentyped is copied from the row's ref(6).
        assertEquals(9000, row.get("applytime"));
        assertEquals(6L, row.getLong("compentyped.id"));
        // each passing row gets its own time text
        assertEquals("2小时30分钟", row.getString("applytimetxt"));
        assertEquals("1小时", next.getString("applytimetxt"));
    }

    @Test
    void otInfoFailsFailingEntriesAndWarnsOnlyWithoutErrors() {
        // Entry 1 runs from 0 to 2 h, entry 2 from 5 to 4 h, and entry 3 has no end.
        DynamicObject info = info();
        DynamicObject good = infoRow(info, 0, 2.0);
        DynamicObject bad = infoRow(info, 5, 4.0);
        infoRow(info, 0, null);
        // the row of the main bill being edited does not narrow the dialog's check
        kd.bos.dataentity.OperateOption option = parent();
        // Row index 0 is set, yet the dialog still checks every row, so the failure is reported on
        // entry 2.
        option.setVariableValue("entryCurrentRowIndex", "0");
        OperationResult r = run("otinfo", INFO, option, info);
        assertFalse(r.isSuccess());
        assertOne(r, ErrorLevel.Error, info, "分录第2行", END_BEFORE_START);
        assertTrue(messages(r, ErrorLevel.Warning).isEmpty());
        assertEquals(Collections.singleton(bad.getLong("id")), failIds(r));
        assertTrue(good.getBoolean("checksuccess"));
        // The passing row is filled (2 h gives 7200). The failing row keeps checksuccess false and
        // no otdate.
        assertEquals(7200, good.get("applytime"));
        assertFalse(bad.getBoolean("checksuccess"));
        assertEquals(null, bad.get("otdate"));

        DynamicObject warned = info();
        // Without errors, the no-end row gives only the zero-duration warning.
        infoRow(warned, 0, null);
        r = run("otinfo", INFO, parent(), warned);
        assertTrue(r.isSuccess());
        assertOne(r, ErrorLevel.Warning, warned, "分录第1行", ZERO);
    }

    // ---- builders and checks ----

    private static long id() {
        // Fresh ids keep every bill, entry and file distinct, so ids in failDataIds identify one
        // entry.
        return ID.genLongIds(1)[0];
    }

    private static DynamicObject file(Date archiveDate) {
        return attFile(id(), archiveDate);
    }

    private static DynamicObject bill(boolean change) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BATCH);
        bill.set("id", id());
        bill.set("billno", "BOT" + bill.getLong("id"));
        bill.set("billstatus", "A");
        bill.set("org", ref(ORG));
        bill.set("adminorg", ref(200L));
        bill.set("ischangebill", change);
        return bill;
    }

    private static DynamicObject entry(DynamicObject bill, DynamicObject file, double start, Double end) {
        DynamicObject entry = row(bill, file, start, end);
        entry.set("entrybillno", "E" + entry.getLong("id"));
        entry.set("entrybillstatus", "A");
        entry.set("entryorg", ref(ORG));
        entry.set("iscancel", false);
        return entry;
    }

    private static DynamicObject info() {
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject(INFO);
        info.set("id", id());
        info.set("org", ref(ORG));
        info.set("adminorg", ref(200L));
        return info;
    }

    private static DynamicObject infoRow(DynamicObject info, double start, Double end) {
        return row(info, file(null), start, end);
    }

    private static DynamicObject row(DynamicObject bill, DynamicObject file, double start, Double end) {
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("id", id());
        row.set("attfile", file);
        // attfilebasef7 gets a different ref, one above the file's id, so it is told apart from
        // attfile.
        row.set("attfilebasef7", ref(file.getLong("id") + 1));
        row.set("startdate", at(start));
        // A null end leaves enddate empty, so the converted row has zero duration.
        row.set("enddate", end == null ? null : at(end));
        row.set("ottype", ref(5L));
        row.set("compentyped", ref(6L));
        return row;
    }

    /** The option carrying a batch bill as the info dialog's parent. */
    private static kd.bos.dataentity.OperateOption parent() {
        DynamicObject batch = bill(false);
        entry(batch, file(null), 0, 2.0);
        // The parent batch bill travels in the option as a base64 string under parentbillmodel.
        return option("parentbillmodel", SerializationUtils.serializeToBase64(batch));
    }

    @SuppressWarnings("unchecked")
    private static Set<Long> failIds(OperationResult r) {
        // The reported entry ids are read from the result's custom data under failDataIds.
        return (Set<Long>) r.getCustomData().get("failDataIds");
    }

    private static List<InValidExBillDto> exBills(DynamicObject bill) {
        // The exception bills recorded so far, filtered to those whose bill id is this bill's.
        return InValidExBillService.getInstance().getExBills().stream()
                .filter(dto -> dto.getBillid() == bill.getLong("id")).collect(Collectors.toList());
    }

    /** Exactly one message of that level, on that bill, holding every fragment. */
    private static void assertOne(OperationResult r, ErrorLevel level, DynamicObject bill, String... fragments) {
        // Keeps only messages of the given level whose pk is this bill's, so messages on other
        // bills of the same run don't count.
        List<String> found = r.getAllErrorInfo().stream()
                .filter(info -> info.getLevel() == level && bill.getPkValue().equals(info.getPkValue()))
                .map(info -> info.getMessage()).collect(Collectors.toList());
        assertEquals(1, found.size(), level + " " + r.getAllErrorInfo());
        for (String fragment : fragments) {
            assertTrue(found.get(0).contains(fragment), found.get(0));
        }
    }
}
