/*
 * Maps each invoice type's dropdown value to its base-data code and marks whether it is overseas.
 * Each lookup scans the constants in declaration order and returns the first match.
 */
package kd.fi.arapcommon.enums;

/**
 * 发票类型：收票单发票类型下拉值与发票类型基础资料编码的对照
 */
public enum InvoiceType {
    SPECIAL("1", "004", false),
    ORDINARY("2", "007", false),
    ELECTRONIC_ORDINARY("3", "026", false),
    ELECTRONIC_SPECIAL("4", "028", false),
    ROLL("5", "025", false),
    OVERSEAS("9", "099", true);

    private final String value;
    private final String typeNo;
    private final boolean overseas;

    InvoiceType(String value, String typeNo, boolean overseas) {
        this.value = value;
        this.typeNo = typeNo;
        this.overseas = overseas;
    }

    /** 下拉值对应的基础资料编码，无对照时为 null */
    public static String getTypeNo(String value) {
        for (InvoiceType type : values()) {
            // type.value.equals(value) is false for a null argument, so null falls through to the
            // null result.
            if (type.value.equals(value)) {
                return type.typeNo;
            }
        }
        return null;
    }

    /** 基础资料编码对应的下拉值，无对照时为 null */
    public static String getValue(String typeNo) {
        for (InvoiceType type : values()) {
            if (type.typeNo.equals(typeNo)) {
                return type.value;
            }
        }
        return null;
    }

    /** 编码是否为境外发票类型 */
    public static boolean isOverseas(String typeNo) {
        // Only OVERSEAS is marked true, so only its code returns true; an unknown or null code
        // falls through to false.
        for (InvoiceType type : values()) {
            if (type.typeNo.equals(typeNo)) {
                return type.overseas;
            }
        }
        return false;
    }
}
