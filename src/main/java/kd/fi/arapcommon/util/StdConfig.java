/*
 * Reads one configuration value by key, from arap_stdconfig by default. The package-private
 * overload reads any entity that has the same key and value fields. It returns null when no row
 * matches.
 */
package kd.fi.arapcommon.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 标准配置：按配置项读取 arap_stdconfig 中的值，未配置时为 null
 */
public class StdConfig {
    public static final String ENTITY = "arap_stdconfig";

    public static String get(String key) {
        return get(ENTITY, key);
    }

    static String get(String entity, String key) {
        DynamicObject config = QueryServiceHelper.queryOne(entity, "value", new QFilter("key", "=", key).toArray());
        return config == null ? null : config.getString("value");
    }
}
