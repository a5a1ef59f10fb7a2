/*
 * Ids of the registered assessment areas (areareg) of an assessment form, shared by the rule,
 * activity and evaluation pages.
 */
package kd.opmc.epa.common.constants;

public interface AssessRuleConstants {

    /** 常规指标区 */
    Long NORM_INDCTR_AREA_PK = 2L;

    /** 加减分项区 */
    Long PLUS_MINUS_AREA_PK = 3L;

    /** 附件区 */
    Long ATTACH_AREA_PK = 4L;

    /** 自定义区 */
    Long CUSTOM_AREA_PK = 6L;
}
