/*
 * One evaluation scope row of a dynamic permission: a score content shown in a score display area,
 * in order.
 */
package kd.opmc.epa.common.vo.dynpermission;

public class ScopeAreaEntry {

    private Long scoreContentId;
    private Long scoreShowAreaId;
    private Integer seq;

    public Long getScoreContentId() {
        return scoreContentId;
    }

    public void setScoreContentId(Long scoreContentId) {
        this.scoreContentId = scoreContentId;
    }

    public Long getScoreShowAreaId() {
        return scoreShowAreaId;
    }

    public void setScoreShowAreaId(Long scoreShowAreaId) {
        this.scoreShowAreaId = scoreShowAreaId;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}
