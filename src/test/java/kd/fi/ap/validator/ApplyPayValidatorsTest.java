/*
 * Tests several pay apply validators one at a time through validate, plus one full closepay run.
 * The checks cover the base rate when both currencies are set, expected pay dates against the
 * apply date and today, whole-bill close when a row is fully paid, and the sign and bound rules on
 * approved and apply amounts. One case also shows a config row switching off part of the rules.
 * Expectations are the exact messages, prefixed by bill number.
 */
package kd.fi.ap.validator;

import static kd.fi.ap.OperationTestSupport.data;
import static kd.fi.ap.OperationTestSupport.messages;
import static kd.fi.ap.OperationTestSupport.option;
import static kd.fi.ap.OperationTestSupport.run;
import static kd.fi.ap.OperationTestSupport.validate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ApplyPayValidatorsTest {
    /**
     * Ends with a comma so it can be spliced ahead of the bills inside braces.
     */
    private static final String CURRENCIES = """
            "bd_currency": [{"id": 1, "number": "CNY"}, {"id": 2, "number": "USD"}],
            """;

    @Test
    void baseRateMustBeSetWhenBothCurrenciesAre() {
        // OK has both currencies and a rate. NORATE has both currencies but a rate of 0. NOCUR
        // lacks a base currency, so its zero rate is not expected to be reported.
        data("{" + CURRENCIES + """
                "ap_payapply": {"refs": {"settlecurrency": "bd_currency", "basecurrency": "bd_currency"}, "rows": [
                  {"id": 1, "billno": "OK", "billstatus": "A", "settlecurrency": 2, "basecurrency": 1, "baserate": 7.1},
                  {"id": 2, "billno": "NORATE", "billstatus": "A", "settlecurrency": 2, "basecurrency": 1, "baserate": 0.00},
                  {"id": 3, "billno": "NOCUR", "billstatus": "A", "settlecurrency": 2, "baserate": 0}]}}
                """);
        OperationResult result = validate("ap_payapply", "submit", new ApplyPaySubmitBaseAmtValidator());
        assertEquals(List.of("NORATE: “结算币_本位币汇率”不能为空。"), messages(result));
        // The bill that passes goes on through submit to status B, while the refused one stays in
        // A.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(1L, "ap_payapply").getString("billstatus"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(2L, "ap_payapply").getString("billstatus"));
    }

    @Test
    void expectedPayDateNotBeforeApplyDateOrToday() {
        // A row with no date is allowed. ONE's only row is dated before its apply date. TWO's
        // second row, 2099-01-01, is before its 2099-02-01 apply date. The expected text names no
        // row for ONE's single-row bill and names row 2 for TWO.
        data("""
                {"ap_payapply": [
                  {"id": 1, "billno": "OK", "applydate": "2026-01-05", "entry": [{"e_expaydate": "2099-01-01"}, {}]},
                  {"id": 2, "billno": "ONE", "applydate": "2026-01-05", "entry": [{"e_expaydate": "2020-01-01"}]},
                  {"id": 3, "billno": "TWO", "applydate": "2099-02-01", "entry": [{"e_expaydate": "2099-03-01"}, {"e_expaydate": "2099-01-01"}]}]}
                """);
        assertEquals(List.of("ONE: 期望付款日应该为空或者同时不小于申请日期和当前系统日期，请修复后重新操作。",
                "TWO: “明细”第“2”行，期望付款日应该为空或者同时不小于申请日期和当前系统日期，请修复后重新操作。"),
                messages(validate("ap_payapply", "submit", new ApplyPayExpayDateValidator())));
    }

    @Test
    void wholeCloseRefusedWhenARowIsFullyPaid() {
        // PAID's second row is a red row whose paid amount equals its approved -50, so it is fully
        // paid. OPEN has paid only 40 of 100.
        data("""
                {"ap_payapply": [
                  {"id": 1, "billno": "OPEN", "entry": [{"e_approvedamt": 100, "e_paidamt": 40}]},
                  {"id": 2, "billno": "PAID", "entry": [{"e_approvedamt": 100, "e_paidamt": 40}, {"e_approvedamt": -50, "e_paidamt": -50}]}]}
                """);
        assertEquals(List.of("PAID: 明细第[2]行已完全付款，不允许整单关闭。"),
                messages(validate("ap_payapply", "closepay", new ApplyPayManualCloseValidator())));
        // When the selectrows option closes only selected rows, the whole-close rule is expected
        // not to refuse.
        OperationResult selected = run("ap_payapply", "closepay", option("selectrows", "[1]"), List.of(), new ApplyPayManualCloseValidator());
        assertTrue(selected.isSuccess());
    }

    @Test
    void approvedAndApplyAmountsWithinTheirBounds() {
        // OK is a red bill with negative amounts throughout. BAD mixes signs between header and
        // rows so that each bound rule fires once.
        String bills = """
                "ap_payapply": [
                  {"id": 1, "billno": "OK", "applyamount": -100, "approvalamount": -100, "appseleamount": 100, "aprseleamount": 0,
                   "entry": [{"e_payamount": -100, "e_applyamount": -100, "e_approvedamt": -60}]},
                  {"id": 2, "billno": "BAD", "applyamount": 100, "approvalamount": 120, "appseleamount": -100, "aprseleamount": 10,
                   "entry": [{"e_payamount": 50, "e_applyamount": 60, "e_approvedamt": 70, "e_appseleamount": 10, "e_approvedseleamt": -1},
                             {"e_payamount": -50, "e_applyamount": 10, "e_approvedamt": 0}]}]
                """;
        data("{" + bills + "}");
        OperationResult result = validate("ap_payapply", "submit", new ApplyPaySubmit4RedRowValidator());
        assertFalse(result.isSuccess());
        // Header messages come first and row messages follow. Row 2 (payable -50, apply 10) breaks
        // the red-row form of the apply rule.
        assertEquals(List.of("BAD: 金额信息面板的核准金额应大于等于0并且小于等于申请金额，请检查。",
                "BAD: 金额信息面板的核准金额折结算币应大于等于申请金额折结算币并且小于等于0，请检查。",
                "BAD: 明细第1行，核准金额应大于等于0并且小于等于申请金额，请检查。",
                "BAD: 明细第1行，核准金额折结算币应大于等于0并且小于等于申请金额折结算币，请检查。",
                "BAD: 明细第1行，申请金额应大于0并且小于等于应付金额，请检查。",
                "BAD: 明细第2行，申请金额应大于等于应付金额并且小于等于0，请修改。"), messages(result));
        // isnotcheckapplyamt "true" in the store turns off only the apply-versus-payable rules
        data("{\"arap_stdconfig\": [{\"key\": \"isnotcheckapplyamt\", \"value\": \"true\"}]," + bills + "}");
        // With the config set, the two apply-versus-payable row messages drop, and 6 messages
        // become 4.
        assertEquals(4, messages(validate("ap_payapply", "submit", new ApplyPaySubmit4RedRowValidator())).size());
    }
}
