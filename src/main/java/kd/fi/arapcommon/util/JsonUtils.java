/*
 * Converts a JSON string into an object of the given class through the platform's
 * SerializationUtils.
 */
package kd.fi.arapcommon.util;

import kd.bos.dataentity.serialization.SerializationUtils;

public class JsonUtils {
    public static <T> T jsonToObj(String json, Class<T> clazz) {
        return SerializationUtils.fromJsonString(json, clazz);
    }
}
