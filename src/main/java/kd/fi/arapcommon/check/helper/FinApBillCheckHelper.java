/*
 * Guards operations on payable bills. checkLockAndSettleField loads the bills by id and checks
 * each one with its organization's settle parameter. checkLockAndSettleFieldNew throws on the
 * first rule a bill breaks. A bill passes the lock rule if any row still has unsettled amount
 * beyond its locked amount.
 */
package kd.fi.arapcommon.check.helper;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * 应付单"锁定"与"禁止结算"控制：不通过时抛出异常
 */
public class FinApBillCheckHelper {
    public static void checkLockAndSettleField(Set<Long> finApBillIds) {
        // Both detail and plan amount fields are loaded because the entry that is checked depends
        // on each organization's parameter.
        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill",
                "billno,org,pricetaxtotal,unsettleamount,settleamount,settlestatus,e_pricetaxtotal,lockedamt,unlockamt,settledamt,unsettleamt,planpricetax,planlockedamt,unplanlockamt,plansettledamt,unplansettleamt",
                new QFilter[]{new QFilter("id", "in", finApBillIds)});
        for (DynamicObject bill : bills) {
            checkLockAndSettleFieldNew(bill, ArApHelper.getApSettleParam(bill.getLong("org.id")));
        }
    }

    /**
     * 已完全结算的应付单不能再结算；按结算参数（1 付款计划，否则明细）各行未结算金额均被锁定时不能操作
     */
    public static void checkLockAndSettleFieldNew(DynamicObject finApBill, int apSettleParam) {
        String billno = finApBill.getString("billno");
        // A zero price-tax total is excluded, so a zero bill with zero unsettled amount is not
        // treated as fully settled.
        if (finApBill.getBigDecimal("pricetaxtotal").signum() != 0 && finApBill.getBigDecimal("unsettleamount").signum() == 0) {
            throw new KDBizException(ResManager.loadKDString("应付单%s已完全结算，不允许操作。", "FinApBillCheckHelper_0",
                    "fi-arapcommon", billno));
        }
        boolean byPlan = apSettleParam == 1;
        String entry = byPlan ? "planentity" : "detailentry";
        String unsettleField = byPlan ? "unplansettleamt" : "unsettleamt";
        String lockedField = byPlan ? "planlockedamt" : "lockedamt";
        boolean hasUnsettled = false;
        for (DynamicObject row : finApBill.getDynamicObjectCollection(entry)) {
            // Absolute values are compared, so negative bills are judged by size. For example,
            // unsettled 100 with locked 60 returns at once, since 40 is still free, while
            // unsettled 100 with locked 100 does not.
            BigDecimal unsettled = row.getBigDecimal(unsettleField).abs();
            if (unsettled.signum() != 0) {
                hasUnsettled = true;
                if (unsettled.compareTo(row.getBigDecimal(lockedField).abs()) > 0) {
                    return;
                }
            }
        }
        // Throws only when some row had unsettled amount and every such row was fully locked. A
        // bill whose rows are all settled passes this step.
        if (hasUnsettled) {
            throw new KDBizException(ResManager.loadKDString("应付单%s的未结算金额已全部锁定，不允许操作。", "FinApBillCheckHelper_1",
                    "fi-arapcommon", billno));
        }
    }
}
