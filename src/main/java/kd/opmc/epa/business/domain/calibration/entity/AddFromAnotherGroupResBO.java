/*
 * Outcome of pulling the members of other calibration groups into one group: counts and failure
 * messages.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.util.List;

/**
 * Getters and setters only: each setter stores its argument and each getter returns it. The counts
 * are ints that default to 0, and failMsg stays null until set, so a reader must check it before
 * iterating. Nothing checks the counts against each other or against the messages.
 */
public class AddFromAnotherGroupResBO {

    private int groupCount;
    private int successCount;
    private int failCount;
    private List<String> failMsg;

    public int getGroupCount() {
        return groupCount;
    }

    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public List<String> getFailMsg() {
        return failMsg;
    }

    public void setFailMsg(List<String> failMsg) {
        this.failMsg = failMsg;
    }
}
