/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * One roll back request: rollbackType "1" reopens the task ruTaskId; "2" returns the current
 * task ruTaskId (or the merged tasks mergeTaskIds) of node ruNodeId of process ruProcId to the
 * node before it.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

public class RollbackParamBo {

    private Long ruProcId;

    private Long ruNodeId;

    private Long ruTaskId;

    private boolean mergeTask;

    private List<Long> mergeTaskIds;

    private String reason;

    private String rollbackType;

    public Long getRuProcId() {
        return ruProcId;
    }

    public void setRuProcId(Long ruProcId) {
        this.ruProcId = ruProcId;
    }

    public Long getRuNodeId() {
        return ruNodeId;
    }

    public void setRuNodeId(Long ruNodeId) {
        this.ruNodeId = ruNodeId;
    }

    public Long getRuTaskId() {
        return ruTaskId;
    }

    public void setRuTaskId(Long ruTaskId) {
        this.ruTaskId = ruTaskId;
    }

    public boolean isMergeTask() {
        return mergeTask;
    }

    public void setMergeTask(boolean mergeTask) {
        this.mergeTask = mergeTask;
    }

    public List<Long> getMergeTaskIds() {
        return mergeTaskIds;
    }

    public void setMergeTaskIds(List<Long> mergeTaskIds) {
        this.mergeTaskIds = mergeTaskIds;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getRollbackType() {
        return rollbackType;
    }

    public void setRollbackType(String rollbackType) {
        this.rollbackType = rollbackType;
    }
}
