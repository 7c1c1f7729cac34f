/*
 * Source types of invoice rows, each constant holding the lowercase string stored in i_srctype.
 * getValue returns that string so callers such as InvoiceHelper can compare and collect it.
 */
package kd.fi.ap.enums;

/**
 * 发票行来源类型：值存于应付单、付款申请单发票分录的 i_srctype
 */
public enum InvoiceSrcTypeEnum {
    /** 发票云 */
    INVCLOUD("invcloud"),
    /** 收票 */
    INVOICECOLLECT("invoicecollect"),
    /** 应付单指定发票 */
    ASSIGNINVOICE("assigninvoice"),
    /** 收票单指定应付 */
    ASSIGNFINAPBILL("assignfinapbill"),
    /** 供应商协同 */
    SUPPLIERCOORDINATE("suppliercoordinate"),
    /** 协同发票 */
    COORDINATEINVOICE("coordinateinvoice");

    private final String value;

    InvoiceSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
