/*
 * The latest calibration result of an evaluation object, with its calibration activity and group.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.math.BigDecimal;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Carries an evaluation object's latest calibration result together with the activity and group
 * records it came from; only the four result fields are copied out, through putCalibResultOn.
 */
public class EvalObjCalibrateDataBO {

    private BigDecimal csop;
    /**
     * Written next to csop under the key csopisnull; being primitive, it is false when never set.
     */
    private boolean csopisnull;
    private String clop;
    /**
     * Level id; it is written as it stands, so a null here clears the object's level.
     */
    private Long csopLevel;
    /**
     * Not written by putCalibResultOn; callers reach it only through the getter.
     */
    private DynamicObject calibactivityDy;
    private DynamicObject calibGroupDy;

    /** Puts this calibrated score, its null flag, the level text and the level on the evaluation object. */
    public void putCalibResultOn(DynamicObject evalObj) {
        // The keys must match the evaluation object's field names; csopLevel goes under the
        // lower-case key csoplevel, and the activity and group records are left untouched.
        evalObj.set("csop", csop);
        evalObj.set("csopisnull", csopisnull);
        evalObj.set("clop", clop);
        evalObj.set("csoplevel", csopLevel);
    }

    public BigDecimal getCsop() {
        return csop;
    }

    public void setCsop(BigDecimal csop) {
        this.csop = csop;
    }

    public boolean isCsopisnull() {
        return csopisnull;
    }

    public void setCsopisnull(boolean csopisnull) {
        this.csopisnull = csopisnull;
    }

    public String getClop() {
        return clop;
    }

    public void setClop(String clop) {
        this.clop = clop;
    }

    public Long getCsopLevel() {
        return csopLevel;
    }

    public void setCsopLevel(Long csopLevel) {
        this.csopLevel = csopLevel;
    }

    public DynamicObject getCalibactivityDy() {
        return calibactivityDy;
    }

    public void setCalibactivityDy(DynamicObject calibactivityDy) {
        this.calibactivityDy = calibactivityDy;
    }

    public DynamicObject getCalibGroupDy() {
        return calibGroupDy;
    }

    public void setCalibGroupDy(DynamicObject calibGroupDy) {
        this.calibGroupDy = calibGroupDy;
    }
}
