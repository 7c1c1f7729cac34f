/*
 * Fills derived amounts on bills in place. For pay-apply bills not in status C, fillApproved
 * copies each nonzero apply amount into its approved field when that field is zero, on the header
 * and on entries. For AP invoices, the unrelated and unmatched amounts are recomputed, and
 * setBaseAmts converts the listed original-currency fields with the exchange rate.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 应收应付单据数据修复
 */
public class ArApDataRepairHelper {

    /** 付款申请单表头与分录的申请/核准金额对（付款币、折结算币、本位币）：未审核单据的核准金额未填时取申请金额 */
    private static final String[][] PAY_APPLY_HEAD_AMTS = {{"applyamount", "approvalamount"}, {"appseleamount", "aprseleamount"},
            {"appbaseamount", "aprbaseamount"}};
    /**
     * Each pair is read by index: element 0 is the source apply field, element 1 the approved
     * field it fills.
     */
    private static final String[][] PAY_APPLY_ENTRY_AMTS = {{"e_applyamount", "e_approvedamt"}, {"e_appseleamount", "e_approvedseleamt"},
            {"e_appbaseamount", "e_approvedbaseamt"}};

    /**
     * 修复付款申请单数据：未审核（单据状态不为 C）的单据，表头和分录核准金额为0时按申请金额补齐，
     * 表头读取的是当前（含追加累计的）金额
     */
    public static void repairPayApplyDatas(DynamicObject[] payApplyBills) {
        for (DynamicObject bill : payApplyBills) {
            // Status C bills keep their approved amounts, even zero ones.
            if ("C".equals(bill.getString("billstatus"))) {
                continue;
            }
            fillApproved(bill, PAY_APPLY_HEAD_AMTS);
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                fillApproved(row, PAY_APPLY_ENTRY_AMTS);
            }
        }
    }

    /** 收票单本位币金额对：原币字段 → 本位币字段 */
    private static final String[][] INVOICE_HEAD_BASE_AMTS = {{"pricetaxtotal", "pricetaxtotalbase"}, {"amount", "amountbase"}};
    /**
     * discountamt is converted into discountlocalamt alongside the entry price-tax total and
     * amount.
     */
    private static final String[][] INVOICE_ENTRY_BASE_AMTS = {{"e_pricetaxtotal", "e_pricetaxtotalbase"}, {"e_amount", "e_amountbase"}, {"discountamt", "discountlocalamt"}};

    /**
     * 修复收票单数据（保存、提交时，发票未审核、尚未匹配）：未关联金额 = 价税合计 - 关联金额，
     * 未匹配金额 = 价税合计；汇率不为0时本位币金额 = 原币金额 × 汇率，按本位币精度舍入。
     * 表头按表头（含追加累计的）金额计算，分录按本行金额计算
     */
    public static void repairApInvoiceDatas(DynamicObject[] invoices) {
        for (DynamicObject invoice : invoices) {
            BigDecimal rate = invoice.getBigDecimal("exchangerate");
            Integer basePrecision = ArapAmountPropHelper.getPrecision(invoice.getDynamicObject("basecurrency"));
            // The header related amount is the sum of the rows' e_relatedamt, not a header field.
            BigDecimal relatedAmt = BigDecimal.ZERO;
            for (DynamicObject row : invoice.getDynamicObjectCollection("entry")) {
                BigDecimal rowTotal = row.getBigDecimal("e_pricetaxtotal");
                relatedAmt = relatedAmt.add(row.getBigDecimal("e_relatedamt"));
                // For example, a row total of 500 with 300 related gives an unrelated amount of
                // 200. Unmatched is reset to the full row total.
                row.set("e_unrelatedamt", rowTotal.subtract(row.getBigDecimal("e_relatedamt")));
                row.set("e_unmatchamt", rowTotal);
                setBaseAmts(row, INVOICE_ENTRY_BASE_AMTS, rate, basePrecision);
            }
            BigDecimal total = invoice.getBigDecimal("pricetaxtotal");
            // For example, a header total of 1000 with rows related 300 and 200 gives an unrelated
            // amount of 500.
            invoice.set("unrelatedamt", total.subtract(relatedAmt));
            invoice.set("unmatchamt", total);
            setBaseAmts(invoice, INVOICE_HEAD_BASE_AMTS, rate, basePrecision);
        }
    }

    private static void setBaseAmts(DynamicObject data, String[][] amtPairs, BigDecimal rate, Integer basePrecision) {
        // A zero rate leaves the base amounts as they were rather than zeroing them.
        if (rate.signum() == 0) {
            return;
        }
        for (String[] pair : amtPairs) {
            BigDecimal baseAmt = data.getBigDecimal(pair[0]).multiply(rate);
            // A null precision keeps the full product. Otherwise HALF_UP applies; for example,
            // 33.33 × 6.4567 = 215.201811 becomes 215.20 at precision 2.
            data.set(pair[1], basePrecision == null ? baseAmt : baseAmt.setScale(basePrecision, RoundingMode.HALF_UP));
        }
    }

    private static void fillApproved(DynamicObject data, String[][] amtPairs) {
        for (String[] pair : amtPairs) {
            // A field is filled only when approved is zero and apply is nonzero, so an approved
            // amount already entered is kept even if smaller. For example, apply 800 with approved
            // 0 gives approved 800.
            if (data.getBigDecimal(pair[1]).signum() == 0 && data.getBigDecimal(pair[0]).signum() != 0) {
                data.set(pair[1], data.getBigDecimal(pair[0]));
            }
        }
    }
}
