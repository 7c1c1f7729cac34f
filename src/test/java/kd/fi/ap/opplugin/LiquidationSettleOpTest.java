/*
 * Tests the settle operation of LiquidationSettleOp against an in-memory store. Each test loads a
 * JSON dataset built on the shared BASE block, runs the operation, then reloads bills to check
 * three things: amounts moved from unsettled to settled on the source rows and headers,
 * liquidation bills marked settled, and settle records written. Refused bills must leave every
 * stored amount untouched and write no record. records() reads all settle records back as sorted
 * strings, so assertions do not depend on the order in which records were written.
 */
package kd.fi.ap.opplugin;

import static kd.fi.ap.OperationTestSupport.data;
import static kd.fi.ap.OperationTestSupport.messages;
import static kd.fi.ap.OperationTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class LiquidationSettleOpTest {
    /**
     * Ends with a trailing comma because callers splice it inside braces ahead of further keys.
     * The AP init row for org 100 points at period 2, which begins 2026-02-01, so a liquidation
     * date of 2026-01-31 falls before the current period.
     */
    private static final String BASE = """
            "bd_period": [{"id": 2, "number": 2, "begindate": "2026-02-01"}],
            "ap_init": {"refs": {"curperiod": "bd_period"}, "rows": [{"id": 1, "org": 100, "curperiod": 2}]},
            "ap_finapbill": [{"id": 501, "billno": "AP-1", "unsettleamount": 100.00, "settleamount": 0.00,
              "detailentry": [{"id": 5011, "unsettleamt": 60.00, "settledamt": 0.00}, {"id": 5012, "unsettleamt": 40.00, "settledamt": 0.00}]}],
            "cas_paybill": [{"id": 601, "billno": "PAY-1", "entry": [{"id": 6011, "e_unsettledamt": 30.00, "e_settledamt": 10.00}]}],
            """;

    /**
     * Builds one liquidation bill with a single entry. The entry id is the bill id followed by the
     * digit 1, from "%d1", so bill 3 gets entry 31. The amount fills both amount and unsettleamt.
     * The remark is "r" plus the id, which the extension-field test expects to see copied. org is
     * fixed at 100; a test changes it by replacing the text.
     */
    private static String bill(long id, String status, boolean settled, String date, String type, long source, long row, String amount) {
        return String.format("{\"id\": %d, \"billno\": \"LQ-%d\", \"billstatus\": \"%s\", \"issettled\": %s, \"org\": 100, "
                + "\"liquidationdate\": \"%s\", \"sourcebilltype\": \"%s\", \"entryentity\": [{\"id\": %d1, \"sourcebillid\": %d, "
                + "\"sourceentryid\": %d, \"amount\": %s, \"unsettleamt\": %s, \"e_remark\": \"r%d\"}]}",
                id, id, status, settled, date, type, id, source, row, amount, amount, id);
    }

    /**
     * Stores BASE plus the given liquidation bills, then runs "settle" with LiquidationSettleOp as
     * the only plugin and no operate option.
     */
    private static OperationResult settle(String... bills) {
        data("{" + BASE + "\"ap_liquidation\": [" + String.join(",", bills) + "]}");
        return run("ap_liquidation", "settle", null, List.of(new LiquidationSettleOp()));
    }

    private static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Reads a decimal field from the given row of the named entry collection.
     */
    private static BigDecimal amt(DynamicObject obj, String entry, int row, String field) {
        return obj.getDynamicObjectCollection(entry).get(row).getBigDecimal(field);
    }

    @Test
    void settlesBillsOfTwoSourceTypesAgainstTheirSourceRows() {
        // Worked example. LQ-1 settles 60 against row 5011, which owes 60, so the row goes to 0/60
        // and the header to 100-60=40 unsettled and 60 settled. LQ-2 settles 20 against pay row
        // 6011 at 30/10, which leaves it at 10/30.
        OperationResult result = settle(bill(1, "C", false, "2026-02-10", "ap_finapbill", 501, 5011, "60.00"),
                bill(2, "C", false, "2026-02-10", "cas_paybill", 601, 6011, "20.00"));
        assertTrue(result.isSuccess(), messages(result).toString());
        DynamicObject finAp = load("ap_finapbill", 501);
        // toPlainString makes the scale part of the check, so "0.00" must be stored rather than
        // "0".
        assertEquals(List.of("0.00", "60.00", "40.00", "60.00"), List.of(amt(finAp, "detailentry", 0, "unsettleamt").toPlainString(),
                amt(finAp, "detailentry", 0, "settledamt").toPlainString(), finAp.getBigDecimal("unsettleamount").toPlainString(),
                finAp.getBigDecimal("settleamount").toPlainString()));
        DynamicObject pay = load("cas_paybill", 601);
        // compareTo ignores scale, because only the value of the pay bill amounts is checked here.
        assertEquals(0, new BigDecimal("10").compareTo(amt(pay, "entry", 0, "e_unsettledamt")));
        assertEquals(0, new BigDecimal("30").compareTo(amt(pay, "entry", 0, "e_settledamt")));
        for (long id : new long[] {1, 2}) {
            DynamicObject liq = load("ap_liquidation", id);
            assertTrue(liq.getBoolean("issettled"));
            assertEquals(0, amt(liq, "entryentity", 0, "unsettleamt").signum());
        }
        // no extension field configured: the records carry only the standard fields
        assertEquals(List.of("LQ-1 ap_finapbill 5011 60.00 null", "LQ-2 cas_paybill 6011 20.00 null"), records());
    }

    @Test
    void settlesNoMoreThanTheSourceRowStillOwesAndCopiesExtensionFields() {
        // The arap_settlerecordext row maps the liquidation field e_remark onto the settle record
        // field remark. Bill 3 asks for 50 against a pay row that still owes only 30.
        data("{" + BASE + "\"arap_settlerecordext\": [{\"billentity\": \"ap_liquidation\", \"billkey\": \"e_remark\", \"recordkey\": \"remark\"}],"
                + "\"ap_liquidation\": [" + bill(3, "C", false, "2026-02-10", "cas_paybill", 601, 6011, "50.00") + "]}");
        assertTrue(run("ap_liquidation", "settle", null, List.of(new LiquidationSettleOp())).isSuccess());
        DynamicObject pay = load("cas_paybill", 601);
        // The settled amount is capped at the row's 30, so the row ends at 0 unsettled and
        // 10+30=40 settled. The liquidation keeps 50-30=20 unsettled, and the record carries 30.00
        // with remark r3.
        assertEquals(0, amt(pay, "entry", 0, "e_unsettledamt").signum());
        assertEquals(0, new BigDecimal("40").compareTo(amt(pay, "entry", 0, "e_settledamt")));
        assertEquals(0, new BigDecimal("20").compareTo(amt(load("ap_liquidation", 3), "entryentity", 0, "unsettleamt")));
        assertEquals(List.of("LQ-3 cas_paybill 6011 30.00 r3"), records());
    }

    @Test
    void refusesBillsNotAuditedAlreadySettledOrInAClosedPeriod() {
        // Each bill breaks one rule. LQ-1 is in status B, LQ-2 is already settled, LQ-3 is dated
        // before the period that begins 2026-02-01, and LQ-4 belongs to org 200, which has no
        // ap_init row.
        OperationResult result = settle(bill(1, "B", false, "2026-02-10", "ap_finapbill", 501, 5011, "60.00"),
                bill(2, "C", true, "2026-02-10", "ap_finapbill", 501, 5011, "60.00"),
                bill(3, "C", false, "2026-01-31", "ap_finapbill", 501, 5011, "60.00"),
                bill(4, "C", false, "2026-02-10", "ap_finapbill", 501, 5012, "40.00").replace("\"org\": 100", "\"org\": 200"));
        assertFalse(result.isSuccess());
        // The expected order reports the date and org checks (LQ-3, LQ-4) before the status checks
        // (LQ-1, LQ-2). Each message is prefixed with the bill number.
        assertEquals(List.of("LQ-3: 单据日期所在期间已结账，不能操作。", "LQ-4: 组织未完成初始化或当前期间为空，不能操作。",
                "LQ-1: 单据未审核，不能操作。", "LQ-2: 单据已核销，不能重复核销。"), messages(result));
        // No write-back happened: the payable header still owes 100, and no settle record exists.
        assertEquals(0, new BigDecimal("100").compareTo(load("ap_finapbill", 501).getBigDecimal("unsettleamount")));
        assertFalse(load("ap_liquidation", 1).getBoolean("issettled"));
        assertEquals(List.of(), records());
    }

    /**
     * Loads every ap_settlerecord with no filter. A missing remark prints as "null" through string
     * concatenation, which the first test expects.
     */
    private static List<String> records() {
        return Arrays.stream(BusinessDataServiceHelper.load("ap_settlerecord", "id", null))
                .map(r -> r.getString("billno") + " " + r.getString("sourcebilltype") + " " + r.getLong("sourceentryid") + " "
                        + r.getBigDecimal("settleamt").toPlainString() + " " + r.getString("remark"))
                .sorted().collect(Collectors.toList());
    }
}
