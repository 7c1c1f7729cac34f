package kd.fi.ap.enums;

/**
 * 应付按发票调差方式
 */
public enum InvoiceAdjustEnum {
    /** 按发票调整 */
    ADJUST,
    /** 撤回已调整的差额 */
    ROLLBACK,
    /** 撤回后按剩余发票重新调整 */
    ROLLBACKTHENADJUST
}
