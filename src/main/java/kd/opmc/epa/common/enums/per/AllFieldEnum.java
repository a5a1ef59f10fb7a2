/*
 * Registered area fields (epa_areafieldreg ids) whose permissions a dynamic permission setting
 * treats specially.
 */
package kd.opmc.epa.common.enums.per;

public enum AllFieldEnum {

    /** 常规指标区-指标名称 */
    NORAML_NAME(1L),
    /** 常规指标区-权重 */
    NORAML_WEIGHT(2L),
    /** 常规指标区-指标分数 */
    NORAML_INDICATOR_SCORE(3L),
    /** 常规指标区-评估类型 */
    NORAML_EVALUATION_TYPE(4L),
    /** 常规指标区-评估方式 */
    NORAML_EVALMODE(5L),
    /** 加减分项区-评估类型 */
    PLUS_MINUS_EVALUATION_TYPE(6L),
    /** 汇总区-绩效得分 */
    SUM_OSE(1539747497394589696L);

    private final long value;

    AllFieldEnum(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
