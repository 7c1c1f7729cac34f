/*
 * Submit check of AP invoices: only a saved invoice (billstatus A) can be submitted, and it must
 * have at least one entry row.
 */
package kd.fi.ap.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 收票单提交校验：暂存状态才能提交，且须有明细
 */
public class InvoiceSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject invoice = dataEntity.getDataEntity();
            if (!"A".equals(invoice.getString("billstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只有暂存状态的收票单才能提交。",
                        "InvoiceSubmitValidator_0", "fi-ap-opplugin"));
            } else if (invoice.getDynamicObjectCollection("entry") == null || invoice.getDynamicObjectCollection("entry").isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("收票单没有明细，不能提交。",
                        "InvoiceSubmitValidator_1", "fi-ap-opplugin"));
            }
        }
    }
}
