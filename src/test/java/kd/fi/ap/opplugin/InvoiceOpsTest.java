/*
 * Tests the save, submit and test operation plugins of payable invoices, on data built from HEAD
 * and the row template. Save is checked for rounding, base amounts, unmatched amounts, rows in
 * kdtx_registration and appended totals. Submit is checked for invoice type sync, the status
 * check, image-pull registration, and a tolerance breach that fails the whole batch. The test
 * operation is checked for pushing purchase-in rows into a payable bill.
 */
package kd.fi.ap.opplugin;

import static kd.fi.ap.OperationTestSupport.data;
import static kd.fi.ap.OperationTestSupport.messages;
import static kd.fi.ap.OperationTestSupport.option;
import static kd.fi.ap.OperationTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class InvoiceOpsTest {
    /**
     * Ends inside the open ap_invoice rows array, so callers append comma-joined row(...) strings
     * and close with "]}}".
     */
    private static final String HEAD = """
            "bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}],
            "bd_invoicetype": [{"id": 11, "number": "004"}, {"id": 12, "number": "026"}],
            "ap_invoice": {"refs": {"currency": "bd_currency", "basecurrency": "bd_currency", "invoicetypef7": "bd_invoicetype"}, "rows": [
            """;

    /**
     * Every row is A in currency 1 with exchangerate 2.0 and 11.30 = 10.00 + 1.30, and fields,
     * when not empty, must end with a comma. A key in fields appears twice in the JSON; for OK,
     * the later amount 10.004 is the one read, as amountbase shows.
     */
    private static String row(long id, String billno, String fields, String price, String entryTotal) {
        return "{\"id\": " + id + ", \"billno\": \"" + billno + "\", \"billstatus\": \"A\", \"currency\": 1, \"basecurrency\": 1, "
                + "\"exchangerate\": 2.0, \"pricetaxtotal\": 11.30, \"amount\": 10.00, \"tax\": 1.30, " + fields
                + "\"entry\": [{\"quantity\": 1.0, \"price\": " + price + ", \"e_amount\": 10.00, \"e_tax\": 1.30, \"e_pricetaxtotal\": "
                + entryTotal + ", \"e_pricetaxtotalbase\": 22.60}]}";
    }

    private static List<String> registrations() {
        return QueryServiceHelper.query("kdtx_registration", "bizentity, businessids", null).stream()
                .map(r -> r.getString("bizentity") + " " + r.getString("businessids")).collect(Collectors.toList());
    }

    private static DynamicObject invoice(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "ap_invoice");
    }

    @Test
    void saveRepairsRoundsRegistersAndAppends() {
        data("{" + HEAD + row(1, "OK", "\"amount\": 10.004, \"serialno\": \"SN1\", \"invoiceno\": \"N1\", \"invoicecode\": \"C1\",", "10.00", "11.30") + ","
                + row(2, "BADPRICE", "", "9.00", "11.30") + "]}}");
        OperationResult result = run("ap_invoice", "save", null, List.of(new InvoiceSaveOp()));
        // BADPRICE's price 9.00 differs from amount/quantity = 10.00/1.0.
        assertEquals(List.of("BADPRICE: 第1行：单价与金额/数量不一致，请检查。"), messages(result));
        DynamicObject ok = invoice(1);
        // 10.004 is saved as 10.00, but amountbase 20.01 comes from the unrounded 10.004 × 2.0 =
        // 20.008.
        assertEquals(new BigDecimal("10.00"), ok.getBigDecimal("amount"));
        assertEquals(new BigDecimal("20.01"), ok.getBigDecimal("amountbase"));
        // 22.60 is 11.30 × 2.0 and also the row's base total; unrelatedamt and e_unmatchamt start
        // at the full 11.30.
        assertEquals(new BigDecimal("22.60"), ok.getBigDecimal("pricetaxtotalbase"));
        assertEquals(new BigDecimal("11.30"), ok.getBigDecimal("unrelatedamt"));
        assertEquals(new BigDecimal("11.30"), ok.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unmatchamt"));
        // One registration, for id 1 only.
        assertEquals(List.of("ap_employinvcloud [1]"), registrations());

        // appended saves add the cached header totals of the earlier saves, but not those of a save that rolled back
        data("{" + HEAD + row(71, "APPEND", "", "10.00", "11.30") + "]}}");
        run("ap_invoice", "save", option("bos_save_appendentryrows", "true"), List.of(new InvoiceSaveOp()));
        // Makes the second save fail after InvoiceSaveOp has run.
        AbstractOperationServicePlugIn failing = new AbstractOperationServicePlugIn() {
            @Override
            public void endOperationTransaction(EndOperationTransactionArgs e) {
                throw new KDBizException("failed");
            }
        };
        assertFalse(run("ap_invoice", "save", option("bos_save_appendentryrows", "true"), List.of(new InvoiceSaveOp(), failing)).isSuccess());
        run("ap_invoice", "save", option("bos_save_appendentryrows", "true"), List.of(new InvoiceSaveOp()));
        // The first and third saves give 11.30 + 11.30 = 22.60 and 10.00 + 10.00 = 20.00; counting
        // the failed one as well would give 33.90 and 30.00.
        assertEquals(new BigDecimal("22.60"), invoice(71).getBigDecimal("pricetaxtotal"));
        assertEquals(new BigDecimal("20.00"), invoice(71).getBigDecimal("amount"));
    }

    @Test
    void submitSyncsInvoiceTypeAndRegistersImagePull() {
        // TEXT has only the text invoicetype "1", REF only invoicetypef7 12, and DONE is already
        // B.
        data("{\"arap_stdconfig\": [{\"key\": \"pullimagexh\", \"value\": \"true\"}]," + HEAD
                + row(1, "TEXT", "\"invoicetype\": \"1\", \"serialno\": \"SN1\",", "10.00", "11.30") + ","
                + row(2, "REF", "\"invoicetypef7\": 12,", "10.00", "11.30") + ","
                + row(3, "DONE", "\"billstatus\": \"B\",", "10.00", "11.30") + "]}}");
        OperationResult result = run("ap_invoice", "submit", option("finBillno", "AP-1"), List.of(new InvoiceSubmitOp()));
        // DONE is refused while TEXT and REF still submit.
        assertEquals(List.of("DONE: 只有暂存状态的收票单才能提交。"), messages(result));
        // TEXT's "1" fills invoicetypef7 with 11 (number 004), and REF's 12 (number 026) fills
        // invoicetype with "3".
        assertEquals(11L, invoice(1).getLong("invoicetypef7"));
        assertEquals("3", invoice(2).getString("invoicetype"));
        assertEquals("B", invoice(2).getString("billstatus"));
        // Image pull is registered only for TEXT, the one submitted row that has a serialno.
        assertEquals(List.of("ap_pullinvimage [1]"), registrations());
    }

    @Test
    void submitFailsWholeWhenBusinessAmountsLeaveTolerance() {
        // With tolerance 0.05, NEAR's 11.34 is 0.04 away from 10.00 + 1.30 = 11.30 and passes,
        // while FAR's 11.40 is 0.10 away and fails.
        data("{\"arap_stdconfig\": [{\"key\": \"pullimagexh\", \"value\": \"true\"}, {\"key\": \"busamttolerance\", \"value\": \"0.05\"}],"
                + HEAD + row(1, "NEAR", "\"serialno\": \"SN1\",", "10.00", "11.34") + ","
                + row(2, "FAR", "", "10.00", "11.40") + "]}}");
        OperationResult result = run("ap_invoice", "submit", null, List.of(new InvoiceSubmitOp()));
        // One bill outside the tolerance fails the whole operation, so NEAR also stays A and
        // nothing is registered.
        assertFalse(result.isSuccess());
        assertEquals("收票单FAR第1行：价税合计与金额、税额之和的差额超出容差0.05。", result.getMessage());
        assertEquals("A", invoice(1).getString("billstatus"));
        assertEquals(List.of(), registrations());
    }

    @Test
    void testOpPushesPurchaseInLinesToAPayableBill() {
        // Declares ap_finapbill with two entry fields and no rows, and one invoice so that save
        // has a bill to run on.
        String payable = "\"ap_finapbill\": {\"fields\": [\"detailentry.e_srcentryid\", \"inventry.i_serialno\"]}, \"ap_invoice\": [{\"id\": 1}]";
        data("{" + payable + ", \"im_purinbill\": [{\"id\": 2363319105110418432, \"org\": 100, \"billentry\": [{\"id\": 2363319105110541312}]}]}");
        assertEquals(List.of(), messages(run("ap_invoice", "save", null, List.of(new InvoiceTestOp()))));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(562850542418677760L, "ap_finapbill");
        DynamicObject detail = bill.getDynamicObjectCollection("detailentry").get(0);
        // The payable row points back to the purchase-in row, and org 100 is copied from the
        // purchase-in bill.
        assertEquals(2363319105110541312L, detail.getLong("e_srcentryid"));
        assertEquals(new BigDecimal("26.5487"), detail.getBigDecimal("price"));
        assertEquals(new BigDecimal("30.0000000000"), bill.getBigDecimal("pricetaxtotal"));
        assertEquals(100L, bill.getLong("org"));
        assertEquals("invcloud", bill.getDynamicObjectCollection("inventry").get(0).getString("i_srctype"));

        // With the purchase-in row now id 5, the row that is expected is missing, and the push
        // fails with a message naming both ids.
        data("{" + payable + ", \"im_purinbill\": [{\"id\": 2363319105110418432, \"billentry\": [{\"id\": 5}]}]}");
        assertEquals("源单2363319105110418432分录2363319105110541312不存在，不能下推应付。",
                run("ap_invoice", "save", null, List.of(new InvoiceTestOp())).getMessage());
    }
}
