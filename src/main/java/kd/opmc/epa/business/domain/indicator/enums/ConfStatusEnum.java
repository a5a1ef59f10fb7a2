/*
 * Display status of a task at the indicator confirmation node on the batch pages (indstatus,
 * taskstatus): to do, done, returned and lost.
 */
package kd.opmc.epa.business.domain.indicator.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ConfStatusEnum {

    TO_CONFIRM("1", "待确认", "ConfStatusEnum_1"),
    DONE_CONFIRM("2", "已确认", "ConfStatusEnum_2"),
    BACK_AUDIT("3", "已退回", "ConfStatusEnum_3"),
    LOSE_CONFIRM("4", "已失效", "ConfStatusEnum_4");

    private final String statusCode;
    private final String text;
    private final String resKey;

    ConfStatusEnum(String statusCode, String text, String resKey) {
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
