/*
 * Small helpers of the indicator import: the app a task is routed to, the cache key of a task's
 * state and the estimated progress shown while a task reports none.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import java.util.HashMap;
import java.util.Map;

public class MethodUtil {

    private static final int MAX_VIRTUAL_PROGRESS = 89;

    private MethodUtil() {
    }

    /** The app the page was opened for, or the application's own ("epa"). */
    public static String getRouteAppId(String serviceAppId) {
        return serviceAppId == null || serviceAppId.isEmpty() ? "epa" : serviceAppId;
    }

    /** Key of one part (processing, result, urls, status) of a task's state in the app cache. */
    public static String getTaskCachePath(String taskId, String cacheKeyType, String part) {
        return cacheKeyType + "_" + taskId + "_" + part;
    }

    /**
     * One step further than the progress shown: a percent more, below 90, a second less remaining
     * and the finished count that percent stands for when it is more than the finished count.
     */
    public static Map<String, Integer> getVirtualProcess(int progress, Integer timeRemaining, float finishedCount,
            int totalCount) {
        Map<String, Integer> virtual = new HashMap<>(4);
        int next = Math.min(progress + 1, MAX_VIRTUAL_PROGRESS);
        virtual.put("progress", Math.max(next, progress));
        virtual.put("timeRemaining", timeRemaining == null ? 0 : Math.max(timeRemaining - 1, 0));
        int estimated = totalCount * virtual.get("progress") / 100;
        if (estimated > finishedCount) {
            virtual.put("finishedBillCount", estimated);
        }
        return virtual;
    }
}
