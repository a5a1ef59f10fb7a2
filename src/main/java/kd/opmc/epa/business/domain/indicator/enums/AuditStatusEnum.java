/*
 * Display status of a task at the indicator audit node on the batch pages (indstatus,
 * taskstatus): to do, done, returned and lost.
 */
package kd.opmc.epa.business.domain.indicator.enums;

import kd.bos.dataentity.resource.ResManager;

public enum AuditStatusEnum {

    TO_AUDIT("1", "待审核", "AuditStatusEnum_1"),
    DONE_AUDIT("2", "已审核", "AuditStatusEnum_2"),
    BACK_AUDIT("3", "已退回", "AuditStatusEnum_3"),
    LOSE_AUDIT("4", "已失效", "AuditStatusEnum_4");

    private final String statusCode;
    private final String text;
    private final String resKey;

    AuditStatusEnum(String statusCode, String text, String resKey) {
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
