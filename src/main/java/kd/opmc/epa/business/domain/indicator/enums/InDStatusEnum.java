/*
 * Display status of a task at the indicator formulation node on the batch pages (indstatus,
 * taskstatus): to do, done, returned and lost.
 */
package kd.opmc.epa.business.domain.indicator.enums;

import kd.bos.dataentity.resource.ResManager;

public enum InDStatusEnum {

    TO_INDICATOR("1", "待制定", "InDStatusEnum_1"),
    DONE_INDICATOR("2", "已制定", "InDStatusEnum_2"),
    BACK_INDICATOR("3", "已退回", "InDStatusEnum_3"),
    LOSE_INDICATOR("4", "已失效", "InDStatusEnum_4");

    private final String statusCode;
    private final String text;
    private final String resKey;

    InDStatusEnum(String statusCode, String text, String resKey) {
        this.statusCode = statusCode;
        this.text = text;
        this.resKey = resKey;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getName() {
        return ResManager.loadKDString(text, resKey, "opmc-epa-business", new Object[0]);
    }
}
