/*
 * Removes the invoice rows of payment applications that point at given invoices and gives the
 * amounts those rows used back to the invoices. deleteInvoiceRow first strips and saves the bills
 * while summing the freed amount per invoice. Then it loads the affected invoices, raises their
 * head unrelated amount, moves the amount from related to unrelated across the invoice rows, and
 * saves them.
 */
package kd.fi.ap.business.invoice.delinv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;

/**
 * 删除付款申请单发票行：行占用的金额（i_usedamt）退回发票的未关联金额
 */
public class InvoiceEntryDeleteService implements IInvoiceEntryDeleteService {

    private static final Log logger = LogFactory.getLog(InvoiceEntryDeleteService.class);

    @Override
    public void deleteInvoiceRow(InvEntryDeleteParam param) {
        Map<Long, Set<Long>> bill4InvoiceMap = param.getBill4InvoiceMap();
        // A null or empty map does nothing, not even a load.
        if (bill4InvoiceMap == null || bill4InvoiceMap.isEmpty()) {
            return;
        }
        logger.info("deleteInvoiceRow billClose:" + param.isBillClose() + ", bills:" + bill4InvoiceMap.keySet());
        DynamicObject[] bills = BusinessDataServiceHelper.load(bill4InvoiceMap.keySet().toArray(), "ap_payapply", "id,inventry.invid,inventry.i_usedamt");
        // 发票id -> 释放金额
        Map<Long, BigDecimal> releaseAmtMap = new HashMap<>(8);
        for (DynamicObject bill : bills) {
            // Bills were loaded by the map's keys, so each loaded bill finds its invoice ids here.
            Set<Long> invoiceIds = bill4InvoiceMap.get(bill.getLong("id"));
            DynamicObjectCollection invEntry = bill.getDynamicObjectCollection("inventry");
            List<DynamicObject> deleteRows = new ArrayList<>(8);
            for (DynamicObject invRow : invEntry) {
                long invId = invRow.getLong("invid");
                if (invoiceIds.contains(invId)) {
                    deleteRows.add(invRow);
                    // merge adds up the used amounts of every matching row, across all bills, for
                    // the same invoice.
                    releaseAmtMap.merge(invId, invRow.getBigDecimal("i_usedamt"), BigDecimal::add);
                }
            }
            // Rows are removed after the loop so the collection is not changed while being
            // iterated.
            invEntry.removeAll(deleteRows);
        }
        // Bills are saved even when none of their rows matched.
        SaveServiceHelper.save(bills);
        if (releaseAmtMap.isEmpty()) {
            return;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "id,unrelatedamt,entry.e_relatedamt,entry.e_unrelatedamt",
                new QFilter[]{new QFilter("id", "in", releaseAmtMap.keySet())});
        for (DynamicObject invoice : invoices) {
            BigDecimal releaseAmt = releaseAmtMap.get(invoice.getLong("id"));
            // The head takes the full released amount at once, before it is split over the rows.
            invoice.set("unrelatedamt", invoice.getBigDecimal("unrelatedamt").add(releaseAmt));
            // 明细按行序退回，每行最多退回其已关联金额
            for (DynamicObject row : invoice.getDynamicObjectCollection("entry")) {
                // Example: releasing 100 over rows with related 30 and 80 moves 30 from the first
                // and 70 from the second; once nothing is left, min gives zero and later rows are
                // skipped.
                BigDecimal rowAmt = releaseAmt.min(row.getBigDecimal("e_relatedamt"));
                if (rowAmt.signum() <= 0) {
                    continue;
                }
                row.set("e_relatedamt", row.getBigDecimal("e_relatedamt").subtract(rowAmt));
                row.set("e_unrelatedamt", row.getBigDecimal("e_unrelatedamt").add(rowAmt));
                releaseAmt = releaseAmt.subtract(rowAmt);
            }
        }
        SaveServiceHelper.save(invoices);
    }
}
