/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * What a role may do on the summary area of a task: evaluate, compute the grade, grade the next.
 */
package kd.opmc.pbs.business.model;

public class NodeRoleConfigBo {

    private Boolean isevaluate;

    private Boolean isgradecompute;

    private Boolean isgradenext;

    public Boolean getIsevaluate() {
        return isevaluate;
    }

    public void setIsevaluate(Boolean isevaluate) {
        this.isevaluate = isevaluate;
    }

    public Boolean getIsgradecompute() {
        return isgradecompute;
    }

    public void setIsgradecompute(Boolean isgradecompute) {
        this.isgradecompute = isgradecompute;
    }

    public Boolean getIsgradenext() {
        return isgradenext;
    }

    public void setIsgradenext(Boolean isgradenext) {
        this.isgradenext = isgradenext;
    }
}
