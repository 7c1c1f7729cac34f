// Stand-in for the business platform (not the platform's code): JSON as the platform writes it;
// numbers in maps read back as BigDecimal, whole numbers in lists as Long.
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> cls) {
        Object parsed = JSON.parse(json);
        if (parsed instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) parsed).forEach((k, v) -> map.put(k.toString(), v instanceof Number ? new BigDecimal(v.toString()) : v));
            return (T) map;
        }
        if (parsed instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object v : (List<?>) parsed) {
                list.add(v instanceof Integer || v instanceof Long || v instanceof Short ? Long.valueOf(((Number) v).longValue()) : v);
            }
            return (T) list;
        }
        return cls.cast(parsed);
    }
}
