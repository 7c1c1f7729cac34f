/*
 * Tests submitting invoice match records with InvoiceMatchSubmitOp and its validator. store()
 * writes a fixed dataset and adds the records under test, which record() and invoice() fill from
 * JSON templates. The dataset holds currencies, materials, a match relation and scheme, two
 * invoices and three estimated payable bills. The tests check four things: the write-back onto the
 * invoice, that records submitted together do not block each other, the message each sub-validator
 * adds, and that a failed recheck after write-back leaves invoice and record unchanged so a retry
 * gives the same result.
 */
package kd.fi.ap.opplugin.invoicematchv2;

import static kd.fi.ap.OperationTestSupport.data;
import static kd.fi.ap.OperationTestSupport.messages;
import static kd.fi.ap.OperationTestSupport.run;
import static kd.fi.ap.OperationTestSupport.validate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.opplugin.invoicematchv2.validator.InvoiceMatchSubmitValidator;

class InvoiceMatchSubmitOpTest {
    /**
     * The entity of the match records that the tests submit and reload.
     */
    private static final String ENTITY = "ap_invoicematchrecord";

    /** Invoices 501 (base qty as given) and 502 (entries 5011, 5021: material 301, quantity 10; 501 first has 5010, which no record covers), bills 601 (113, CNY), 602 (50, USD) and 603 (113, CNY), and the records. */
    private static void store(String invBaseQty, String records) {
        // Slots %1$s and %2$s take invoices 501 and 502, and %3$s takes the records. The refs
        // entries make the named fields load as references to the listed entities. The scheme
        // lists curmatchamt_i and curmatchtotalamt_i as invoice fields. Bill 602 uses currency 2,
        // while the invoices use currency 1.
        data("""
                {"bd_currency": [{"id": 1}, {"id": 2}],
                 "bd_material": [{"id": 301, "baseunit": 1, "modelnum": "A-10"}, {"id": 302, "baseunit": 1, "modelnum": "B-20"}],
                 "bos_entityobject": [{"id": 1, "number": "ap_invoice"}, {"id": 2, "number": "ap_busbill", "name": "暂估应付单"}],
                 "ap_matchrelation": {"refs": {"entry.e_matchobject": "bos_entityobject"}, "rows": [
                   {"id": 10, "entry": [{"e_matchobject": 1, "e_biztype": "amt"}, {"e_matchobject": 2, "e_biztype": "amt"}]}]},
                 "ap_matchscheme": [{"id": 20, "matchobjectalgo_e": [{"e_invoicefield": "curmatchamt_i"}, {"e_invoicefield": "curmatchtotalamt_i"}]}],
                 "ap_invoice": {"refs": {"currency": "bd_currency", "entry.material": "bd_material"}, "rows": [
                   %1$s, %2$s]},
                 "ap_busbill": {"refs": {"currency": "bd_currency"}, "rows": [
                   {"id": 601, "billno": "BUS-1", "billstatus": "C", "currency": 1, "entry": [{"id": 6011, "e_pricetaxtotal": 113.00}]},
                   {"id": 602, "billno": "BUS-2", "billstatus": "C", "currency": 2, "entry": [{"id": 6021, "e_pricetaxtotal": 50.00}]},
                   {"id": 603, "billno": "BUS-3", "billstatus": "C", "currency": 1, "entry": [{"id": 6031, "e_pricetaxtotal": 113.00}]}]},
                 "ap_invoicematchrecord": {"refs": {"matchrelation": "ap_matchrelation", "matchscheme": "ap_matchscheme",
                   "invoice_e.material_i": "bd_material", "matchobjectentry_a.currency_a": "bd_currency"}, "rows": [%3$s]}}
                """.formatted(invoice(501, invBaseQty), invoice(502, "10.00"), records));
    }

