/*
 * Rounds the header and row amount fields of bills in place. Transaction amounts use the bill
 * currency's precision and base amounts use the base currency's precision.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 金额精度：收票单金额按币别（amtprecision）四舍五入，本位币金额按本位币精度
 */
public class ArapAmountPropHelper {
    /**
     * Header fields rounded with the bill currency precision; the base-amount arrays use the base
     * currency precision instead.
     */
    private static final String[] HEAD_AMTS = {"pricetaxtotal", "amount", "tax", "unrelatedamt", "unmatchamt"};
    private static final String[] HEAD_BASE_AMTS = {"pricetaxtotalbase", "amountbase"};
    private static final String[] ENTRY_AMTS = {"e_pricetaxtotal", "e_amount", "e_tax", "e_relatedamt", "e_unrelatedamt", "e_unmatchamt", "discountamt"};
    private static final String[] ENTRY_BASE_AMTS = {"e_pricetaxtotalbase", "e_amountbase", "discountlocalamt"};

    public static void batchSetPrecision(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // Both precisions are read once per bill and reused for every row, so all rows of one
            // bill get the same scale.
            Integer precision = getPrecision(bill.getDynamicObject("currency"));
            Integer basePrecision = getPrecision(bill.getDynamicObject("basecurrency"));
            round(bill, HEAD_AMTS, precision);
            round(bill, HEAD_BASE_AMTS, basePrecision);
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            if (entry != null) {
                for (DynamicObject row : entry) {
                    round(row, ENTRY_AMTS, precision);
                    round(row, ENTRY_BASE_AMTS, basePrecision);
                }
            }
        }
    }

    /** 币别的金额精度，币别或精度未设置时为 null */
    public static Integer getPrecision(DynamicObject currency) {
        Object precision = currency == null ? null : currency.get("amtprecision");
        // A missing or non-numeric amtprecision yields null, which makes round skip the fields
        // instead of picking a scale.
        return precision instanceof Number ? ((Number) precision).intValue() : null;
    }

    private static void round(DynamicObject data, String[] keys, Integer precision) {
        if (precision == null) {
            return;
        }
        for (String key : keys) {
            // Fields that are null or not BigDecimal are left as they are; with precision 2 under
            // HALF_UP, 12.345 becomes 12.35 and 12.344 becomes 12.34.
            if (data.get(key) instanceof BigDecimal) {
                data.set(key, data.getBigDecimal(key).setScale(precision, RoundingMode.HALF_UP));
            }
        }
    }
}
