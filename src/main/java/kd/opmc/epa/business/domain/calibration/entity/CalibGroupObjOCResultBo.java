/*
 * The original result (score, level, score system, level system) entered for an evaluation object,
 * to copy onto its calibration group members.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.math.BigDecimal;

/**
 * Getters and setters with no logic. The score ocsop and level oclop are object types that stay
 * null until set, while the three ids are primitive longs that default to 0. ocsopIsNull is a
 * separate flag the class never derives from ocsop, so whoever fills it must keep the two
 * consistent; setting ocsop to null, for example, leaves ocsopIsNull false.
 */
public class CalibGroupObjOCResultBo {

    private long evaObjId;
    private BigDecimal ocsop;
    private String oclop;
    private boolean ocsopIsNull;
    private long ocsopScoreSystemId;
    private long ocsopLevelId;

    public long getEvaObjId() {
        return evaObjId;
    }

    public void setEvaObjId(long evaObjId) {
        this.evaObjId = evaObjId;
    }

    public BigDecimal getOcsop() {
        return ocsop;
    }

    public void setOcsop(BigDecimal ocsop) {
        this.ocsop = ocsop;
    }

    public String getOclop() {
        return oclop;
    }

    public void setOclop(String oclop) {
        this.oclop = oclop;
    }

    public boolean isOcsopIsNull() {
        return ocsopIsNull;
    }

    public void setOcsopIsNull(boolean ocsopIsNull) {
        this.ocsopIsNull = ocsopIsNull;
    }

    public long getOcsopScoreSystemId() {
        return ocsopScoreSystemId;
    }

    public void setOcsopScoreSystemId(long ocsopScoreSystemId) {
        this.ocsopScoreSystemId = ocsopScoreSystemId;
    }

    public long getOcsopLevelId() {
        return ocsopLevelId;
    }

    public void setOcsopLevelId(long ocsopLevelId) {
        this.ocsopLevelId = ocsopLevelId;
    }
}
