/*
 * What started a performance summary calculation.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum PerfSumTaskTypeEnum {

    /** 汇总组修改 */
    GROUP_MODIFY
}
