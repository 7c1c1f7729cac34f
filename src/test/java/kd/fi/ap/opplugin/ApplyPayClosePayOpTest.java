/*
 * Tests ApplyPayClosePayOp, the closepay operation on payment applications. It covers closing
 * whole bills, or only the rows listed in the selectrows option, and the return of amounts to the
 * invoices those bills used. It also covers refusing bills and rows that cannot close, and rolling
 * back when the mutex lock is held or a nested savewb fails. After each run, bills and invoices
 * are read back from the store and condensed into slash-separated strings, so one assertEquals
 * covers several fields.
 */
package kd.fi.ap.opplugin;

import static kd.fi.ap.OperationTestSupport.data;
import static kd.fi.ap.OperationTestSupport.messages;
import static kd.fi.ap.OperationTestSupport.option;
import static kd.fi.ap.OperationTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.OperationEngine;
import kd.fi.ap.validator.ApplyPayClosePayValidator;
import kd.fi.arapcommon.helper.MutexLockHelper;

class ApplyPayClosePayOpTest {
    /**
     * Invoice 701 starts with 100.00 unrelated on its header and rows of 150.00/50.00 and
     * 50.00/50.00 (related/unrelated); 702 has 0.00 and no rows. Each test prepends "{" and
     * appends ap_payapply.
     */
    private static final String INVOICES = """
            "ap_invoice": [
              {"id": 701, "billno": "INV-1", "unrelatedamt": 100.00,
               "entry": [{"e_relatedamt": 150.00, "e_unrelatedamt": 50.00}, {"e_relatedamt": 50.00, "e_unrelatedamt": 50.00}]},
              {"id": 702, "billno": "INV-2", "unrelatedamt": 0.00}],
            """;

