/*
 * Supplies the amount rules that the inherited submit check applies to invoice bills, which have a
 * single entry collection named entry. The base class calls the three builder methods to get rules
 * for each entry row, for entry sums against header fields, and for header fields alone. Each rule
 * names a source field, the fields it is compared with, a strategy, and the message shown on
 * failure. The header-versus-entry-sum rules are built through validateAndCorrectParam, which lets
 * them pass for overseas invoice types; the other rules keep the strategy set here or the one
 * New() provides.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.validator.amount.AbstractBillSubmitAmountValidator;
import kd.fi.arapcommon.validator.amount.AmountValidator;
import kd.fi.arapcommon.validator.amount.ValidateAndCorrectParam;
import kd.fi.arapcommon.validator.amount.ValidateStrategy;

public class FinApInvoiceSubmitAmountValidator extends AbstractBillSubmitAmountValidator {

    @Override
    protected List<String> entryKeys() {
        List<String> entryKeys = new ArrayList<>(2);
        entryKeys.add("entry");
        return entryKeys;
    }

    @Override
    protected Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam() {
        Map<String, List<ValidateAndCorrectParam>> entryParamMap = new HashMap<>();
        List<ValidateAndCorrectParam> entryParams = new ArrayList<>(16);
        entryParamMap.put("entry", entryParams);
        // isInDataBase is inherited state, and only when it is true is the related-amount rule
        // added. That rule sets no target fields or strategy of its own, so it runs with whatever
        // ValidateAndCorrectParam.New() sets up.
        if (isInDataBase) {
            entryParams.add(ValidateAndCorrectParam.New()
                    .setSrcKey("e_relatedamt")
                    .setValidateInfo(ResManager.loadKDString("“关联金额”应等于0，请检查。",
                            "FinApInvoiceSubmitAmountValidator_1",
                            "fi-ap-opplugin")));
        }
        // For each row, the discount amount and its local-currency counterpart are checked with
        // NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO. The message reports a zero local amount.
        entryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("discountamt")
                .setTarKeys(new String[]{"discountlocalamt"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("折扣额(本位币)不应等于0，请检查。",
                        "FinApInvoiceSubmitAmountValidator_3",
                        "fi-ap-opplugin")));
        entryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("e_pricetaxtotal")
                .setTarKeys(new String[]{"e_pricetaxtotalbase"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("价税合计(本位币)不应等于0，请检查。",
                        "FinApInvoiceSubmitAmountValidator_4",
                        "fi-ap-opplugin")));
        return entryParamMap;
    }

    @Override
    protected Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam() {
        Map<String, List<ValidateAndCorrectParam>> paramMap = new HashMap<>();
        List<ValidateAndCorrectParam> params = new ArrayList<>(10);
        paramMap.put("entry", params);
        // Each rule pairs a header field (srcKey) with the sum of the named entry field over all
        // rows, as its message states, and sets the correct flag. For example, header amountbase
        // 200.00 is checked against entry e_amountbase values 120.00 + 80.00.
        params.add(validateAndCorrectParam()
                .setSrcKey("amountbase")
                .setTarKeys(new String[]{"e_amountbase"})
                .setCorrectFlag(true)
                .setValidateInfo(ResManager.loadKDString("表头的“应付金额(本位币)”与分录的“金额(本位币)”总和不相等，请检查。",
                        "FinApInvoiceSubmitAmountValidator_6",
                        "fi-ap-opplugin")));
        params.add(validateAndCorrectParam()
                .setSrcKey("pricetaxtotalbase")
                .setTarKeys(new String[]{"e_pricetaxtotalbase"})
                .setCorrectFlag(true)
                .setValidateInfo(ResManager.loadKDString("表头的“价税合计(本位币)”与分录的“价税合计(本位币)”总和不相等，请检查。",
                        "FinApInvoiceSubmitAmountValidator_8",
                        "fi-ap-opplugin")));
        params.add(validateAndCorrectParam()
                .setSrcKey("amount")
                .setTarKeys(new String[]{"e_amount"})
                .setCorrectFlag(true)
                .setValidateInfo(ResManager.loadKDString("表头的“金额”与分录的“金额”总和不相等，请检查。",
                        "FinApInvoiceSubmitAmountValidator_5",
                        "fi-ap-opplugin")));
        params.add(validateAndCorrectParam()
                .setSrcKey("pricetaxtotal")
                .setTarKeys(new String[]{"e_pricetaxtotal"})
                .setCorrectFlag(true)
                .setValidateInfo(ResManager.loadKDString("表头的“应付金额”与分录的“应付金额”总和不相等，请检查。",
                        "FinApInvoiceSubmitAmountValidator_7",
                        "fi-ap-opplugin")));
        return paramMap;
    }

    /**
     * Wraps the strategy that a fresh param starts with. The original is read into
     * validateStrategy before setValidateStrategy replaces it, so the anonymous class delegates to
     * the old object; reading it afterwards would make validate call itself. For an invoice type
     * number that APIHelper.isOverSeasInvoice accepts, validate returns true and the rule always
     * passes, while checkAmount always delegates.
     */
    private static ValidateAndCorrectParam validateAndCorrectParam() {
        ValidateAndCorrectParam validateAndCorrectParam = ValidateAndCorrectParam.New();
        ValidateStrategy validateStrategy = validateAndCorrectParam.getValidateStrategy();
        validateAndCorrectParam.setValidateStrategy(new ValidateStrategy() {

            @Override
            public boolean validate(DynamicObject data, BigDecimal srcValue, BigDecimal tarValue) {
                if(!APIHelper.isOverSeasInvoice(data.getString("invoicetypef7.number"))){
                    return validateStrategy.validate(data, srcValue, tarValue);
                }
                // 境外发票不校验
                return true;
            }

            @Override
            public boolean checkAmount(final BigDecimal amount1, final BigDecimal amount2) {
                return validateStrategy.checkAmount(amount1, amount2);
            }
        });
        return validateAndCorrectParam;
    }

    /**
     * These are header-only rules: price-tax total and amount must have non-zero local-currency
     * counterparts, under the same strategy used for entry rows. Overseas invoices are not exempt
     * here.
     */
    @Override
    protected List<ValidateAndCorrectParam> buildTotalValidateParam() {
        List<ValidateAndCorrectParam> params = new ArrayList<>(4);
        params.add(ValidateAndCorrectParam.New()
                .setSrcKey("pricetaxtotal")
                .setTarKeys(new String[]{"pricetaxtotalbase"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("价税合计(本位币)不应等于0，请检查。",
                        "FinApInvoiceSubmitAmountValidator_4",
                        "fi-ap-opplugin")));
        params.add(ValidateAndCorrectParam.New()
                .setSrcKey("amount")
                .setTarKeys(new String[]{"amountbase"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("金额(本位币)不应等于0，请检查。",
                        "FinApInvoiceSubmitAmountValidator_2",
                        "fi-ap-opplugin")));
        return params;
    }
}
