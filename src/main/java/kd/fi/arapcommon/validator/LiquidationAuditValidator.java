/*
 * Rejects liquidation bills whose status is not "C", or whose settled flag differs from the one
 * given to the constructor. A bill can get both messages.
 */
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 清算单校验：单据须已审核，核销状态须为所要求的状态（核销时须未核销）
 */
public class LiquidationAuditValidator extends AbstractValidator {
    /** 要求的核销状态 */
    private final boolean isSettled;

    public LiquidationAuditValidator(Boolean isSettled) {
        // A null argument counts as false, so the validator then requires unsettled bills.
        this.isSettled = Boolean.TRUE.equals(isSettled);
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (!"C".equals(bill.getString("billstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据未审核，不能操作。", "LiquidationAuditValidator_0", "fi-arapcommon"));
            }
            // When true is required, unsettled bills fail; when false is required, settled bills
            // fail with the repeat-settlement message.
            if (bill.getBoolean("issettled") != isSettled) {
                addErrorMessage(dataEntity, isSettled
                        ? ResManager.loadKDString("单据未核销，不能操作。", "LiquidationAuditValidator_1", "fi-arapcommon")
                        : ResManager.loadKDString("单据已核销，不能重复核销。", "LiquidationAuditValidator_2", "fi-arapcommon"));
            }
        }
    }
}
