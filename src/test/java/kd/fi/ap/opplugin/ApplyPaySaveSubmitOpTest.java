/*
 * Tests the save and submit plugins of payment applications. Save runs twice with
 * bos_save_appendentryrows on a freshly reloaded bill, to show that header amounts add up across
 * appended saves and that the payee name and bank come from the supplier. Submit runs once with a
 * large amount and payment control on, collecting every refusal. It runs again with a small amount
 * and control off, showing that the bill submits, fields are filled and the appendentryrows cache
 * entry of MANY is removed.
 */
package kd.fi.ap.opplugin;

import static kd.fi.ap.OperationTestSupport.data;
import static kd.fi.ap.OperationTestSupport.messages;
import static kd.fi.ap.OperationTestSupport.option;
import static kd.fi.ap.OperationTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.excecontrol.IExecCtrlService;

class ApplyPaySaveSubmitOpTest {
    /**
     * Supplier 201 is enabled with one default bank account; 202 is disabled and on payment hold,
     * so save and submit each refuse bills that use it.
     */
    private static final String SUPPLIERS = """
            "bd_supplier": [{"id": 201, "number": "S1", "name": "Supplier A", "enable": true, "payhold": false,
               "entry_bank": [{"bankaccount": "6222-1", "bank": 801, "isdefault_bank": true}]},
              {"id": 202, "number": "S2", "name": "Supplier B", "enable": false, "payhold": true}],
            """;

    /**
     * Each call reloads the store, so the second call starts again from the seeded bill with a new
     * amount. The running total therefore has to pass between saves through the appendentryrows
     * cache entry that the test clears first.
     */
    private static void saveAppended(String applyAmount) {
        data("{" + SUPPLIERS + """
                "ap_payapply": {"refs": {"entry.e_asstact": "bd_supplier"}, "rows": [
                  {"id": 7001, "billno": "IMP", "billsrctype": "3", "applyamount": %s,
                   "entry": [{"e_asstacttype": "bd_supplier", "e_asstact": 201, "e_applyamount": %s}]},
                  {"id": 7002, "billno": "OFF", "entry": [{"e_asstacttype": "bd_supplier", "e_asstact": 202}]}]}}
                """.formatted(applyAmount, applyAmount));
        // Each save refuses OFF because supplier 202 is disabled, and saves IMP.
        assertEquals(List.of("OFF: 分录“entry”第1行：“e_asstact”引用的基础资料“S2”已禁用，请检查。"),
                messages(run("ap_payapply", "save", option("bos_save_appendentryrows", "true"), List.of(new ApplyPaySaveOp()))));
    }

    @Test
    void saveFillsImportedPayeeAndAddsUpAppendedHeaderAmounts() {
        // Drops any cached totals for bill 7001 left over from an earlier run, which would
        // otherwise add to 100.00 + 50.00.
        ConfigCache.remove("appendentryrows", "7001");
        saveAppended("100.00");
        saveAppended("50.00");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(7001L, "ap_payapply");
        // 100.00 from the first save plus 50.00 from the second gives 150.00, and approvalamount
        // follows applyamount.
        assertEquals(new BigDecimal("150.00"), bill.getBigDecimal("applyamount"));
        assertEquals(new BigDecimal("150.00"), bill.getBigDecimal("approvalamount"));
        DynamicObject row = bill.getDynamicObjectCollection("entry").get(0);
        // IMP, with billsrctype 3, gets the name of supplier 201 and its default bank account and
        // bank.
        assertEquals("Supplier A", row.getString("e_asstactname"));
        assertEquals("6222-1", row.getString("e_assacct"));
        assertEquals(801L, row.getLong("e_bebank"));
    }

