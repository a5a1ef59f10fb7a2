/*
 * One line of the submit confirmation of an evaluation: an area or total, its score, and whether
 * the score is shown.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.math.BigDecimal;

public class EvalSubmitShowInfoDto {

    private String name;
    private BigDecimal score;
    private Boolean showson;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getScore() {
        return score;
    }

    public void setScore(BigDecimal score) {
        this.score = score;
    }

    public boolean isShowson() {
        return Boolean.TRUE.equals(showson);
    }

    public void setShowson(Boolean showson) {
        this.showson = showson;
    }
}
