/*
 * Maps two bill source types to the codes stored in billsrctype, which getValue returns.
 */
package kd.fi.arapcommon.enums;

/**
 * 单据来源类型（billsrctype 的取值）
 */
public enum BillSrcTypeEnum {
    /** 自动生成 */
    AUTO("2"),
    /** 导入 */
    IMPORT("3");

    private final String value;

    BillSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
