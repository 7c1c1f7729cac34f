/*
 * For entities whose source bill type is ap_finapbill, collects the sourcebillid of each row in
 * the entry collection named by entryKey. These ids are what the base class passes on for the lock
 * and settlement check.
 */
package kd.fi.ap.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;

/**
 * <p>
 * 功能描述：分录上面来源单据ID与单据类型的"锁定"与"禁止结算"控制校验
 */

public class FinApBillLockSettleCheckValidatorFromEntry extends FinApBillLockSettleCheckValidator {

    /**
     * Supplied at construction, so one class can serve any entry collection whose rows carry a
     * sourcebillid field.
     */
    private final String entryKey;

    public FinApBillLockSettleCheckValidatorFromEntry(String entryKey) {
        this.entryKey = entryKey;
    }

    @Override
    protected Set<Long> collectFinApBillIds() {
        Set<Long> ids = new HashSet<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String sourceBillType = bill.getString("sourcebilltype");
            if ("ap_finapbill".equals(sourceBillType)) {
                DynamicObjectCollection entryCol = bill.getDynamicObjectCollection(this.entryKey);
                // A bill without that entry collection contributes no ids.
                if (entryCol != null) {
                    for (DynamicObject entry : entryCol) {
                        long sourceId = entry.getLong("sourcebillid");
                        // Zero marks a row with no source bill and is skipped. Repeated ids
                        // collapse into one entry of the set.
                        if (sourceId != 0) {
                            ids.add(sourceId);
                        }
                    }
                }
            }
        }
        return ids;
    }
}
