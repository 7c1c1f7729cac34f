/*
 * Builds an unsaved reverse-close record holding organisation, period and application ids; the
 * caller must save it.
 */
package kd.fi.arapcommon.indicatorcalc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 反结账记录：记下组织反结账到的期间，供指标重算
 */
public class ReverseCloseRecordGenerateHelper {
    public static final String ENTITY = "arap_reversecloserecord";

    /** 新的反结账记录（未保存） */
    public static DynamicObject genRecord(Long orgId, Long periodId, String appId) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("org", orgId);
        record.set("period", periodId);
        record.set("app", appId);
        return record;
    }
}
