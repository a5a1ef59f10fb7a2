/*
 * A summary calculation of one evaluation object by a rule given on the spot: the mode and the
 * summary items with their period and weight.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.opmc.epa.common.enums.activitymanage.MpModeEnum;

public class PerfSumRuleCalBo {

    private Long evalObjId;

    private long acticityId;

    private MpModeEnum mpModeEnum;

    /** Summary item id to its weight, in the order added. */
    private final Map<Long, BigDecimal> mpCalcItemWeights = new LinkedHashMap<>(16);

    /** Summary item id to its period. */
    private final Map<Long, String> mpCalcItemTimeTags = new LinkedHashMap<>(16);

    public void addMpCalcItemInfo(long mpCalcItemId, String timeTag, BigDecimal weight) {
        mpCalcItemWeights.put(mpCalcItemId, weight);
        mpCalcItemTimeTags.put(mpCalcItemId, timeTag);
    }

    public Map<Long, BigDecimal> getMpCalcItemWeights() {
        return mpCalcItemWeights;
    }

    public Map<Long, String> getMpCalcItemTimeTags() {
        return mpCalcItemTimeTags;
    }

    public Long getEvalObjId() {
        return evalObjId;
    }

    public void setEvalObjId(Long evalObjId) {
        this.evalObjId = evalObjId;
    }

    public long getActicityId() {
        return acticityId;
    }

    public void setActicityId(long acticityId) {
        this.acticityId = acticityId;
    }

    public MpModeEnum getMpModeEnum() {
        return mpModeEnum;
    }

    public void setMpModeEnum(MpModeEnum mpModeEnum) {
        this.mpModeEnum = mpModeEnum;
    }
}
