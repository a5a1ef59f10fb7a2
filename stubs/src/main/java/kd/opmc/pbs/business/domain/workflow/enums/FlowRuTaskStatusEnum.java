/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Status codes of run tasks (pbs_flowrutask.taskstatus).
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import kd.bos.dataentity.resource.ResManager;

public enum FlowRuTaskStatusEnum {
    NOT_ACTIVE("10", "未激活"),
    WAITING("20", "待办理"),
    PROCESSING("30", "办理中"),
    PROCESSED("40", "已办理"),
    BE_WAITTING("50", "等待中"),
    EXPIRED("60", "已失效"),
    RETURNED("80", "已退回"),
    PENDING("90", "已挂起");

    private final String code;
    private final String text;

    FlowRuTaskStatusEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return ResManager.loadKDString(text, "FlowRuTaskStatusEnum_" + code, "opmc-pbs-business", new Object[0]);
    }

    public static FlowRuTaskStatusEnum getFlowRuTaskStatusByCode(String code) {
        for (FlowRuTaskStatusEnum item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
