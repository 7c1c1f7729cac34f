/*
 * Finds the period before a given one within the same period type by scanning all earlier periods
 * of that type.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 会计期间（bd_period）
 */
public class PeriodHelper {
    /** 同一期间类型中开始日期在该期间之前的最后一期，没有时为 null */
    public static DynamicObject getPrevPeriod(long periodId) {
        // An unknown id gives null instead of failing.
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        if (period == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", "=", period.get("periodtype"));
        filter.and("begindate", "<", period.getDate("begindate"));
        DynamicObject prev = null;
        for (DynamicObject candidate : BusinessDataServiceHelper.load("bd_period", "id,number,name,begindate", filter.toArray())) {
            // Keeps the latest begin date. For periods of one type beginning in January, February
            // and March, asking about April picks March. Because after is strict, ties keep the
            // first row loaded.
            if (prev == null || candidate.getDate("begindate").after(prev.getDate("begindate"))) {
                prev = candidate;
            }
        }
        return prev;
    }
}
