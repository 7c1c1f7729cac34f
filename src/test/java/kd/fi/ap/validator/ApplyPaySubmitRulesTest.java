/*
 * Tests amount validators on stored bills. RowAndHeaderRules is a test subclass of
 * AbstractBillSubmitAmountValidator that declares one per-row rule and one header base-currency
 * rule on ap_invoice. PayApplyExcessValidator and PayApplyInvoiceValidator are tested on pay
 * applies that share one source payable bill. Each case asserts the exact messages, prefixed by
 * bill number.
 */
package kd.fi.ap.validator;

import static kd.fi.ap.OperationTestSupport.data;
import static kd.fi.ap.OperationTestSupport.messages;
import static kd.fi.ap.OperationTestSupport.validate;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.arapcommon.validator.PayApplyExcessValidator;
import kd.fi.arapcommon.validator.amount.AbstractBillSubmitAmountValidator;
import kd.fi.arapcommon.validator.amount.AmountValidator;
import kd.fi.arapcommon.validator.amount.ValidateAndCorrectParam;

class ApplyPaySubmitRulesTest {

    /** 分录行规则（仅已保存单据）、表头本位币规则 */
    static class RowAndHeaderRules extends AbstractBillSubmitAmountValidator {
        @Override
        protected List<String> entryKeys() {
            // The entry collections the base class walks for row rules.
            return List.of("entry");
        }

        @Override
        protected Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam() {
            // isInDataBase limits the row rule to bills already saved. Both test bills are stored,
            // so it applies: the test expects the 3.00 row to fail and the 0.00 rows to pass.
            return isInDataBase ? Map.of("entry", List.of(ValidateAndCorrectParam.New().setSrcKey("e_relatedamt").setValidateInfo("关联金额应为0"))) : Map.of();
        }

        @Override
        protected Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam() {
            // No sum-over-rows rules.
            return Map.of();
        }

        @Override
        protected List<ValidateAndCorrectParam> buildTotalValidateParam() {
            // Checks amount against amountbase with the not-null, local-amount-not-zero strategy.
            // OK, with amount 0 and no amountbase, is expected to pass, while BAD, with 5 and a
            // base of 0, fails.
            return List.of(ValidateAndCorrectParam.New().setSrcKey("amount").setTarKeys(new String[] {"amountbase"})
                    .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance()).setValidateInfo("本位币不应为0"));
        }
    }

    @Test
    void amountRulesPerRowAndOnHeader() {
        data("""
                {"ap_invoice": [
                  {"id": 1, "billno": "OK", "amount": 0.00, "entry": [{"e_relatedamt": 0.00}]},
                  {"id": 2, "billno": "BAD", "amount": 5.00, "amountbase": 0.00, "entry": [{"e_relatedamt": 0.00}, {"e_relatedamt": 3.00}]}]}
                """);
        // The row number in the message is 1-based, and the row message comes before the header
        // message.
        assertEquals(List.of("BAD: 分录第2行：关联金额应为0", "BAD: 本位币不应为0"), messages(validate("ap_invoice", "submit", new RowAndHeaderRules())));
    }

    @Test
    void applyWithinSourceUnsettledAndInvoicesOfThePayee() {
        // All three applies draw on payable AP-1, which has 500 unsettled. Only SECOND is expected
        // to be refused. Its invoice rows are 602, whose counterparty 999 is not payee 201, and
        // 603, which is not stored.
        data("""
                {"ap_finapbill": [{"id": 501, "billno": "AP-1", "unsettleamount": 500.00}],
                 "ap_invoice": [{"id": 601, "invoiceno": "INV-1", "asstact": 201}, {"id": 602, "invoiceno": "INV-2", "asstact": 999}],
                 "ap_payapply": [
                  {"id": 1, "billno": "FIRST", "sourcebilltype": "ap_finapbill", "sourcebillid": 501, "applyamount": 300.00,
                   "approvalamount": 300.00, "entry": [{"e_asstact": 201}], "inventry": [{"invid": 601}]},
                  {"id": 2, "billno": "SECOND", "sourcebilltype": "ap_finapbill", "sourcebillid": 501, "applyamount": 250.00,
                   "entry": [{"e_asstact": 201}], "inventry": [{"invid": 602}, {"invid": 603}]},
                  {"id": 3, "billno": "THIRD", "sourcebilltype": "ap_finapbill", "sourcebillid": 501, "applyamount": 200.00,
                   "entry": [{"e_asstact": 201}]}]}
                """);
        assertEquals(List.of("SECOND: 申请金额或核准金额超过源应付单“AP-1”的未结算金额500.00，请检查。"),
                messages(validate("ap_payapply", "submit", new PayApplyExcessValidator())));
        assertEquals(List.of("SECOND: 发票明细第1行的发票“INV-2”的往来单位不是本单的收款人，请检查。",
                "SECOND: 发票明细第2行关联的发票不存在，请检查。"), messages(validate("ap_payapply", "submit", new PayApplyInvoiceValidator())));
    }
}
