/*
 * The evaluation objects of an activity counted by assessment status.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * Immutable holder: the four counts are fixed in the constructor and are only read after that.
 */
public class ActObjStatBo {

    private final int all;
    private final int joined;
    private final int haveInHand;
    private final int completed;

    /**
     * The counts are stored as given; the constructor does not relate joined, in-hand and
     * completed to all.
     */
    public ActObjStatBo(int all, int joined, int haveInHand, int completed) {
        this.all = all;
        this.joined = joined;
        this.haveInHand = haveInHand;
        this.completed = completed;
    }

    public int getAll() {
        return all;
    }

    public int getJoined() {
        return joined;
    }

    public int getHaveInHand() {
        return haveInHand;
    }

    public int getCompleted() {
        return completed;
    }
}
