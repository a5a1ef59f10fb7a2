/*
 * Score control of an area or its indicators under the summation way (areascorectrl, indscorectrl).
 */
package kd.opmc.epa.common.enums.assessrule;

public enum AreaScoreCtrlEnum {

    /** 分数之和等于100 */
    AREA_SCORE_EQ_100("10");

    private final String value;

    AreaScoreCtrlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
