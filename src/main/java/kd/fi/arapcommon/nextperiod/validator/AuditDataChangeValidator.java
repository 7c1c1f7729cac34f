/*
 * Rejects bills dated before the current period of their organisation. That period's begin date is
 * read from the AR or AP init record, at most once per organisation when a record exists.
 */
package kd.fi.arapcommon.nextperiod.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 已结账期间的数据不允许变更：单据日期不得早于组织当前期间的开始日期
 */
public class AuditDataChangeValidator extends AbstractValidator {

    @Override
    public void validate() {
        String entityKey = getEntityKey();
        // Liquidation bills are checked by their liquidation date; all others by business date.
        String dateKey = "ap_liquidation".equals(entityKey) ? "liquidationdate" : "bizdate";
        // Entity keys starting with ar_ use the AR init record; every other key, including null,
        // uses AP.
        String initEntity = entityKey != null && entityKey.startsWith("ar_") ? "ar_init" : "ap_init";
        // 按组织缓存当前期间开始日期
        Map<Long, Date> beginDates = new HashMap<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            long orgId = bill.getLong("org.id");
            // computeIfAbsent does not store a null result, so an organisation without an init
            // record is reloaded for each of its bills.
            Date beginDate = beginDates.computeIfAbsent(orgId, id -> curPeriodBeginDate(initEntity, id));
            Date billDate = bill.getDate(dateKey);
            if (beginDate == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("组织未完成初始化或当前期间为空，不能操作。", "AuditDataChangeValidator_0", "fi-arapcommon"));
            } else if (billDate != null && billDate.before(beginDate)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据日期所在期间已结账，不能操作。", "AuditDataChangeValidator_1", "fi-arapcommon"));
            }
        }
    }

    private Date curPeriodBeginDate(String initEntity, Long orgId) {
        DynamicObject init = BusinessDataServiceHelper.loadSingle(initEntity, new QFilter("org", "=", orgId).toArray());
        // The begin date is reached through the init record's current period reference; a missing
        // record gives null.
        return init == null ? null : init.getDate("curperiod.begindate");
    }
}
