package kd.fi.ap.enums;

/**
 * 应付不能按发票自动调差的原因
 */
public enum InvoiceAdjustFilterEnum {
    /** 差额超出容差范围 */
    DATANOTINRANGE,
    /** 发票同时被其他应付单占用 */
    OTHERBILLOCCUPY
}
