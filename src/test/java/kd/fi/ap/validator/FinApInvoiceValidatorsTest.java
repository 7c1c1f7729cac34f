/*
 * Tests validators over a payable bill's invoice rows (inventry). FinInvAmtValidator compares bill
 * and invoice totals and checks invoice occupancy, and FinApBillAnti4AssignValidator guards
 * rollback of assigned or collected invoices. AssginInvoiceValidator guards assigning invoices,
 * and AdjustDiffValidator guards adjusting a bill to its invoices. Fixtures are JSON fragments
 * joined into one document for data(), and bill(), invRow() and adjustBills() build the
 * adjust-difference bills. Expected messages start with the bill number and name the refused
 * operation.
 */
package kd.fi.ap.validator;

import static kd.fi.ap.OperationTestSupport.data;
import static kd.fi.ap.OperationTestSupport.messages;
import static kd.fi.ap.OperationTestSupport.option;
import static kd.fi.ap.OperationTestSupport.run;
import static kd.fi.ap.OperationTestSupport.validate;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;

class FinApInvoiceValidatorsTest {
    /**
     * Only org 100 has a parameter record, with ap_021 on; org 200 has none. Invoice 503 alone
     * carries invoicestatus "2".
     */
    private static final String ORGS = """
            "bos_org": [{"id": 100}, {"id": 200}],
            "arap_appparam": {"refs": {"org": "bos_org"}, "rows": [{"org": 100, "app": "ap", "ap_021": true}]},
            "ap_invoice": [{"id": 501, "billno": "INV-501"}, {"id": 502, "billno": "INV-502"}, {"id": 503, "billno": "INV-503", "invoicestatus": "2"}],
            """;

    @Test
    void invAmtHeaderMustEqualInvoiceRowsOnSave() {
        // OK's header of 113.00 = 100.00 + 13.00 matches its row for invoice 501 alone, and its
        // second row, for invoice 503, is left out of the sum, as the expectation shows. DIFF's
        // 120.00 and 107.00 stand against its row's 113.00 and 100.00.
        data("{" + ORGS + """
                "ap_finapbill": {"refs": {"org": "bos_org"}, "rows": [
                  {"id": 1, "billno": "OK", "org": 100, "iswrittenoff": true, "pricetaxtotal": 113.00, "amount": 100.00, "tax": 13.00,
                   "inventry": [{"invid": 501, "i_pricetaxtotal": 113.00, "i_amount": 100.00, "i_tax": 13.00},
                                {"invid": 503, "i_pricetaxtotal": 50.00, "i_amount": 44.25, "i_tax": 5.75}]},
                  {"id": 2, "billno": "DIFF", "org": 100, "iswrittenoff": true, "pricetaxtotal": 120.00, "amount": 107.00, "tax": 13.00,
                   "inventry": [{"invid": 502, "i_pricetaxtotal": 113.00, "i_amount": 100.00, "i_tax": 13.00}]}]}}
                """);
        assertEquals(List.of("DIFF: 本单与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许“审核”。"),
                messages(validate("ap_finapbill", "audit", new FinInvAmtValidator())));
        // Bills that pass go on through the operation, so OK ends audited with status C.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill").getString("billstatus"));
    }

    @Test
    void invAmtSubmitChecksOnlyOccupancyUnderTheOrgParameter() {
        // SHARED and NOPARAM both use invoice 501, but only SHARED, in org 100 with ap_021, is
        // reported. DIFF's header of 1.00 against its row's 113.00 goes unreported, so on submit
        // only occupancy is checked.
        data("{" + ORGS + """
                "ap_finapbill": {"refs": {"org": "bos_org"}, "rows": [
                  {"id": 1, "billno": "SHARED", "org": 100, "inventry": [{"invid": 501, "i_pricetaxtotal": 113.00}]},
                  {"id": 2, "billno": "DIFF", "org": 100, "pricetaxtotal": 1.00, "inventry": [{"invid": 502, "i_pricetaxtotal": 113.00}]},
                  {"id": 3, "billno": "NOPARAM", "org": 200, "inventry": [{"invid": 501, "i_pricetaxtotal": 113.00}]}]}}
                """);
        assertEquals(List.of("SHARED: 本单与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许“提交”。"),
                messages(validate("ap_finapbill", "submit", new FinInvAmtValidator())));
        // on save only written-off bills are checked
        assertEquals(List.of(), messages(validate("ap_finapbill", "save", new FinInvAmtValidator())));
    }

