/*
 * Loads one match scheme record by id through BusinessDataServiceHelper, under the entity key held
 * in ENTITY.
 */
package kd.fi.ap.business.invoicematchv2.service.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 发票匹配方案
 */
public class MatchSchemeServiceHelper {
    public static final String ENTITY = "ap_matchscheme";

    /** 按 id 加载匹配方案（含匹配公式分录 matchobjectalgo_e），不存在时为 null */
    public static DynamicObject loadMatchSchemeById(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }
}
