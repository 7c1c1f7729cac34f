// Stand-in for the business platform (not the platform's code): the proxy of an extension point. It
// runs the extensions registered for the point, or the default implementation when none is.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> EXTENSIONS = new ConcurrentHashMap<>();
    private final T defaultImpl;
    private final Class<T> extType;
    private final String extPoint;

    private PluginProxy(T defaultImpl, Class<T> extType, String extPoint) {
        this.defaultImpl = defaultImpl;
        this.extType = extType;
        this.extPoint = extPoint;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> extType, String extPoint) {
        return new PluginProxy<>(defaultImpl, extType, extPoint);
    }

    /** Registers an extension of a point, as the platform does from its extension metadata. */
    public static void register(String extPoint, Object extension) {
        EXTENSIONS.computeIfAbsent(extPoint, k -> new ArrayList<>()).add(extension);
    }

    /** Calls every registered extension in place of the default, or the default when there is none. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        List<Object> extensions = EXTENSIONS.getOrDefault(extPoint, List.of());
        if (extensions.isEmpty()) {
            results.add(call.apply(defaultImpl));
        }
        for (Object extension : extensions) {
            results.add(call.apply(extType.cast(extension)));
        }
        return results;
    }
}
