/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * A role definition of a node: whether its reviewer can edit.
 */
package kd.opmc.pbs.business.model;

public class NodeRoleBo {

    private final boolean reviewercanedit;

    public NodeRoleBo(boolean reviewercanedit) {
        this.reviewercanedit = reviewercanedit;
    }

    public boolean isReviewercanedit() {
        return reviewercanedit;
    }
}
