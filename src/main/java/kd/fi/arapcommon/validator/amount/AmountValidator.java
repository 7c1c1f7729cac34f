/*
 * Offers two amount checks as enum constants, each a ValidateStrategy lambda that reads null
 * amounts as zero through nvl; instance() hands that strategy to rules such as
 * ValidateAndCorrectParam.
 */
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;

/**
 * 金额校验策略
 */
public enum AmountValidator {
    /** 源金额与目标金额相等（空视为0） */
    EQUAL((amount1, amount2) -> nvl(amount1).compareTo(nvl(amount2)) == 0),
    /** 源金额不为0时，目标（本位币）金额不能为空或0 */
    NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO((amount1, amount2) -> nvl(amount1).signum() == 0 || nvl(amount2).signum() != 0);

    private final ValidateStrategy strategy;

    AmountValidator(ValidateStrategy strategy) {
        this.strategy = strategy;
    }

    public ValidateStrategy instance() {
        return strategy;
    }

    private static BigDecimal nvl(BigDecimal amount) {
        // Because compareTo ignores scale, EQUAL then passes for null against 0.00.
        return amount == null ? BigDecimal.ZERO : amount;
    }
}