    @Test
    void antiAssignRefusesAssignedInvoicesUnderAp033() {
        // ap_033 is on for org 200 only, so ALLOWED may be rolled back with its assigned invoice
        // while ASSIGNED in org 100 is refused.
        data("""
                {"bos_org": [{"id": 100}, {"id": 200}],
                 "arap_appparam": {"refs": {"org": "bos_org"}, "rows": [{"org": 200, "app": "ap", "ap_033": true}]},
                 "ap_invoice": [{"id": 601}],
                 "ap_finapbill": {"refs": {"org": "bos_org"}, "rows": [
                  {"id": 1, "billno": "ASSIGNED", "billstatus": "C", "org": 100, "inventry": [{"invid": 601, "i_srctype": "assigninvoice"}]},
                  {"id": 2, "billno": "ALLOWED", "billstatus": "C", "org": 200, "inventry": [{"invid": 601, "i_srctype": "assigninvoice"}]}]}}
                """);
        assertEquals(List.of("ASSIGNED: 存在指定发票，请先取消指定。"),
                messages(validate("ap_finapbill", "unaudit", new FinApBillAnti4AssignValidator())));
    }

    @Test
    void antiAssignRefusesCollectedInvoicesInUseAndPendingExchanges() {
        // OK's collected invoice 603 is used by no other bill and its exchange record has status
        // C, so it passes. VOUCHER's invoice 601 already has a voucher, and COLLECTED's invoice
        // 602 also sits on BYINVOICE with i_srctype assignfinapbill. BYINVOICE itself is assigned
        // from the invoice side and has an exchange record still in status A.
        data("""
                {"bos_org": [{"id": 100}],
                 "ap_invoice": [{"id": 601, "isvoucher": true}, {"id": 602}, {"id": 603}],
                 "ap_replaceinvoice": {"refs": {"org": "bos_org"}, "rows": [
                  {"org": 100, "billstatus": "A", "sourcebilltype": "ap_finapbill", "sourcebillid": 4},
                  {"org": 100, "billstatus": "C", "sourcebilltype": "ap_finapbill", "sourcebillid": 1}]},
                 "ap_finapbill": {"refs": {"org": "bos_org"}, "rows": [
                  {"id": 1, "billno": "OK", "billstatus": "B", "org": 100, "inventry": [{"invid": 603, "i_srctype": "invoicecollect"}]},
                  {"id": 2, "billno": "VOUCHER", "billstatus": "B", "org": 100,
                   "inventry": [{"invid": 601, "i_srctype": "suppliercoordinate", "i_invoicecode": "C1", "i_invoiceno": "N1"}]},
                  {"id": 3, "billno": "COLLECTED", "billstatus": "B", "org": 100,
                   "inventry": [{"invid": 602, "i_srctype": "invoicecollect", "i_invoicecode": "C2", "i_invoiceno": "N2"}]},
                  {"id": 4, "billno": "BYINVOICE", "billstatus": "B", "org": 100, "inventry": [{"invid": 602, "i_srctype": "assignfinapbill"}]}]}}
                """);
        // The assigned-by-invoice check reports first, then the collected-invoice checks, with the
        // exchange-record check last, so one bill can appear twice.
        assertEquals(List.of("BYINVOICE: 已被收票单指定，请先从收票单处取消指定。",
                "VOUCHER: 撤销失败。由于发票代码C1，发票号码N1的收票单反审核失败：收票单已生成凭证，不允许操作",
                "COLLECTED: 撤销失败。由于发票代码C2，发票号码N2的收票单反审核失败：收票单已“指定应付”不能反审核，请先取消指定。",
                "BYINVOICE: 操作失败。存在未审核的换票记录，请通过“联查>查看换票记录”删除或审核换票记录后重试。"),
                messages(validate("ap_finapbill", "unsubmit", new FinApBillAnti4AssignValidator())));
    }

