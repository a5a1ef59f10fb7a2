/*
 * Evaluation way of an assessment form (evalway): by score or by level.
 */
package kd.opmc.epa.common.enums.assessrule;

public enum EvalWayEnum {

    /** 评分 */
    SCORE("10"),
    /** 评等级 */
    LEVEL("20");

    private final String value;

    EvalWayEnum(String value) {
        this.value = value;
    }

    /**
     * 按值取评估方式，未知值返回null
     */
    public static EvalWayEnum getEvalWay(String value) {
        for (EvalWayEnum way : values()) {
            if (way.value.equals(value)) {
                return way;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
