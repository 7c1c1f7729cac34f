/*
 * Deletes, when a close is undone, the close records of one organization in the entity named by
 * the app id plus "_closerecord".
 */
package kd.fi.arapcommon.service;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 结账记录（ap_closerecord / ar_closerecord）
 */
public class CloseRecordService {
    private final String entity;

    public CloseRecordService(String appId) {
        this.entity = appId + "_closerecord";
    }

    /** 反结账：删除组织结账日期晚于 closeDate 的结账记录 */
    public void deleteCloseRecordByAntiClose(long orgId, Date closeDate) {
        QFilter filter = new QFilter("org", "=", orgId);
        // Strictly later: the record dated exactly closeDate is kept.
        filter.and("closedate", ">", closeDate);
        DeleteServiceHelper.delete(entity, filter.toArray());
    }
}
