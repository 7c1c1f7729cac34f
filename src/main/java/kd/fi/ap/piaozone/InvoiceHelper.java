/*
 * Looks up the received invoices (ap_invoice) that payable bills reference through their inventry
 * rows. getInvoiceMap loads the referenced invoices by id. getInvoiceOtherOccupyMap finds, for
 * each bill, the invoices that another payable bill also holds, reported by bill number. Both load
 * through loadInvoices, which skips the query when the id set is empty.
 */
package kd.fi.ap.piaozone;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;

/**
 * 应付单关联的收票单（ap_invoice）
 */
public class InvoiceHelper {

    /** 应付单发票分录引用的收票单，按 id */
    public static Map<Long, DynamicObject> getInvoiceMap(ExtendedDataEntity[] finApBillDatas) {
        Set<Long> invIds = new HashSet<>(16);
        for (ExtendedDataEntity data : finApBillDatas) {
            for (DynamicObject invRow : data.getDataEntity().getDynamicObjectCollection("inventry")) {
                invIds.add(invRow.getLong("invid"));
            }
        }
        return loadInvoices(invIds, "id,billno,invoicestatus");
    }

    /**
     * 应付单编号 → 同时被其他应付单占用的本单收票单编号；extraInvoiceIds 为将要指定的发票，视同本单发票
     */
    public static Map<String, Set<String>> getInvoiceOtherOccupyMap(DynamicObject[] finApBills, Set<Long> extraInvoiceIds) {
        Map<Long, Set<Long>> billInvIds = new HashMap<>(finApBills.length);
        Set<Long> allInvIds = new HashSet<>(16);
        for (DynamicObject bill : finApBills) {
            // Each bill's own set starts with all the extra ids, so those ids are checked against
            // every bill in the array.
            Set<Long> invIds = new HashSet<>(8);
            // 调用方的 id 可能来自 JSON（Integer），按数值取
            for (Object extraId : extraInvoiceIds) {
                invIds.add(((Number) extraId).longValue());
            }
            for (DynamicObject invRow : bill.getDynamicObjectCollection("inventry")) {
                invIds.add(invRow.getLong("invid"));
            }
            billInvIds.put(bill.getLong("id"), invIds);
            allInvIds.addAll(invIds);
        }
        Map<String, Set<String>> result = new HashMap<>(8);
        if (allInvIds.isEmpty()) {
            return result;
        }
        // 收票单 id → 持有它的应付单 id
        Map<Long, Set<Long>> holders = new HashMap<>(16);
        QFilter filter = new QFilter("inventry.invid", "in", allInvIds);
        // One query over all ids finds each payable bill holding any of them, which can include
        // the given bills themselves.
        for (DynamicObject row : QueryServiceHelper.query("ap_finapbill", "id,inventry.invid", filter.toArray())) {
            holders.computeIfAbsent(row.getLong("inventry.invid"), k -> new HashSet<>(2)).add(row.getLong("id"));
        }
        // Numbers are loaded only for invoices that some bill holds.
        Map<Long, DynamicObject> invoices = loadInvoices(holders.keySet(), "id,billno");
        for (DynamicObject bill : finApBills) {
            long billId = bill.getLong("id");
            // The TreeSet keeps the invoice numbers sorted.
            Set<String> occupiedNos = new TreeSet<>();
            for (Long invId : billInvIds.get(billId)) {
                Set<Long> billIds = holders.get(invId);
                // An invoice counts as occupied when a holder other than this bill exists. If
                // bills 1 and 2 hold it, it is listed for bill 1; if only bill 1 holds it, or no
                // bill does, it is not.
                if (billIds != null && billIds.stream().anyMatch(id -> id != billId) && invoices.containsKey(invId)) {
                    occupiedNos.add(invoices.get(invId).getString("billno"));
                }
            }
            // Bills with no occupied invoice are left out of the result.
            if (!occupiedNos.isEmpty()) {
                result.put(bill.getString("billno"), occupiedNos);
            }
        }
        return result;
    }

    /** 指向收票单的发票行来源类型；includeCoordinate 为 true 时含协同发票 */
    public static Set<String> getCollectInvoiceSrcTypeEnums(boolean includeCoordinate) {
        // The collect type is always included; the two coordinate types are added only when
        // requested.
        Set<String> srcTypes = new HashSet<>(4);
        srcTypes.add(InvoiceSrcTypeEnum.INVOICECOLLECT.getValue());
        if (includeCoordinate) {
            srcTypes.add(InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue());
            srcTypes.add(InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue());
        }
        return srcTypes;
    }

    private static Map<Long, DynamicObject> loadInvoices(Set<Long> invIds, String selectors) {
        if (invIds.isEmpty()) {
            return new HashMap<>(2);
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", selectors, new QFilter("id", "in", invIds).toArray());
        // Each loaded invoice's id maps to the invoice, and ids with no loaded invoice are absent.
        return Arrays.stream(invoices).collect(Collectors.toMap(inv -> inv.getLong("id"), Function.identity()));
    }
}
