/*
 * Template for validators that gather payable bill ids from the entities being validated and pass
 * them to FinApBillCheckHelper.checkLockAndSettleField. Subclasses decide only where the ids come
 * from.
 */
package kd.fi.ap.validator;

import java.util.Set;

import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.check.helper.FinApBillCheckHelper;

/**
 * <p>
 * 功能描述：付款单或者应付单的"锁定"与"禁止结算"控制校验抽象
 */
public abstract class FinApBillLockSettleCheckValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(FinApBillLockSettleCheckValidator.class);
    public FinApBillLockSettleCheckValidator() {
    }

    @Override
    public void validate() {
        Set<Long> finApBillIds = this.collectFinApBillIds();
        // A null or empty id set skips the helper call entirely.
        if (finApBillIds == null || finApBillIds.isEmpty()) {
            return;
        }
        FinApBillCheckHelper.checkLockAndSettleField(finApBillIds);
    }

    /**
     * 主要是收集应付单的单据id
     */
    protected abstract Set<Long> collectFinApBillIds();
}
