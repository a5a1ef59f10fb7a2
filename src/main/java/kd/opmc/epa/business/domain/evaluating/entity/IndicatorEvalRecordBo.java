/*
 * The earlier evaluation records of indicators, by indicator: the records whose completion text
 * is carried over, and the records whose scores are.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class IndicatorEvalRecordBo {

    private final Map<Long, DynamicObject> finishEvalRecordMap;
    private final Map<Long, DynamicObject> scoreEvalRecordMap;

    public IndicatorEvalRecordBo(Map<Long, DynamicObject> finishEvalRecordMap, Map<Long, DynamicObject> scoreEvalRecordMap) {
        this.finishEvalRecordMap = finishEvalRecordMap;
        this.scoreEvalRecordMap = scoreEvalRecordMap;
    }

    public Map<Long, DynamicObject> getFinishEvalRecordMap() {
        return finishEvalRecordMap;
    }

    public Map<Long, DynamicObject> getScoreEvalRecordMap() {
        return scoreEvalRecordMap;
    }
}
