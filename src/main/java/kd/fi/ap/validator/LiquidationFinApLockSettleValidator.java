/*
 * Checks the lock and settlement fields of the payable bills that the current bills were drawn
 * from. validate collects source payable bill ids from the entries of bills whose source type is
 * ap_finapbill, and returns at once if there are none. Otherwise it loads those bills with their
 * lock, settle and plan amount fields and passes each one, with its organization's settlement
 * parameter, to FinApBillCheckHelper.
 */
package kd.fi.ap.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.check.helper.FinApBillCheckHelper;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * 源单为应付单时，校验源单应付单的锁定及结算字段
 */
public class LiquidationFinApLockSettleValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> finApBillIds = collectFinApBillIds();
        if (finApBillIds.isEmpty()) {
            return;
        }
        checkLockAndSettleField(finApBillIds);
    }

    /**
     * 收集源单应付单id
     */
    private Set<Long> collectFinApBillIds() {
        Set<Long> ids = new HashSet<>(8);
        // Bills with any other source type contribute nothing, even if their entries carry source
        // ids. Zero ids are skipped, and duplicates collapse in the set.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String sourceBillType = bill.getString("sourcebilltype");
            if ("ap_finapbill".equals(sourceBillType)) {
                DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("entryentity");
                if (entryCol != null) {
                    for (DynamicObject entry : entryCol) {
                        long sourceId = entry.getLong("sourcebillid");
                        if (sourceId != 0) {
                            ids.add(sourceId);
                        }
                    }
                }
            }
        }
        return ids;
    }

    /**
     * 应付单校验锁定及结算字段
     */
    private void checkLockAndSettleField(Set<Long> ids) {
        if (ObjectUtils.isEmpty(ids)) {
            return;
        }

        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill",
                "billno,org,pricetaxtotal,unsettleamount,settleamount,settlestatus,e_pricetaxtotal,lockedamt,unlockamt,settledamt,unsettleamt,planpricetax,planlockedamt,unplanlockamt,plansettledamt,unplansettleamt",
                new QFilter[]{new QFilter("id", "in", ids)});
        if (ObjectUtils.isEmpty(bills)) {
            return;
        }

        // 按组织缓存应付结算参数
        Map<Long,Integer> apSettleParamMap = new HashMap<>(8);
        // The settlement parameter is read once per organization and reused for later bills of
        // that org. No message is added here; any failure comes from checkLockAndSettleFieldNew.
        for (DynamicObject bill : bills) {
            Long orgId = bill.getLong("org.id");
            int apSettleParam = 0;
            if (ObjectUtils.isEmpty(apSettleParamMap.get(orgId))) {
                apSettleParam = ArApHelper.getApSettleParam(orgId);
                apSettleParamMap.put(orgId, apSettleParam);
            }else {
                apSettleParam = apSettleParamMap.get(orgId);
            }
            // 应付结算锁定服务新控制
            FinApBillCheckHelper.checkLockAndSettleFieldNew(bill, apSettleParam);
        }

    }

}
