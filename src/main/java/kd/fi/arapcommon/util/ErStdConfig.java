package kd.fi.arapcommon.util;

/**
 * 发票云标准配置：按配置项读取 er_stdconfig 中的值，未配置时为 null
 */
public class ErStdConfig {
    public static String get(String key) {
        return StdConfig.get("er_stdconfig", key);
    }
}
