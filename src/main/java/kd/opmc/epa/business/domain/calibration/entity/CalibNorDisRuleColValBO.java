/*
 * Distribution columns of a calibration group in its list: planned and real ratios and whether
 * they conform.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import kd.opmc.epa.business.domain.calibration.enums.CalibGroupConformToEnum;

/**
 * Holds one group's values for the distribution columns; it only stores what callers set and
 * derives nothing, so every field stays null until set.
 */
public class CalibNorDisRuleColValBO {

    private Long calibGroupId;
    /**
     * Planned ratio, kept as display text rather than as a number.
     */
    private String planPercent;
    /**
     * Real ratio, also display text; nothing here checks it against planPercent.
     */
    private String realPercent;
    /**
     * NONE when the group has no distribution rule, else YES or NO.
     */
    private CalibGroupConformToEnum groupConformToEnum;

    public Long getCalibGroupId() {
        return calibGroupId;
    }

    public void setCalibGroupId(Long calibGroupId) {
        this.calibGroupId = calibGroupId;
    }

    public String getPlanPercent() {
        return planPercent;
    }

    public void setPlanPercent(String planPercent) {
        this.planPercent = planPercent;
    }

    public String getRealPercent() {
        return realPercent;
    }

    public void setRealPercent(String realPercent) {
        this.realPercent = realPercent;
    }

    public CalibGroupConformToEnum getGroupConformToEnum() {
        return groupConformToEnum;
    }

    public void setGroupConformToEnum(CalibGroupConformToEnum groupConformToEnum) {
        this.groupConformToEnum = groupConformToEnum;
    }
}