    /**
     * Org 100 alone has an er_invoicecloudconfig record, with identicalpartyinvcom "0". Invoice
     * 701 is audited and positive with seller S1, and 703 is audited with seller S2. Invoice 702
     * is unaudited, negative and already matched, with seller S2.
     */
    private static final String ASSIGN_DATA = """
            "bos_org": [{"id": 100}, {"id": 200}],
            "bd_supplier": [{"id": 1, "name": "S1"}],
            "er_invoicecloudconfig": {"refs": {"org": "bos_org"}, "rows": [{"org": 100, "identicalpartyinvcom": "0"}]},
            "ap_invoice": [{"id": 701, "billno": "INV-701", "billstatus": "C", "unrelatedamt": 30.00, "asstactname": "S1"},
              {"id": 702, "billno": "INV-702", "billstatus": "B", "unrelatedamt": -80.00, "asstactname": "S2", "ismatched": true},
              {"id": 703, "billno": "INV-703", "billstatus": "C", "unrelatedamt": 20.00, "asstactname": "S2"}],
            """;

    @Test
    void assignAutoModeChecksDirectionFromTheInvoiceRows() {
        // OK and OPPOSITE are in org 200, which has no config record. OPPOSITE has a negative
        // uninvoiced amount and rows on invoices of both signs, and is refused on direction alone.
        // SAME's supplier S1 matches invoice 701, while OTHER's does not match 703's seller S2.
        data("{" + ASSIGN_DATA + """
                "ap_finapbill": {"refs": {"org": "bos_org", "asstact": "bd_supplier"}, "rows": [
                  {"id": 1, "billno": "OK", "billstatus": "C", "org": 200, "uninvoicedamt": 10.00, "inventry": [{"invid": 701}]},
                  {"id": 2, "billno": "OPPOSITE", "billstatus": "C", "org": 200, "uninvoicedamt": -10.00,
                   "inventry": [{"invid": 701}, {"invid": 702, "i_usedamt": 5.00}]},
                  {"id": 3, "billno": "SAME", "billstatus": "C", "org": 100, "asstact": 1, "uninvoicedamt": 10.00, "inventry": [{"invid": 701}]},
                  {"id": 4, "billno": "OTHER", "billstatus": "C", "org": 100, "asstact": 1, "uninvoicedamt": 10.00, "inventry": [{"invid": 703}]}]}}
                """);
        // in org 100 each bill's counterparty is compared with its own invoices only
        assertEquals(List.of("OPPOSITE: 应付金额与发票价税合计方向不一致，操作失败。",
                "OTHER: 财务应付单“往来户”与收票单（编号：INV-703）“销方名称”不一致，不允许指定。"),
                messages(validate("ap_finapbill", "assign", new AssginInvoiceValidator())));
    }

