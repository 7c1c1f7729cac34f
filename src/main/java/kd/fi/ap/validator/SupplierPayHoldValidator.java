/*
 * Rejects bills whose entry rows pay a supplier flagged payhold. Supplier ids from bd_supplier
 * rows across all bills are collected first. One query then fetches the held suppliers with their
 * names. A second pass reports each held supplier once per bill.
 */
package kd.fi.ap.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商暂停付款校验：收款人为暂停付款（payhold）的供应商时不允许提交
 */
public class SupplierPayHoldValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> supplierIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("entry")) {
                // Zero ids are skipped, so rows without a payee add nothing to the query.
                if ("bd_supplier".equals(row.getString("e_asstacttype")) && row.getLong("e_asstact") != 0) {
                    supplierIds.add(row.getLong("e_asstact"));
                }
            }
        }
        // With no supplier payees in the batch, no query is made.
        if (supplierIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", supplierIds);
        filter.and("payhold", "=", Boolean.TRUE);
        Map<Long, String> holdSuppliers = new HashMap<>(16);
        for (DynamicObject supplier : QueryServiceHelper.query("bd_supplier", "id,name", filter.toArray())) {
            holdSuppliers.put(supplier.getLong("id"), supplier.getString("name"));
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            // reported.add returns false for a supplier already named, so a supplier on three rows
            // of one bill yields one message. The set is renewed for each bill, so another bill
            // gets its own message.
            Set<Long> reported = new HashSet<>(4);
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("entry")) {
                long supplierId = row.getLong("e_asstact");
                // The type is checked again because a non-supplier payee id could equal a held
                // supplier's id.
                if ("bd_supplier".equals(row.getString("e_asstacttype")) && holdSuppliers.containsKey(supplierId) && reported.add(supplierId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("收款人“%s”已暂停付款，不允许提交。",
                            "SupplierPayHoldValidator_0", "fi-ap-opplugin", holdSuppliers.get(supplierId)));
                }
            }
        }
    }
}
