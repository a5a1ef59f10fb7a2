/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: an
 * in-process cache region of texts and text sets, each entry dropped once its timeout has passed.
 */
package kd.bos.cache;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Expired entries are dropped only when a read or addToSet meets them; texts and sets share keys,
 * so get on a set gives null and addToSet replaces a text.
 */
public class DistributeSessionlessCache {

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        entries.put(key, new Entry(value, Long.MAX_VALUE));
    }

    public void put(String key, String value, int timeoutSeconds) {
        put(key, value, timeoutSeconds, TimeUnit.SECONDS);
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        entries.put(key, new Entry(value, System.currentTimeMillis() + unit.toMillis(timeout)));
    }

    public String get(String key) {
        Entry entry = live(key);
        return entry == null || entry.value instanceof Set ? null : (String) entry.value;
    }

    public void remove(String key) {
        entries.remove(key);
    }

    @SuppressWarnings("unchecked")
    public void addToSet(String key, String[] values, int timeout, TimeUnit unit) {
        Entry entry = live(key);
        Set<String> set = entry != null && entry.value instanceof Set ? (Set<String>) entry.value : new LinkedHashSet<>();
        set.addAll(Arrays.asList(values));
        entries.put(key, new Entry(set, System.currentTimeMillis() + unit.toMillis(timeout)));
    }

    @SuppressWarnings("unchecked")
    public String[] getSetValues(String key) {
        Entry entry = live(key);
        return entry != null && entry.value instanceof Set ? ((Set<String>) entry.value).toArray(new String[0]) : new String[0];
    }

    private Entry live(String key) {
        Entry entry = entries.get(key);
        if (entry != null && entry.expiresAt < System.currentTimeMillis()) {
            entries.remove(key, entry);
            return null;
        }
        return entry;
    }

    private static final class Entry {
        private final Object value;
        private final long expiresAt;

        private Entry(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}
