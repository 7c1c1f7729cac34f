/*
 * Checks payment applications whose source is a payable bill of SOURCE_ENTITY. Their apply and
 * approved amounts, summed over this batch, must stay within the source bill's unsettled amount.
 * Source ids are gathered first so that all sources are read in one query. Bills are then walked
 * in order, adding each bill's amounts to its source's running totals.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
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
 * 付款申请单超付校验：源应付单的申请金额、核准金额（同批单据累计）不能超过其未结算金额
 */
public class PayApplyExcessValidator extends AbstractValidator {

    private static final String SOURCE_ENTITY = "ap_finapbill";

    @Override
    public void validate() {
        Set<Long> sourceIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // A source id of 0 means no source and is not queried.
            if (SOURCE_ENTITY.equals(bill.getString("sourcebilltype")) && bill.getLong("sourcebillid") != 0) {
                sourceIds.add(bill.getLong("sourcebillid"));
            }
        }
        if (sourceIds.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> sources = new HashMap<>(16);
        for (DynamicObject source : QueryServiceHelper.query(SOURCE_ENTITY, "id,billno,unsettleamount",
                new QFilter("id", "in", sourceIds).toArray())) {
            sources.put(source.getLong("id"), source);
        }
        // 源单 → 已校验单据的累计申请金额、核准金额
        Map<Long, BigDecimal[]> appliedSums = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject source = SOURCE_ENTITY.equals(bill.getString("sourcebilltype")) ? sources.get(bill.getLong("sourcebillid")) : null;
            // Bills of other source types, or whose source row was not found, are skipped.
            if (source == null) {
                continue;
            }
            BigDecimal[] sums = appliedSums.computeIfAbsent(source.getLong("id"), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            BigDecimal applySum = sums[0].add(bill.getBigDecimal("applyamount"));
            BigDecimal approvedSum = sums[1].add(bill.getBigDecimal("approvalamount"));
            // Limits are compared by absolute value, so negative unsettled amounts and negative
            // applications follow the same bound.
            BigDecimal unsettled = source.getBigDecimal("unsettleamount").abs();
            if (applySum.abs().compareTo(unsettled) > 0 || approvedSum.abs().compareTo(unsettled) > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("申请金额或核准金额超过源应付单“%1$s”的未结算金额%2$s，请检查。",
                        "PayApplyExcessValidator_0", "fi-arapcommon", source.getString("billno"), unsettled.toPlainString()));
            } else {
                // Only accepted bills add to the totals, so later bills of the same source are
                // measured without a rejected one. Example: with unsettled 100 and bills applying
                // 60, 50 and 40, the 50 fails (110 > 100) and the 40 passes (100).
                sums[0] = applySum;
                sums[1] = approvedSum;
            }
        }
    }
}
