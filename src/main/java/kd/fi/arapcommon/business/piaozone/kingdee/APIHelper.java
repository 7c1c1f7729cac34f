/*
 * Passes the code to InvoiceType.isOverseas, which matches it against each type's base-data code.
 */
package kd.fi.arapcommon.business.piaozone.kingdee;

import kd.fi.arapcommon.enums.InvoiceType;

/**
 * 发票云接口辅助
 */
public class APIHelper {
    /** 发票类型编码是否为境外发票，空或未知编码为 false */
    public static boolean isOverSeasInvoice(String invoiceTypeNumber) {
        return InvoiceType.isOverseas(invoiceTypeNumber);
    }
}
