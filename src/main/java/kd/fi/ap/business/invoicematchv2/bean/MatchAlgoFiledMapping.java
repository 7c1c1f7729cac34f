/*
 * Pairs each match-formula field with the receipt-side key that getInvoiceKey returns for
 * comparison with the scheme's formula rows.
 */
package kd.fi.ap.business.invoicematchv2.bean;

/**
 * 匹配公式字段：收票单端（匹配记录）的字段标识，与匹配方案 matchobjectalgo_e.e_invoicefield 比较
 */
public enum MatchAlgoFiledMapping {
    /** 表头本次匹配金额 */
    AMOUT("curmatchamt"),
    /** 明细本次匹配金额 */
    E_AMOUT("curmatchamt_i"),
    /** 表头本次匹配价税合计 */
    PRICETOTAL("curmatchtotalamt"),
    /** 明细本次匹配价税合计 */
    E_PRICETOTAL("curmatchtotalamt_i");

    /**
     * Fixed per constant when it is built.
     */
    private final String invoiceKey;

    MatchAlgoFiledMapping(String invoiceKey) {
        this.invoiceKey = invoiceKey;
    }

    public String getInvoiceKey() {
        return invoiceKey;
    }
}
