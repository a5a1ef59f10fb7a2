/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Status codes of run roles (pbs_flowrurole.rolestatus).
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import kd.bos.dataentity.resource.ResManager;

public enum FlowRuRoleStatusEnum {
    NOT_ACTIVE("10", "未激活"),
    PENDING("20", "待处理"),
    RUNNING("30", "进行中"),
    FINISHED("40", "已完成"),
    EXPIRED("60", "已失效"),
    RETURNED("80", "已退回");

    private final String code;
    private final String text;

    FlowRuRoleStatusEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return ResManager.loadKDString(text, "FlowRuRoleStatusEnum_" + code, "opmc-pbs-business", new Object[0]);
    }

    public static FlowRuRoleStatusEnum getFlowRuRoleStatusByCode(String code) {
        for (FlowRuRoleStatusEnum item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
