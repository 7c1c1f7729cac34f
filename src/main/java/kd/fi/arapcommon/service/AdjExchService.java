/*
 * Checks and deletes the period-end exchange adjustment records of one organization and one
 * period, in the entity named by the app id plus "_adjexch". cancelAdjValidate loads the matching
 * records and reports each one that already has a voucher. cancelAdj can run that check first and
 * then deletes every record matching the same org and period filter.
 */
package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 期末调汇记录（ap_adjexch / ar_adjexch）：按组织、期间校验与取消调汇
 */
public class AdjExchService {
    private final String entity;

    public AdjExchService(String appId) {
        // For example, appId "ap" gives the entity "ap_adjexch".
        this.entity = appId + "_adjexch";
    }

    /** 不能取消调汇的原因：该期间的调汇记录已生成凭证；为空表示可以取消 */
    public List<String> cancelAdjValidate(DynamicObject org, DynamicObject period) {
        List<String> errors = new ArrayList<>(2);
        for (DynamicObject adj : BusinessDataServiceHelper.load(entity, "billno,isvoucher", filters(org, period))) {
            if (adj.getBoolean("isvoucher")) {
                errors.add(ResManager.loadKDString("调汇记录%s已生成凭证，请先删除凭证。", "AdjExchService_0", "fi-arapcommon", adj.getString("billno")));
            }
        }
        return errors;
    }

    /** 取消调汇：删除该期间的调汇记录；isValidate 为 true 时先校验，不能取消则抛出 */
    public void cancelAdj(DynamicObject org, DynamicObject period, Boolean isValidate) {
        // A null isValidate is treated like false, so the records are deleted without the voucher
        // check.
        if (Boolean.TRUE.equals(isValidate)) {
            List<String> errors = cancelAdjValidate(org, period);
            if (!errors.isEmpty()) {
                // The reasons are joined with no separator into one exception message.
                throw new KDBizException(String.join("", errors));
            }
        }
        DeleteServiceHelper.delete(entity, filters(org, period));
    }

    private static QFilter[] filters(DynamicObject org, DynamicObject period) {
        // The two filters apply together, so only records of this organization in this period
        // match; both arguments are dereferenced for their primary keys.
        return new QFilter[]{new QFilter("org", "=", org.getPkValue()), new QFilter("period", "=", period.getPkValue())};
    }
}