    /**
     * The matched entry id is the invoice id followed by 1 (501 gives 5011), with 100 amount plus
     * 13 tax for 113. Only invoice 501 gets entry 5010 in front, so its matched entry sits at
     * index 1 rather than 0.
     */
    private static String invoice(long id, String baseQty) {
        return """
                {"id": %1$d, "billno": "INV-%1$d", "billstatus": "C", "invoicestatus": "0", "currency": 1, "asstacttype": "s",
                 "ismatched": false, "unmatchamt": 113.00, "entry": [%3$s{"id": %1$d1, "material": 301, "quantity": 10.00, "e_baseunitqty": %2$s,
                 "e_amount": 100.00, "e_tax": 13.00, "e_pricetaxtotal": 113.00, "e_unrelatedamt": 113.00, "e_unmatchamt": 113.00}]}
                """.formatted(id, baseQty, id == 501 ? "{\"id\": 5010, \"material\": 301, \"spectype\": \"A-10\", \"quantity\": 1.00}, " : "");
    }

    /** A detail-mode record on an invoice (material 302) with one line of the given bill. */
    private static String record(long id, long inv, String eAmount, String baseQty, long bill, long line, long currency, String curAmt, String curTotal) {
        // The arguments do not follow placeholder order: the invoice id is %9$d and fills id_i and
        // entryid_i (inv followed by 1). material_i is 302 while the invoice entries hold 301,
        // which is how the tests see the record's material written back.
        return """
                {"id": %1$d, "billno": "IM-%1$d", "billstatus": "A", "matchmode": "detail", "matchrelation": 10, "matchscheme": 20,
                 "invoice_e": [{"id_i": %9$d, "entryid_i": %9$d1, "asstacttype_i": "s", "material_i": 302, "quantity_i": 10.00,
                   "baseqty_i": %3$s, "e_amount_i": %2$s, "e_tax_i": 13.00, "e_pricetaxtotal_i": 113.00, "curmatchqty_i": 10.00,
                   "curmatchbaseqty_i": %3$s, "curmatchamt_i": 100.00, "curmatchtax_i": 13.00, "curmatchtotalamt_i": 113.00}],
                 "matchobjectentry_a": [{"billid_a": %4$d, "billentryid_a": %5$d, "billno_a": "BUS-%4$d", "currency_a": %6$d,
                   "curmatchamt_a": %7$s, "curmatchtotalamt_a": %8$s}]}
                """.formatted(id, eAmount, baseQty, bill, line, currency, curAmt, curTotal, inv);
    }

    private static OperationResult submit() {
        return run(ENTITY, "submit", null, List.of(new InvoiceMatchSubmitOp()));
    }

    @Test
    void submitMarksTheInvoiceMatchedAndTakesTheRecordsMaterial() {
        store("10.00", record(1, 501, "100.00", "10.00", 601, 6011, 1, "100.00", "113.00"));
        assertTrue(submit().isSuccess());
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(501L, "ap_invoice");
        assertTrue(invoice.getBoolean("ismatched"));
        // The expected match status after a full match is "2", with nothing left unmatched.
        assertEquals("2", invoice.getString("matchstatus"));
        assertEquals(0, invoice.getBigDecimal("unmatchamt").signum());
        // the record covers only the second entry: the first keeps its own material
        assertEquals(301L, invoice.getDynamicObjectCollection("entry").get(0).getLong("material.id"));
        assertEquals("A-10", invoice.getDynamicObjectCollection("entry").get(0).getString("spectype"));
        DynamicObject row = invoice.getDynamicObjectCollection("entry").get(1);
        assertEquals(302L, row.getLong("material.id"));
        assertEquals("B-20", row.getString("spectype"));
        assertEquals(0, row.getBigDecimal("e_unmatchamt").signum());
        assertEquals(0, row.getBigDecimal("e_unmatchbaseqty").signum());
        // A successful submit moves the record from status A to B.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(1L, ENTITY).getString("billstatus"));
    }

