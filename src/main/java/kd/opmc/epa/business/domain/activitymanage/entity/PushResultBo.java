/*
 * The outcome of urging the evaluation tasks of selected objects: how many objects and open tasks
 * there were, how many reminders were sent and failed, and why they failed.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

public class PushResultBo {

    private final long objCount;
    private final long taskCount;
    private final long successCount;
    private final long failCount;
    private final String failMessage;

    public PushResultBo(long objCount, long taskCount, long successCount, long failCount, String failMessage) {
        this.objCount = objCount;
        this.taskCount = taskCount;
        this.successCount = successCount;
        this.failCount = failCount;
        this.failMessage = failMessage;
    }

    public long getObjCount() {
        return objCount;
    }

    public long getTaskCount() {
        return taskCount;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public long getFailCount() {
        return failCount;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