    private static OperationResult closePay(OperateOption option) {
        return run("ap_payapply", "closepay", option, List.of(new ApplyPayClosePayOp()));
    }

    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "ap_payapply");
    }

    /**
     * Joins e_closestatus of each row in order, so "BBA" means the first two rows are B (closed)
     * and the third is still A.
     */
    private static String rowStatuses(long id) {
        return bill(id).getDynamicObjectCollection("entry").stream().map(r -> r.getString("e_closestatus")).collect(Collectors.joining());
    }

    /**
     * Header unrelatedamt followed by " related/unrelated" for each row; the seeded 701 reads
     * "100.00 150.00/50.00 50.00/50.00".
     */
    private static String invoiceAmounts(long id) {
        DynamicObject inv = BusinessDataServiceHelper.loadSingle(id, "ap_invoice");
        return inv.getBigDecimal("unrelatedamt") + inv.getDynamicObjectCollection("entry").stream()
                .map(r -> " " + r.getBigDecimal("e_relatedamt") + "/" + r.getBigDecimal("e_unrelatedamt")).collect(Collectors.joining());
    }

    @Test
    void wholeBillClosesAndUnpaidBillReleasesItsInvoices() {
        data("{" + INVOICES + """
                "ap_payapply": [
                  {"id": 1, "billno": "UNPAID", "billstatus": "C", "paystatus": "A",
                   "entry": [{"e_approvedamt": 100.00, "e_closestatus": "A"}, {"e_approvedamt": 80.00, "e_closestatus": "A"}],
                   "inventry": [{"invid": 701, "i_usedamt": 180.00}, {"invid": 702, "i_usedamt": 80.00}]},
                  {"id": 2, "billno": "PARTPAID", "billstatus": "E", "paystatus": "B",
                   "entry": [{"e_approvedamt": 100.00, "e_paidamt": 40.00, "e_closestatus": "A"}, {"e_approvedamt": 60.00, "e_closestatus": "B"}],
                   "inventry": [{"invid": 701, "i_usedamt": 20.00}]}]}
                """);
        assertTrue(closePay(null).isSuccess());
        // UNPAID has nothing paid, so it goes to billstatus D and paystatus D, both rows become B,
        // and all its invoice rows are removed.
        assertEquals("D/D/BB/0", bill(1).getString("billstatus") + "/" + bill(1).getString("paystatus") + "/" + rowStatuses(1) + "/"
                + bill(1).getDynamicObjectCollection("inventry").size());
        // a paid row keeps the payment status and the invoice rows
        assertEquals("D/B/BB/1", bill(2).getString("billstatus") + "/" + bill(2).getString("paystatus") + "/" + rowStatuses(2) + "/"
                + bill(2).getDynamicObjectCollection("inventry").size());
        // Only UNPAID's usage comes back. 701 gets 180.00, so its header goes from 100.00 + 180.00
        // to 280.00; row 1 gives up all 150.00 of its related amount and row 2 the other 30.00
        // (50.00/50.00 to 20.00/80.00). PARTPAID's 20.00 stays used, and 702 goes from 0.00 to
        // 80.00.
        assertEquals("280.00 0.00/200.00 20.00/80.00", invoiceAmounts(701));
        assertEquals("80.00", invoiceAmounts(702));
    }

    @Test
    void selectedRowsCloseAndTheLastOpenRowClosesTheBill() {
        data("{" + INVOICES + """
                "ap_payapply": [
                  {"id": 1, "billno": "PART", "billstatus": "C", "paystatus": "A",
                   "entry": [{"id": 11, "e_approvedamt": 10.00, "e_closestatus": "A"}, {"id": 12, "e_approvedamt": 10.00, "e_closestatus": "A"},
                             {"id": 13, "e_approvedamt": 10.00, "e_closestatus": "A"}],
                   "inventry": [{"invid": 702, "i_usedamt": 30.00}]},
                  {"id": 2, "billno": "LAST", "billstatus": "E", "paystatus": "A",
                   "entry": [{"id": 21, "e_approvedamt": 10.00, "e_closestatus": "B"}, {"id": 22, "e_approvedamt": 10.00, "e_closestatus": "A"}],
                   "inventry": [{"invid": 701, "i_usedamt": 10.00}]}]}
                """);
        // Selects rows 11 and 12 of PART and row 22, the only open row of LAST.
        assertTrue(closePay(option("selectrows", "[11,12,22]")).isSuccess());
        // PART keeps row 13 open, so it goes only to E, keeps paystatus A, and still holds its
        // 30.00 of invoice 702.
        assertEquals("E/A/BBA", bill(1).getString("billstatus") + "/" + bill(1).getString("paystatus") + "/" + rowStatuses(1));
        assertEquals("D/D/BB/0", bill(2).getString("billstatus") + "/" + bill(2).getString("paystatus") + "/" + rowStatuses(2) + "/"
                + bill(2).getDynamicObjectCollection("inventry").size());
        // LAST's 10.00 returns to 701: the header goes from 100.00 to 110.00, row 1 from
        // 150.00/50.00 to 140.00/60.00, and row 2 stays unchanged; 702 stays at 0.00 because PART
        // did not fully close.
        assertEquals("110.00 140.00/60.00 50.00/50.00", invoiceAmounts(701));
        assertEquals("0.00", invoiceAmounts(702));
    }

    @Test
    void validatorRefusesClosedUnauditedAndClosedRows() {
        data("""
                {"ap_payapply": [
                  {"id": 1, "billno": "CLOSED", "billstatus": "D", "entry": [{"id": 11, "e_approvedamt": 10.00, "e_closestatus": "B"}]},
                  {"id": 2, "billno": "SAVED", "billstatus": "A", "entry": [{"id": 21, "e_approvedamt": 10.00, "e_closestatus": "A"}]},
                  {"id": 3, "billno": "ROWS", "billstatus": "E", "entry": [{"id": 31, "e_approvedamt": 10.00, "e_closestatus": "B"},
                    {"id": 32, "e_approvedamt": 10.00, "e_closestatus": "A"}]}]}
                """);
        // Every row of every bill is selected, so each refusal comes from bill or row state:
        // CLOSED is at D, SAVED is at A, and ROWS has row 31 already B.
        OperationResult result = closePay(option("selectrows", "[11,21,31,32]"));
        assertEquals(List.of("CLOSED: 付款申请单已关闭，不能重复关闭。", "SAVED: 只有已审核或部分关闭的付款申请单才能关闭。",
                "ROWS: 明细第[1]行已关闭，不能重复关闭。"), messages(result));
        // A refusal leaves the whole bill unchanged; ROWS keeps its selected open row 32 at A.
        assertEquals("A", bill(2).getString("billstatus"));
        assertEquals("BA", rowStatuses(3));
    }

    @Test
    void heldLockOrFailedSavewbRollsTheCloseBack() {
        data("""
                {"ap_payapply": [{"id": 1, "billno": "PA", "billstatus": "C", "paystatus": "A",
                  "entry": [{"e_approvedamt": 10.00, "e_closestatus": "A"}], "inventry": []}]}
                """);
        // Takes the closepay lock on bill 1 before running, so the operation cannot get it. The
        // finally releases the lock even if the run throws, so the next run in this test is not
        // blocked.
        MutexLockHelper.requireMutex("ap_payapply", Set.of(1L), "closepay", "held");
        OperationResult locked;
        try {
            locked = closePay(null);
        } finally {
            MutexLockHelper.batchRelease("ap_payapply", Set.of(1L), "closepay");
        }
        // The lock message has neither title nor pk, and the bill stays C with its row open.
        assertEquals(List.of("null: 并发冲突，付款申请单申请互斥锁失败，稍后再试。"), messages(locked));
        assertEquals("C/A", bill(1).getString("billstatus") + "/" + rowStatuses(1));
        // savewb refusing the just closed bill fails the close, and the lock is released again
        OperationEngine.bind("ap_payapply", "savewb", List.of(), List.of(ApplyPayClosePayValidator.class.getName()));
        OperationResult failed = closePay(null);
        assertFalse(failed.isSuccess());
        assertEquals(List.of("null: 付款申请单已关闭，不能重复关闭。"), messages(failed));
        // The failed save rolls billstatus, paystatus and the row status back to C/A/A.
        assertEquals("C/A/A", bill(1).getString("billstatus") + "/" + bill(1).getString("paystatus") + "/" + rowStatuses(1));
        // Cleared here because data is not called again before the last run; without the binding,
        // the close succeeds with no messages.
        OperationEngine.clearBindings();
        assertEquals(List.of(), messages(closePay(null)));
    }
}
