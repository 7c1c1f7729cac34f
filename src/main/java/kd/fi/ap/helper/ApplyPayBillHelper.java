/*
 * Fills the local-currency amounts of payment requests from their settlement-currency amounts. For
 * the header and for every entry row, each base amount becomes the paired settlement amount times
 * the rate, rounded half-up to the base currency's amount precision. getApplyPayBaseAmtSelector
 * lists the fields a caller should load before repairing.
 */
package kd.fi.ap.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 付款申请单本位币金额：结算币金额 × 结算币_本位币汇率，按本位币精度舍入
 */
public class ApplyPayBillHelper {
    /**
     * Each pair holds a settlement amount field followed by the base amount field derived from it.
     */
    private static final String[][] HEAD_AMOUNTS = {{"appseleamount", "appbaseamount"}, {"aprseleamount", "aprbaseamount"}};
    private static final String[][] ENTRY_AMOUNTS = {{"e_appseleamount", "e_appbaseamount"}, {"e_approvedseleamt", "e_approvedbaseamt"}};

    public static List<String> getApplyPayBaseAmtSelector() {
        return Arrays.asList("baserate", "settlecurrency", "basecurrency", "appseleamount", "aprseleamount", "appbaseamount",
                "aprbaseamount", "entry.e_appseleamount", "entry.e_approvedseleamt", "entry.e_appbaseamount", "entry.e_approvedbaseamt");
    }

    /** 只补齐尚未计算（为 0）的本位币金额 */
    public static void repairPayApplyBaseAmt(DynamicObject[] bills) {
        repairPayApplyBaseAmt(bills, false);
    }

    /**
     * @param isUpdate 为 true 时重算全部本位币金额
     */
    public static void repairPayApplyBaseAmt(DynamicObject[] bills, boolean isUpdate) {
        for (DynamicObject bill : bills) {
            DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
            if (baseCurrency == null) {
                continue;
            }
            // 结算币与本位币相同时汇率为 1
            BigDecimal rate = baseCurrency.getPkValue().equals(bill.getLong("settlecurrency.id")) ? BigDecimal.ONE : bill.getBigDecimal("baserate");
            // Bills without a base currency, or with a zero rate, are skipped and left untouched.
            if (rate.signum() == 0) {
                continue;
            }
            int precision = baseCurrency.getInt("amtprecision");
            repair(bill, HEAD_AMOUNTS, rate, precision, isUpdate);
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                repair(entry, ENTRY_AMOUNTS, rate, precision, isUpdate);
            }
        }
    }

    private static void repair(DynamicObject row, String[][] amounts, BigDecimal rate, int precision, boolean isUpdate) {
        for (String[] pair : amounts) {
            // Without isUpdate, only a base amount that is still zero is filled, so amounts
            // already set are kept.
            if (isUpdate || row.getBigDecimal(pair[1]).signum() == 0) {
                // For example, 100.005 at rate 7.1 with precision 2 gives 710.0355, which is
                // stored as 710.04.
                row.set(pair[1], row.getBigDecimal(pair[0]).multiply(rate).setScale(precision, RoundingMode.HALF_UP));
            }
        }
    }
}
