/*
 * Limit on the summary score of an assessment form (evasumlimit).
 */
package kd.opmc.epa.common.enums.assessrule;

public enum EvaSumLimit {

    /** 按计分体系限制 */
    SUM_LIMIT("10"),
    /** 指定得分范围 */
    APPOINT_SUM_LIMIT("20"),
    /** 按权重比例限制 */
    WEIGHT_RATIO_LIMIT("30"),
    /** 不做限制 */
    NOT_LIMIT("40");

    private final String value;

    EvaSumLimit(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
