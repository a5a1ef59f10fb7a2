/*
 * Texts about import tasks: how long a task took, without its milliseconds.
 */
package kd.opmc.epa.business.domain.indicator.imp.helper;

import kd.bos.dataentity.resource.ResManager;

public class TaskInfoHelper {

    private TaskInfoHelper() {
    }

    /** The time from start to end (epoch milliseconds), e.g. "1小时2分3秒", "2分0秒" or "5秒". */
    public static String costTimeIgnoreMs(long endTime, long startTime) {
        long seconds = Math.max(0L, endTime - startTime) / 1000L;
        if (seconds >= 3600L) {
            return ResManager.loadKDString("{0}小时{1}分{2}秒", "TaskInfoHelper_0", "opmc-epa-business",
                    seconds / 3600L, seconds % 3600L / 60L, seconds % 60L);
        } else if (seconds >= 60L) {
            return ResManager.loadKDString("{0}分{1}秒", "TaskInfoHelper_1", "opmc-epa-business", seconds / 60L, seconds % 60L);
        }
        return ResManager.loadKDString("{0}秒", "TaskInfoHelper_2", "opmc-epa-business", seconds);
    }
}
