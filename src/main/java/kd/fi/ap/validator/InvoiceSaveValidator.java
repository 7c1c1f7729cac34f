/*
 * Save check of AP invoices: an invoice's serialno (the invoice's verification code, by which the
 * invoice cloud is updated) may be held by no other invoice.
 */
package kd.fi.ap.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 收票单保存校验：发票真伪码不能与其他收票单重复
 */
public class InvoiceSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject invoice = dataEntity.getDataEntity();
            String serialNo = invoice.getString("serialno");
            if (serialNo == null || serialNo.isEmpty()) {
                continue;
            }
            QFilter filter = new QFilter("serialno", "=", serialNo);
            filter.and("id", "!=", invoice.getPkValue());
            DynamicObject other = QueryServiceHelper.queryOne("ap_invoice", "billno", filter.toArray());
            if (other != null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("发票真伪码“%1$s”已被收票单%2$s使用，不能重复保存。",
                        "InvoiceSaveValidator_0", "fi-ap-opplugin", serialNo, other.getString("billno")));
            }
        }
    }
}
