/*
 * Precondition checks for assigning invoices to payable bills and the reverse: each method walks
 * its array in order and returns the localized message for the first failing bill, or null when
 * all pass or the array is empty.
 */
package kd.fi.ap.business.invoice;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 指定应付：应付单与收票单的前置校验，返回提示，通过时返回 null
 */
public class InvoiceAssignService {

    /** 应付单须已审核且仍有未开票金额 */
    public String validateFin(DynamicObject[] finApBills) {
        for (DynamicObject bill : finApBills) {
            // Only status C passes; any other status fails before the amount is looked at.
            if (!"C".equals(bill.getString("billstatus"))) {
                return ResManager.loadKDString("应付单“%s”未审核，不允许指定发票。", "InvoiceAssignService_0", "fi-ap-opplugin", bill.getString("billno"));
            }
            // compareTo ignores scale, so 0.00 also counts as fully invoiced.
            if (BigDecimal.ZERO.compareTo(bill.getBigDecimal("uninvoicedamt")) == 0) {
                return ResManager.loadKDString("应付单“%s”已全部开票，不允许指定发票。", "InvoiceAssignService_1", "fi-ap-opplugin", bill.getString("billno"));
            }
        }
        return null;
    }

    /** 收票单须已审核且仍有未关联金额 */
    public String validateInvoice(DynamicObject[] invoices) {
        for (DynamicObject invoice : invoices) {
            if (!"C".equals(invoice.getString("billstatus"))) {
                return ResManager.loadKDString("收票单“%s”未审核，不允许指定应付。", "InvoiceAssignService_2", "fi-ap-opplugin", invoice.getString("billno"));
            }
            // Same zero test as for payable bills, on the unrelated amount.
            if (BigDecimal.ZERO.compareTo(invoice.getBigDecimal("unrelatedamt")) == 0) {
                return ResManager.loadKDString("收票单“%s”已全部关联，不允许指定应付。", "InvoiceAssignService_3", "fi-ap-opplugin", invoice.getString("billno"));
            }
        }
        return null;
    }
}