    /** 控付服务：拒绝申请金额超过 1000 的单据 */
    public static class PaymentCtrlService implements IExecCtrlService<Object> {
        /**
         * The cast only works when the caller passes a DynamicObject[] as the whole varargs array.
         * A bill whose applyamount is above 1000 adds "<billno> 超过控付额度", while exactly 1000
         * passes; the list is returned cast to the caller's type.
         */
        @Override
        @SuppressWarnings("unchecked")
        public <T> T execute(Object... param) {
            List<String> messages = new ArrayList<>();
            for (DynamicObject bill : (DynamicObject[]) param) {
                if (bill.getBigDecimal("applyamount").compareTo(new BigDecimal(1000)) > 0) {
                    messages.add(bill.getString("billno") + " 超过控付额度");
                }
            }
            return (T) messages;
        }
    }

    /**
     * bigAmount goes into SRC's header and row amounts, ctrlEnabled switches the control rule that
     * names PaymentCtrlService, and rows sets how many empty rows MANY has.
     */
    private static String submitData(String bigAmount, boolean ctrlEnabled, int rows) {
        // For example, rows = 2 gives "{},{}" inside MANY's entry array.
        String many = String.join(",", java.util.Collections.nCopies(rows, "{}"));
        // settleorg is declared mandatory, and BAD both lacks it and has a 9.00 row against a
        // 10.00 header.
        return "{" + SUPPLIERS + """
                "arap_stdconfig": [{"key": "forcevalidateamt", "value": "true"}],
                "arap_execcontrol": [{"number": "SZJK-PRE-0079", "enable": %s, "service": "%s"}],
                "ap_payapply": {"mustinput": ["settleorg"], "rows": [
                  {"id": 8001, "billno": "SRC", "billstatus": "A", "settleorg": 1, "sourcebilltype": "pm_purorderbill", "applyamount": %s,
                   "entry": [{"e_asstacttype": "bd_supplier", "e_asstact": 201, "e_payamount": %s, "e_applyamount": %s}]},
                  {"id": 8002, "billno": "HOLD", "settleorg": 1, "applyamount": 10.00,
                   "entry": [{"e_asstacttype": "bd_supplier", "e_asstact": 202, "e_payamount": 10.00, "e_applyamount": 10.00}]},
                  {"id": 8003, "billno": "BAD", "applyamount": 10.00, "entry": [{"e_applyamount": 9.00}]},
                  {"id": 8004, "billno": "MANY", "settleorg": 1, "entry": [%s]}]}}
                """.formatted(ctrlEnabled, PaymentCtrlService.class.getName(), bigAmount, bigAmount, bigAmount, many);
    }

    @Test
    void submitRunsItsValidatorsPaymentControlAndDropsCacheOfLargeBills() {
        data(submitData("2000.00", true, 1));
        // BAD is refused twice (9.00 against 10.00, and no settleorg), and HOLD is refused for
        // supplier 202's payment hold. SRC, at 2000.00, passes the validators but is stopped by
        // the control service, whose message has no title or pk.
        assertEquals(List.of("BAD: 表头的“申请金额”与分录的“申请金额”总和不相等，请检查。",
                "HOLD: 收款人“Supplier B”已暂停付款，不允许提交。",
                "BAD: “settleorg”为必录项，请填写。",
                "null: SRC 超过控付额度"), messages(run("ap_payapply", "submit", null, List.of(new ApplyPaySubmitOp()))));
        // The control refusal keeps SRC at A.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(8001L, "ap_payapply").getString("billstatus"));

        // 500.00 is under the 1000 limit and control is off anyway; MANY gets 2001 empty rows.
        data(submitData("500.00", false, 2001));
        // Seeds a cache entry for MANY, which the submit is expected to remove.
        ConfigCache.put("appendentryrows", "8004", "{}");
        run("ap_payapply", "submit", null, List.of(new ApplyPaySubmitOp()));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(8001L, "ap_payapply");
        // SRC submits to B, billsrctype becomes 2, and the row's approved amount takes the 500.00
        // applied.
        assertEquals("B", bill.getString("billstatus"));
        assertEquals("2", bill.getString("billsrctype"));
        assertEquals(new BigDecimal("500.00"), bill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_approvedamt"));
        assertNull(ConfigCache.get("appendentryrows", "8004", String.class));
    }
}
