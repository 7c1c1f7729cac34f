/*
 * Keeps strings in one static map shared by all threads, keyed by type and key joined with #.
 */
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内缓存：按类型和键保存文本值，跨操作保留
 */
public class ConfigCache {
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T get(String type, String key, Class<T> clazz) {
        // The stored value is a String. clazz only fixes the return type, and no conversion is
        // done.
        return (T) CACHE.get(type + "#" + key);
    }

    public static void put(String type, String key, String value) {
        CACHE.put(type + "#" + key, value);
    }

    public static void remove(String type, String key) {
        CACHE.remove(type + "#" + key);
    }
}
