/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name.
 */
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One cache per application for the whole process, kept in memory. */
public class HRAppCache implements IHRAppCache {

    private static final Map<String, HRAppCache> CACHES = new ConcurrentHashMap<>();

    /** Drops every app cache (the launcher's data load starts from empty caches). */
    public static void clearAll() {
        CACHES.clear();
    }

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static IHRAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, key -> new HRAppCache());
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