    @Test
    void assignManualModeChecksBillsSupplierDirectionAndInvoices() {
        // The invPks option supplies the invoices, so MANUAL's empty invoice rows do not matter.
        // Invoice 701 passes every check, while 702 fails four, and all four are reported. DRAFT
        // is unaudited and is refused with that message alone.
        data("{" + ASSIGN_DATA + """
                "ap_finapbill": {"refs": {"org": "bos_org", "asstact": "bd_supplier"}, "rows": [
                  {"id": 1, "billno": "MANUAL", "billstatus": "C", "org": 100, "asstact": 1, "uninvoicedamt": 100.00, "inventry": []},
                  {"id": 2, "billno": "DRAFT", "billstatus": "A", "org": 200, "asstact": 1, "uninvoicedamt": 100.00}]}}
                """);
        assertEquals(List.of("DRAFT: 应付单“DRAFT”未审核，不允许指定发票。",
                "MANUAL: 财务应付单“往来户”与收票单（编号：INV-702）“销方名称”不一致，不允许指定。",
                "MANUAL: 财务应付单的未开票应付金额与所选收票单未关联金额的方向不一致，不允许指定。",
                "MANUAL: 收票单“INV-702”已存在匹配记录，不允许进行“指定应付”操作。",
                "MANUAL: 收票单“INV-702”未审核，不允许指定应付。"),
                messages(run("ap_finapbill", "assign", option("invPks", "[701,702]"), List.of(), new AssginInvoiceValidator())));
    }

    /**
     * Every switch is on for org 100, with a tolerance of 1.00. The fragment leaves the payable
     * rows array open for adjustBills to fill and close. Its "fields" entry names
     * preentry.y_settleamt, which the PREPAID bill uses.
     */
    private static final String ADJUST_DATA = """
            "bos_org": [{"id": 100}],
            "arap_appparam": {"refs": {"org": "bos_org"}, "rows": [
              {"org": 100, "app": "ap", "ap_021": true, "ap_016": true, "invadjustdiff": true, "invadjusttolerance": 1.00}]},
            "ap_invoice": [{"id": 801, "billno": "INV-801", "pricetaxtotal": 113.01, "amount": 100.01, "tax": 13.00},
              {"id": 802, "billno": "INV-802", "pricetaxtotal": 120.00, "amount": 106.19, "tax": 13.81},
              {"id": 803, "billno": "INV-803", "pricetaxtotal": 113.00, "amount": 100.00, "tax": 12.00},
              {"id": 804, "billno": "INV-804", "pricetaxtotal": -0.30, "amount": -0.27, "tax": -0.03},
              {"id": 805, "billno": "INV-805", "pricetaxtotal": 113.01, "amount": 100.01, "tax": 13.00}],
            "ap_finapbill": {"refs": {"org": "bos_org"}, "fields": ["preentry.y_settleamt"], "rows": [
            """;

    /** A bill of 113.00 = 100.00 + 13.00 in one detail row: header fields, its detail row's fields, its invoice rows. */
    private static String bill(String head, String detail, String invoiceRows) {
        // head is spliced in after the header fields and detail inside the detail row, so head
        // must begin with a field and detail with a comma or be empty.
        return "{\"org\": 100, \"pricetaxtotal\": 113.00, \"amount\": 100.00, \"tax\": 13.00, " + head
                + ", \"detailentry\": [{\"quantity\": 1, \"e_pricetaxtotal\": 113.00, \"e_amount\": 100.00, \"e_tax\": 13.00" + detail
                + "}], \"inventry\": [" + invoiceRows + "]}";
    }

    /**
     * amounts is appended as is, so it must start with a comma or be empty; every row is marked as
     * a collected invoice.
     */
    private static String invRow(long invId, String amounts) {
        return "{\"invid\": " + invId + ", \"i_srctype\": \"invoicecollect\"" + amounts + "}";
    }

    private static void adjustBills(String... bills) {
        // Joins the bills with commas and closes the rows array, the payable table and the
        // document that ADJUST_DATA opens.
        data("{" + ADJUST_DATA + String.join(",", bills) + "]}}");
    }

    /**
     * Copies invoice 801's three totals onto a row so that the row agrees with its invoice.
     */
    private static final String AMOUNTS_801 = ", \"i_pricetaxtotal\": 113.01, \"i_amount\": 100.01, \"i_tax\": 13.00";

