package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 应收应付单据数据修复
 */
public class ArApDataRepairHelper {

    /** 付款申请单表头与分录的申请/核准金额对（付款币、折结算币、本位币）：未审核单据的核准金额未填时取申请金额 */
    private static final String[][] PAY_APPLY_HEAD_AMTS = {{"applyamount", "approvalamount"}, {"appseleamount", "aprseleamount"},
            {"appbaseamount", "aprbaseamount"}};
    private static final String[][] PAY_APPLY_ENTRY_AMTS = {{"e_applyamount", "e_approvedamt"}, {"e_appseleamount", "e_approvedseleamt"},
            {"e_appbaseamount", "e_approvedbaseamt"}};

    /**
     * 修复付款申请单数据：未审核（单据状态不为 C）的单据，表头和分录核准金额为0时按申请金额补齐，
     * 表头读取的是当前（含追加累计的）金额
     */
    public static void repairPayApplyDatas(DynamicObject[] payApplyBills) {
        for (DynamicObject bill : payApplyBills) {
            if ("C".equals(bill.getString("billstatus"))) {
                continue;
            }
            fillApproved(bill, PAY_APPLY_HEAD_AMTS);
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                fillApproved(row, PAY_APPLY_ENTRY_AMTS);
            }
        }
    }

    private static void fillApproved(DynamicObject data, String[][] amtPairs) {
        for (String[] pair : amtPairs) {
            if (data.getBigDecimal(pair[1]).signum() == 0 && data.getBigDecimal(pair[0]).signum() != 0) {
                data.set(pair[1], data.getBigDecimal(pair[0]));
            }
        }
    }
}
