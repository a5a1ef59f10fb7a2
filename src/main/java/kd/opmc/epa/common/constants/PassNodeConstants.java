/*
 * Ids of the assessment nodes (assessnode) an activity passes through, as its time plan and
 * evaluation objects carry them.
 */
package kd.opmc.epa.common.constants;

public class PassNodeConstants {

    /** 目标制定 */
    public static final Long SET_INDICATOR = 1L;

    /** 绩效评估 */
    public static final Long EVALUATE_PERF = 4L;

    /** 结果汇总 */
    public static final Long SUMMARY_PERFORMANCE = 5L;

    /** 绩效校准 */
    public static final Long CARLIBRATE_PERFORMANCE = 6L;

    /** 绩效面谈 */
    public static final Long INTERVIEW_PERFORMANCE = 7L;

    /** 结果确认 */
    public static final Long CONFIRM_PERFRESULT = 8L;

    /** 考核完成 */
    public static final Long EVALUATION_COMPLETED = 9L;
}
