/*
 * Payment statuses for payment requests, each constant carrying the one-letter code stored in the
 * paystatus field.
 */
package kd.fi.ap.enums;

/**
 * 付款申请单付款状态（paystatus）
 */
public enum ApplypaystatusEnum {
    // 未付款
    Unpaid("A"),
    // 无需付款
    Norequired("D");

    private final String value;

    ApplypaystatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
