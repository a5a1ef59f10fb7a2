/*
 * The score tips of an indicator field of an evaluation area: a title and its lines.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.util.List;

public class ActEvalIndFieldTipsDto {

    private String title;
    private List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsList;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<ActEvalIndFieldItemTipsDto> getActEvalIndFieldItemTipsList() {
        return actEvalIndFieldItemTipsList;
    }

    public void setActEvalIndFieldItemTipsList(List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsList) {
        this.actEvalIndFieldItemTipsList = actEvalIndFieldItemTipsList;
    }
}
