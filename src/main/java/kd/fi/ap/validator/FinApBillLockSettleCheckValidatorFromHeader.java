/*
 * For entities whose source bill type is ap_finapbill, collects the header sourcebillid and skips
 * zero ids. These become the payable bills passed to the base class's lock and settlement check.
 */
package kd.fi.ap.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * <p>
 * 功能描述：头上面来源单据ID与单据类型的"锁定"与"禁止结算"控制校验
 */
public class FinApBillLockSettleCheckValidatorFromHeader extends FinApBillLockSettleCheckValidator {

    @Override
    protected Set<Long> collectFinApBillIds() {
        Set<Long> ids = new HashSet<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String sourceBillType = bill.getString("sourcebilltype");
            if ("ap_finapbill".equals(sourceBillType)) {
                long sourceId = bill.getLong("sourcebillid");
                // Zero means no source bill. The set keeps one entry when several entities share
                // the same source.
                if (sourceId != 0) {
                    ids.add(sourceId);
                }
            }
        }
        return ids;
    }
}
