/*
 * Loads one match relation record by id through BusinessDataServiceHelper, under the entity key
 * held in ENTITY.
 */
package kd.fi.ap.business.invoicematchv2.service.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 发票匹配关系
 */
public class MatchRelationServiceHelper {
    public static final String ENTITY = "ap_matchrelation";

    /** 按 id 加载匹配关系（分录 entry：第 0 行为收票单端，其后为匹配对象），不存在时为 null */
    public static DynamicObject loadSingleMatchRelationById(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }
}
