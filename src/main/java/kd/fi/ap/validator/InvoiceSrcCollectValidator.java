/*
 * Submit check of AP invoices collected from the invoice cloud (those with a serialno and an
 * invoice number): the same invoice, by invoice number and invoice code, may be collected into no
 * other invoice bill.
 */
package kd.fi.ap.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 采集发票校验：同一发票号码、发票代码的发票不能重复采集到多张收票单
 */
public class InvoiceSrcCollectValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject invoice = dataEntity.getDataEntity();
            String serialNo = invoice.getString("serialno");
            String invoiceNo = invoice.getString("invoiceno");
            if (serialNo == null || serialNo.isEmpty() || invoiceNo == null || invoiceNo.isEmpty()) {
                continue;
            }
            QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
            filter.and("invoicecode", "=", invoice.getString("invoicecode"));
            filter.and("id", "!=", invoice.getPkValue());
            DynamicObject other = QueryServiceHelper.queryOne("ap_invoice", "billno", filter.toArray());
            if (other != null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("发票号码%1$s、发票代码%2$s的发票已采集到收票单%3$s，不能重复采集。",
                        "InvoiceSrcCollectValidator_0", "fi-ap-opplugin", invoiceNo, invoice.getString("invoicecode"),
                        other.getString("billno")));
            }
        }
    }
}
