/*
 * Declares the submit-time amount rules of a pay-apply bill for a base validator that runs them.
 * Each SUM_RULES row pairs a header amount field with the entry field whose sum must equal it,
 * plus the message shown when they differ. Only entry-sum checks are built, and the per-row and
 * total checks come back empty. getRequiredFields lists what a caller must load for these checks.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.validator.amount.AbstractBillSubmitAmountValidator;
import kd.fi.arapcommon.validator.amount.ValidateAndCorrectParam;

/**
 * 付款申请单提交金额校验：表头申请/核准金额（含折结算币）等于分录对应金额之和
 */
public class ApplyPaySubmitAmountValidator extends AbstractBillSubmitAmountValidator {

    /** 表头字段、分录字段、提示 */
    private static final String[][] SUM_RULES = {
            {"applyamount", "e_applyamount", "表头的“申请金额”与分录的“申请金额”总和不相等，请检查。"},
            {"approvalamount", "e_approvedamt", "表头的“核准金额”与分录的“核准金额”总和不相等，请检查。"},
            {"appseleamount", "e_appseleamount", "表头的“申请金额折结算币”与分录的“申请金额折结算币”总和不相等，请检查。"},
            {"aprseleamount", "e_approvedseleamt", "表头的“核准金额折结算币”与分录的“核准金额折结算币”总和不相等，请检查。"}};

    /** 校验需加载的字段 */
    public static List<String> getRequiredFields() {
        // Each rule adds two fields: the header field as is, and the entry field prefixed with
        // entry. Four rules therefore give eight fields.
        List<String> fields = new ArrayList<>(SUM_RULES.length * 2);
        for (String[] rule : SUM_RULES) {
            fields.add(rule[0]);
            fields.add("entry." + rule[1]);
        }
        return fields;
    }

    @Override
    protected List<String> entryKeys() {
        return Collections.singletonList("entry");
    }

    @Override
    protected Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam() {
        return Collections.emptyMap();
    }

    @Override
    protected Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam() {
        List<ValidateAndCorrectParam> params = new ArrayList<>(SUM_RULES.length);
        for (int i = 0; i < SUM_RULES.length; i++) {
            // The loop index names the resource key, so ApplyPaySubmitAmountValidator_0 to _3
            // follow the order of SUM_RULES. Reordering the rules changes which translated message
            // each check uses.
            params.add(ValidateAndCorrectParam.New()
                    .setSrcKey(SUM_RULES[i][0])
                    .setTarKeys(new String[]{SUM_RULES[i][1]})
                    .setValidateInfo(ResManager.loadKDString(SUM_RULES[i][2], "ApplyPaySubmitAmountValidator_" + i, "fi-ap-opplugin")));
        }
        Map<String, List<ValidateAndCorrectParam>> paramMap = new HashMap<>(2);
        // The single key matches the one returned by entryKeys, so all four sums run over the
        // entry collection.
        paramMap.put("entry", params);
        return paramMap;
    }

    @Override
    protected List<ValidateAndCorrectParam> buildTotalValidateParam() {
        return Collections.emptyList();
    }
}
