/*
 * Tests checks on invoices (ap_invoice). Base-currency totals and related amounts are checked on
 * submit. InvoiceSaveOp refuses duplicate serial numbers on save unless consolidated invoices are
 * enabled, and InvoiceSrcCollectValidator refuses a duplicate invoice number and code on submit.
 * BillPriceValidator checks unit prices against amount over quantity.
 */
package kd.fi.ap.validator;

import static kd.fi.ap.OperationTestSupport.data;
import static kd.fi.ap.OperationTestSupport.messages;
import static kd.fi.ap.OperationTestSupport.run;
import static kd.fi.ap.OperationTestSupport.validate;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.ap.opplugin.InvoiceSaveOp;
import kd.fi.arapcommon.validator.BillPriceValidator;

class InvoiceValidatorsTest {
    @Test
    void submitAmountRulesCompareBaseTotalsAndSkipOverseasInvoices() {
        // Both invoices have a header base total of 100.00 against a row base total of 113.00.
        // Only BASE, of type 004, is reported for it. ABROAD, of type 099, skips that check but is
        // still refused for its related amount of 5.00.
        data("""
                {"bd_invoicetype": [{"id": 11, "number": "004"}, {"id": 19, "number": "099"}],
                 "ap_invoice": {"refs": {"invoicetypef7": "bd_invoicetype"}, "rows": [
                  {"id": 1, "billno": "BASE", "invoicetypef7": 11, "pricetaxtotal": 113.00, "pricetaxtotalbase": 100.00,
                   "amount": 100.00, "amountbase": 100.00, "entry": [{"e_amount": 100.00, "e_amountbase": 100.00,
                   "e_pricetaxtotal": 113.00, "e_pricetaxtotalbase": 113.00}]},
                  {"id": 2, "billno": "ABROAD", "invoicetypef7": 19, "pricetaxtotal": 113.00, "pricetaxtotalbase": 100.00,
                   "amount": 100.00, "amountbase": 100.00, "entry": [{"e_amount": 100.00, "e_amountbase": 100.00,
                   "e_pricetaxtotal": 113.00, "e_pricetaxtotalbase": 113.00, "e_relatedamt": 5.00}]}]}}
                """);
        assertEquals(List.of("BASE: 表头的“价税合计(本位币)”与分录的“价税合计(本位币)”总和不相等，请检查。",
                "ABROAD: 分录第1行：“关联金额”应等于0，请检查。"),
                messages(validate("ap_invoice", "submit", new FinApInvoiceSubmitAmountValidator())));
    }

    @Test
    void duplicateSerialNoRefusedOnSaveUnlessConsolidated() {
        // A and B share serial, number and code, so each names the other; C shares nothing.
        String invoices = """
                "ap_invoice": [{"id": 1, "billno": "A", "serialno": "SN1", "invoiceno": "N1", "invoicecode": "C1"},
                               {"id": 2, "billno": "B", "serialno": "SN1", "invoiceno": "N1", "invoicecode": "C1"},
                               {"id": 3, "billno": "C", "serialno": "SN3", "invoiceno": "N3", "entry": []}]
                """;
        data("{" + invoices + "}");
        assertEquals(List.of("A: 发票真伪码“SN1”已被收票单B使用，不能重复保存。", "B: 发票真伪码“SN1”已被收票单A使用，不能重复保存。"),
                messages(run("ap_invoice", "save", null, List.of(new InvoiceSaveOp()))));
        assertEquals(List.of("A: 发票号码N1、发票代码C1的发票已采集到收票单B，不能重复采集。",
                "B: 发票号码N1、发票代码C1的发票已采集到收票单A，不能重复采集。"),
                messages(validate("ap_invoice", "submit", new InvoiceSrcCollectValidator())));
        // With the er_stdconfig key consolidatedinvoice set to "true", the same duplicates save
        // without a message.
        data("{\"er_stdconfig\": [{\"key\": \"consolidatedinvoice\", \"value\": \"true\"}]," + invoices + "}");
        assertEquals(List.of(), messages(run("ap_invoice", "save", null, List.of(new InvoiceSaveOp()))));
    }

    @Test
    void pricesMustAgreeWithAmountsOverQuantity() {
        // Row 1 passes: 113.00 / 3 = 37.6667 and 100.00 / 3 = 33.3333 at four places. Row 2's
        // 37.00 does not match, and row 3 has quantity 0 and is not reported.
        data("""
                {"ap_invoice": [{"id": 1, "billno": "P", "entry": [
                  {"quantity": 3.0, "price": 33.3333, "pricetax": 37.6667, "e_amount": 100.00, "e_pricetaxtotal": 113.00},
                  {"quantity": 3.0, "price": 33.3333, "pricetax": 37.00, "e_amount": 100.00, "e_pricetaxtotal": 113.00},
                  {"quantity": 0.0, "price": 5.00, "e_amount": 100.00}]}]}
                """);
        assertEquals(List.of("P: 第2行：含税单价与价税合计/数量不一致，请检查。"),
                messages(validate("ap_invoice", "save", new BillPriceValidator())));
    }
}
