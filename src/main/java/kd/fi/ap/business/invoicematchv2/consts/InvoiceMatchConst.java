/*
 * Gives out the match record entity key through ENTITY().
 */
package kd.fi.ap.business.invoicematchv2.consts;

/**
 * 发票匹配常量
 */
public class InvoiceMatchConst {
    /** 发票匹配记录实体标识 */
    public static String ENTITY() {
        return "ap_invoicematchrecord";
    }
}