    @Test
    void adjustDiffSubmitRefusesDifferencesBeyondTheTolerance() {
        // the org's parameter record leaves out ap_021 and ap_016: they read as false, the tolerance still applies
        data(("{" + ADJUST_DATA + bill("\"billno\": \"OK\"", "", invRow(801, AMOUNTS_801)) + "," + bill("\"billno\": \"OUT\"", "", invRow(802, "")) + "]}}")
                .replace("\"ap_021\": true, \"ap_016\": true, ", ""));
        assertEquals(List.of("OUT: “提交”失败。应付与发票的金额、税额、价税合计差额已超过容差范围，应付无法按发票自动调整。"),
                messages(validate("ap_finapbill", "submit", new AdjustDiffValidator())));
    }

    @Test
    void adjustDiffSubmitChecksOccupancyInvoiceRowsAndPrepaidRows() {
        // SHARED and ALSO both use invoice 803, so each is reported. ROWS's row says 113.00 for
        // invoice 801, whose total is 113.01. PREPAID would be adjusted to invoice 805's 113.01,
        // which is below its prepaid row's 113.02.
        adjustBills(bill("\"billno\": \"SHARED\"", "", invRow(803, "")), bill("\"billno\": \"ALSO\"", "", invRow(803, "")),
                bill("\"billno\": \"ROWS\"", "", invRow(801, ", \"i_pricetaxtotal\": 113.00")),
                bill("\"billno\": \"PREPAID\", \"preentry\": [{\"y_settleamt\": 113.02}]", "", invRow(805, AMOUNTS_801)));
        assertEquals(List.of("SHARED: “提交”失败。收票单“INV-803”同时被多张应付单占用，应付无法按发票自动调整。",
                "ALSO: “提交”失败。收票单“INV-803”同时被多张应付单占用，应付无法按发票自动调整。",
                "ROWS: 本单与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许提交。",
                "PREPAID: 单据将根据发票调差，调差后的可结算金额（应付金额）将小于预付行的本次结算金额，提交失败。"),
                messages(validate("ap_finapbill", "submit", new AdjustDiffValidator())));
    }

    @Test
    void adjustDiffRefusesRollbackOfSettledBillsAndBrokenRows() {
        // Deleting invoice 801 is refused only for SETTLED, which is settled and carries
        // adjustment amounts on its detail row. NOTADJUSTED is settled too but carries no
        // adjustment amounts.
        adjustBills(bill("\"billno\": \"SETTLED\", \"billstatus\": \"C\", \"settleamount\": 10.00",
                        ", \"e_adjpricetax\": 0.01, \"e_adjamount\": 0.01", invRow(801, "")),
                bill("\"billno\": \"NOTADJUSTED\", \"billstatus\": \"C\", \"settleamount\": 10.00", "", invRow(801, "")));
        assertEquals(List.of("SETTLED: 应付单已根据发票调差且已结算，不允许删除发票。若发票错误，请先反结算再操作，或请撤销单据。"),
                messages(run("ap_finapbill", "deleteinventry", option("invPk", "801"), List.of(), new AdjustDiffValidator())));
        // Invoice 803 gives 100.00 + 12.00 = 112.00 against 113.00, which breaks IDENTITY's
        // amount-plus-tax identity. For SIGN, "113.00" must be replaced before "13.00", which it
        // contains; the bill becomes 0.50 = 0.44 + 0.06 with quantity 1. Adjusting it toward
        // invoice 804's -0.30 would turn its amounts negative against a positive quantity.
        adjustBills(bill("\"billno\": \"IDENTITY\"", "", invRow(803, "")),
                bill("\"billno\": \"SIGN\"", "", invRow(804, "")).replace("113.00", "0.50").replace("100.00", "0.44").replace("13.00", "0.06"));
        assertEquals(List.of("IDENTITY: 根据发票调整应付失败，调整后第1行金额+税额将不等于应付金额。请检查应付单与对应收票单的数据是否满足以上恒等式。请按恒等式修改后再操作。",
                "SIGN: 根据发票调整应付失败，调整后第1行数量、税额、金额、应付金额的方向将不一致。操作失败。"),
                messages(validate("ap_finapbill", "invdiffadjust", new AdjustDiffValidator())));
    }
}
