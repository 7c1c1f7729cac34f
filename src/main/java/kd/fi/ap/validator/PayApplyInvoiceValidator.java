/*
 * Checks the invoice rows (inventry) of pay-apply bills in two passes. The first pass gathers
 * every invid across all bills so that ap_invoice is queried once. The second pass looks each row
 * up in the resulting map. A row whose invoice was not returned is reported as missing; otherwise
 * the invoice's asstact must equal one of the bill's entry e_asstact values. Each error names the
 * row's seq.
 */
package kd.fi.ap.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 付款申请单发票校验：发票分录每行须关联存在的应付发票，且发票往来单位为单据的收款人之一
 */
public class PayApplyInvoiceValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> invoiceIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection invRows = dataEntity.getDataEntity().getDynamicObjectCollection("inventry");
            if (invRows != null) {
                invRows.forEach(row -> invoiceIds.add(row.getLong("invid")));
            }
        }
        // A batch with no invoice rows returns here before any query runs.
        if (invoiceIds.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> invoices = new HashMap<>(16);
        // Only id, invoiceno and asstact are fetched, which is all the second pass reads.
        for (DynamicObject invoice : QueryServiceHelper.query("ap_invoice", "id,invoiceno,asstact",
                new QFilter("id", "in", invoiceIds).toArray())) {
            invoices.put(invoice.getLong("id"), invoice);
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection invRows = bill.getDynamicObjectCollection("inventry");
            if (invRows == null) {
                continue;
            }
            Set<Long> payeeIds = new HashSet<>(4);
            // Payees come from every entry row of the bill, so an invoice passes if it matches any
            // one of them.
            bill.getDynamicObjectCollection("entry").forEach(row -> payeeIds.add(row.getLong("e_asstact")));
            for (DynamicObject invRow : invRows) {
                DynamicObject invoice = invoices.get(invRow.getLong("invid"));
                // null means the query returned no invoice with this invid.
                if (invoice == null) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("发票明细第%s行关联的发票不存在，请检查。",
                            "PayApplyInvoiceValidator_0", "fi-ap-opplugin", invRow.getInt("seq")));
                } else if (!payeeIds.contains(invoice.getLong("asstact"))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("发票明细第%1$s行的发票“%2$s”的往来单位不是本单的收款人，请检查。",
                            "PayApplyInvoiceValidator_1", "fi-ap-opplugin", invRow.getInt("seq"), invoice.getString("invoiceno")));
                }
            }
        }
    }
}
