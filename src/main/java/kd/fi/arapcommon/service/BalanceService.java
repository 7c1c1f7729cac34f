/*
 * Deletes, when a close is undone, the balance records of one organization in the entity named by
 * the app id plus "_balance".
 */
package kd.fi.arapcommon.service;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 结账生成的往来余额（ap_balance / ar_balance）
 */
public class BalanceService {
    private final String entity;

    public BalanceService(String appId) {
        this.entity = appId + "_balance";
    }

    /** 反结账：删除组织结账日期晚于 closeDate 的余额 */
    public void deleteBalanceByClose(long orgId, Date closeDate) {
        QFilter filter = new QFilter("org", "=", orgId);
        // Strictly later: balances with closedate equal to closeDate are kept.
        filter.and("closedate", ">", closeDate);
        DeleteServiceHelper.delete(entity, filter.toArray());
    }
}
