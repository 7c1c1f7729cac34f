/*
 * Maps quantity and amount matching to the text stored in the field, read through VALUE().
 */
package kd.fi.ap.business.invoicematchv2.bean;

/**
 * 匹配业务类型：匹配关系分录 e_biztype 字段的取值
 */
public enum MatchBizType {
    /** 按数量匹配：超额校验比较基本数量 */
    QTY("qty"),
    /** 按金额匹配：超额校验比较价税合计 */
    AMT("amt");

    private final String value;

    MatchBizType(String value) {
        this.value = value;
    }

    public String VALUE() {
        return value;
    }
}