    @Test
    void recordsSubmittedTogetherDoNotCountEachOtherAsOtherMatches() {
        // Two records on different invoices and bills go through one submit. The expected result
        // is no message at all, and invoice 502 is marked matched.
        store("10.00", record(1, 501, "100.00", "10.00", 601, 6011, 1, "100.00", "113.00") + ","
                + record(2, 502, "100.00", "10.00", 603, 6031, 1, "100.00", "113.00"));
        assertEquals(List.of(), messages(submit()));
        assertTrue(BusinessDataServiceHelper.loadSingle(502L, "ap_invoice").getBoolean("ismatched"));
    }

    @Test
    void subValidatorsRefuseTheRecordThatBreaksTheirRules() {
        // Records 1 and 3 both point at invoice 501. Record 2 breaks several rules: its row amount
        // of 90.00 differs from the invoice's 100.00, bill 602 is in USD, and it asks for a match
        // amount of 0 and a total of 60 against a bill of 50.
        store("10.00", record(1, 501, "100.00", "10.00", 601, 6011, 1, "100.00", "113.00") + ","
                + record(2, 502, "90.00", "10.00", 602, 6021, 2, "0.00", "60.00") + ","
                + record(3, 501, "100.00", "10.00", 603, 6031, 1, "100.00", "113.00"));
        // validate runs only the validator, so nothing is written back.
        OperationResult result = validate(ENTITY, "submit", new InvoiceMatchSubmitValidator());
        // Messages come grouped by check rather than by record: first the other-match check, then
        // changed invoice data, the scheme's amount rule, the over-unmatched check, and finally
        // the currency check.
        assertEquals(List.of(
                // IM-1 and IM-3 match the same invoice, so each is the other's other match; IM-2's own row does not count
                "IM-1: 收票单满足以下条件，才允许参与匹配：未关联“发票匹配”或关联的“发票匹配”状态均为已审核。。",
                "IM-2: 收票单“INV-502”的数据已发生变化，操作失败。",
                "IM-3: 收票单满足以下条件，才允许参与匹配：未关联“发票匹配”或关联的“发票匹配”状态均为已审核。。",
                "IM-2: 匹配方案设置了“匹配金额”，所以匹配对象的“本次匹配金额”不允许为0，请修改。若无需匹配金额，请删除“匹配方案>匹配公式设置>收票单字段>明细本次匹配金额和表头本次匹配金额”。",
                "IM-2: “暂估应付单”单据编号“BUS-602”：“本次匹配价税合计”超过其“未匹配价税合计”，请重新选单后重新匹配。",
                "IM-2: 收票单与暂估应付单（编号：BUS-602）结算币不一致，不支持同币种匹配，请打开“异币种匹配”或重新选单后重试。"),
                messages(result));
    }

    @Test
    void failedRecheckRollsTheWriteBackBackAndReleasesTheLock() {
        // the new material's base unit makes the written-back base qty 10, which no longer matches the record's 120
        store("120.00", record(1, 501, "100.00", "120.00", 601, 6011, 1, "100.00", "113.00"));
        // Here write-back happens before the recheck. The submit fails as a whole with the
        // changed-data message.
        OperationResult result = submit();
        assertFalse(result.isSuccess());
        assertEquals(List.of("null: 收票单“INV-501”的数据已发生变化，操作失败。"), messages(result));
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(501L, "ap_invoice");
        // Everything is restored: the invoice is unmatched, entry 1 keeps material 301, 113 stays
        // unmatched, and the record is still in status A.
        assertFalse(invoice.getBoolean("ismatched"));
        assertEquals(301L, invoice.getDynamicObjectCollection("entry").get(1).getLong("material.id"));
        assertEquals(0, invoice.getBigDecimal("unmatchamt").compareTo(new BigDecimal("113")));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(1L, ENTITY).getString("billstatus"));
        // a second try meets the same check, not the invoice lock of the first
        assertEquals(messages(result), messages(submit()));
    }
}
