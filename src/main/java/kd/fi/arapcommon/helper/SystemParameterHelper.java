/*
 * Reads per-organisation AR or AP parameter records and one global switch. The AP getters and the
 * batch reader all go through getAppParameter, which runs one query per organisation.
 */
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 应收应付参数：按组织读取 arap_appparam（app 为 ap 或 ar），全局开关读取标准配置
 */
public class SystemParameterHelper {
    public static final String ENTITY = "arap_appparam";

    /** 组织的应收（isAr）或应付参数记录，未设置时为 null */
    public static DynamicObject getAppParameter(boolean isAr, Long orgId) {
        QFilter filter = new QFilter("org", "=", orgId);
        // The app column separates AR and AP records of the same organisation.
        filter.and("app", "=", isAr ? "ar" : "ap");
        return BusinessDataServiceHelper.loadSingle(ENTITY, filter.toArray());
    }

    /**
     * Raw AP parameter value, or null when the organisation has no record.
     */
    public static Object getAPParam(Long orgId, String paramKey) {
        DynamicObject param = getAppParameter(false, orgId);
        return param == null ? null : param.get(paramKey);
    }

    /**
     * Returns false both when the record is missing and when the flag is off.
     */
    public static boolean getAPBooleanParam(Long orgId, String paramKey) {
        DynamicObject param = getAppParameter(false, orgId);
        return param != null && param.getBoolean(paramKey);
    }

    /** 组织 → (参数 → 值)；有参数记录的组织得到每个所请求的参数（Boolean，未设置为 false），没有参数记录的组织得到空表 */
    public static Map<Long, Map<String, Object>> batchGetAppParameters(Boolean isAr, List<Long> orgIds, String[] keys) {
        Map<Long, Map<String, Object>> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            Map<String, Object> values = new HashMap<>(keys.length);
            // A null isAr is treated as AP.
            DynamicObject param = getAppParameter(Boolean.TRUE.equals(isAr), orgId);
            if (param != null) {
                for (String key : keys) {
                    // Values are read as booleans, so this suits only flag parameters.
                    values.put(key, param.getBoolean(key));
                }
            }
            // Organisations without a record still get an entry, holding an empty map.
            result.put(orgId, values);
        }
        return result;
    }

    /** 金额强校验：标准配置 forcevalidateamt 为 true 时开启 */
    public static boolean isForceValidateAmt() {
        // Only the exact lowercase string true enables it; a missing key gives false.
        return "true".equals(StdConfig.get("forcevalidateamt"));
    }
}
