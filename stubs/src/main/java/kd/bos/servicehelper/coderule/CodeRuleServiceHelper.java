/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: every
 * entity has one code rule here, its number without the app prefix in upper case followed by a
 * six-digit counter kept per entity (epa_activity: ACTIVITY000001, ACTIVITY000002, ...).
 */
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    /** Starts every counter again (the launcher's data load). */
    public static void clearCounters() {
        COUNTERS.clear();
    }

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return getBatchNumber(entityNumber, dataEntity, orgId, 1)[0];
    }

    public static String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        String prefix = entityNumber.substring(entityNumber.indexOf('_') + 1).toUpperCase();
        AtomicLong counter = COUNTERS.computeIfAbsent(entityNumber, e -> new AtomicLong());
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = prefix + String.format("%06d", counter.incrementAndGet());
        }
        return numbers;
    }
}
