/*
 * Maps total and detail matching to the text stored on the match record, read through VALUE().
 */
package kd.fi.ap.business.invoicematchv2.bean;

/**
 * 匹配方式：匹配记录 matchmode 字段的取值
 */
public enum MatchMode {
    /** 总额匹配：按收票单表头比较 */
    TOTAL("total"),
    /** 明细匹配：按收票单明细比较，并回写物料 */
    DETAIL("detail");

    private final String value;

    MatchMode(String value) {
        this.value = value;
    }

    public String VALUE() {
        return value;
    }
}
