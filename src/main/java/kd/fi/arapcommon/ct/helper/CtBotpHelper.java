/*
 * Reads two standard-config flags. Each is true only when its value is exactly the text true, so
 * null or other casing gives false.
 */
package kd.fi.arapcommon.ct.helper;

import kd.fi.arapcommon.util.StdConfig;

/**
 * 租户标识：读取标准配置 isct、isgrouptenant
 */
public class CtBotpHelper {
    public static boolean isCt() {
        return "true".equals(StdConfig.get("isct"));
    }

    public static boolean isGroupTenant() {
        return "true".equals(StdConfig.get("isgrouptenant"));
    }
}
