/*
 * Declares an amount check: implementers supply checkAmount, and validate by default ignores data
 * and delegates to it, so only an override of validate can read the bill or row.
 */
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金额校验策略：validate 返回 true 表示通过
 */
public interface ValidateStrategy {

    /** data 为单据（表头、汇总规则）或分录行（分录规则）；tarValue 为目标字段之和 */
    default boolean validate(DynamicObject data, BigDecimal srcValue, BigDecimal tarValue) {
        return checkAmount(srcValue, tarValue);
    }

    boolean checkAmount(BigDecimal amount1, BigDecimal amount2);
}
