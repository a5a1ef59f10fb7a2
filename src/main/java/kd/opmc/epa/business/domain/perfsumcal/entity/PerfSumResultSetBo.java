/*
 * How summary (or calibration) results of an activity are kept: decimal places, rounding, the
 * level system and score system, the score bounds and level names by key.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

import java.util.Map;

public class PerfSumResultSetBo {

    /**
     * Decimal places, kept as text; the summary calculation and the export parse it with
     * Integer.parseInt, so it must hold a whole number, such as the default "2".
     */
    private String numAccuracy;
    /**
     * Key given to ScalaTypeEnum.get to choose the rounding mode used by setScale and divide.
     */
    private String scaleType;
    /**
     * Null rather than 0 when no level system is set; the summary calculation then leaves the
     * level empty, as it also does when scoreSystemId is null.
     */
    private Long perfLevelId;
    private Long scoreSystemId;
    /**
     * Filled from toPlainString, so the bounds never appear in exponent form.
     */
    private String maxScore;
    private String minScore;
    /**
     * Keyed by level seq, the same value the summary calculation stores as the object's level.
     */
    private Map<String, String> levelNameMap;

    public String getNumAccuracy() {
        return numAccuracy;
    }

    public void setNumAccuracy(String numAccuracy) {
        this.numAccuracy = numAccuracy;
    }

    public String getScaleType() {
        return scaleType;
    }

    public void setScaleType(String scaleType) {
        this.scaleType = scaleType;
    }

    public Long getPerfLevelId() {
        return perfLevelId;
    }

    public void setPerfLevelId(Long perfLevelId) {
        this.perfLevelId = perfLevelId;
    }

    public Long getScoreSystemId() {
        return scoreSystemId;
    }

    public void setScoreSystemId(Long scoreSystemId) {
        this.scoreSystemId = scoreSystemId;
    }

    public String getMaxScore() {
        return maxScore;
    }

    public void setMaxScore(String maxScore) {
        this.maxScore = maxScore;
    }

    public String getMinScore() {
        return minScore;
    }

    public void setMinScore(String minScore) {
        this.minScore = minScore;
    }

    public Map<String, String> getLevelNameMap() {
        return levelNameMap;
    }

    public void setLevelNameMap(Map<String, String> levelNameMap) {
        this.levelNameMap = levelNameMap;
    }
}
