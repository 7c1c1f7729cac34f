/*
 * Rejects a submitted bill whose settlement-to-base exchange rate is missing or zero while both
 * the base currency and the settlement currency are filled in. Each bill gets at most one message.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 提交校验器：结算币本位币汇率不为空
 * 
 */
public class ApplyPaySubmitBaseAmtValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
            DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
            BigDecimal baseRate = bill.getBigDecimal("baserate");
            // If either currency is empty, no check is made. compareTo treats 0 and 0.00 alike, so
            // a zero rate at any scale counts as empty.
            if (baseCurrency != null && settleCurrency != null && (baseRate == null || baseRate.compareTo(BigDecimal.ZERO) == 0)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("“结算币_本位币汇率”不能为空。", "ApplyPaySubmitBaseAntValidator_0",
                                "fi-ap-opplugin", new Object[0]));
            }
        }
    }

}
