/*
 * Display status of a task at the indicator formulation node on the batch pages (indstatus,
 * taskstatus): to do, done, returned and lost, with the colours of its status badge.
 */
package kd.opmc.epa.business.domain.indicator.enums;

import kd.bos.dataentity.resource.ResManager;

public enum InDStatusEnum {

    TO_INDICATOR("1", "待制定", "InDStatusEnum_1", "#FF7D00", "#FFF4E5", "#FFC894"),
    DONE_INDICATOR("2", "已制定", "InDStatusEnum_2", "#1BA854", "#E8F6EE", "#A0DCB8"),
    BACK_INDICATOR("3", "已退回", "InDStatusEnum_3", "#FB2323", "#FEE9E9", "#FDA7A7"),
    LOSE_INDICATOR("4", "已失效", "InDStatusEnum_4", "#666666", "#F2F2F2", "#CCCCCC");

    private final String statusCode;
    private final String text;
    private final String resKey;
    private final String color;
    private final String bgColor;
    private final String borderColor;

    InDStatusEnum(String statusCode, String text, String resKey, String color, String bgColor, String borderColor) {
        this.statusCode = statusCode;
        this.text = text;
        this.resKey = resKey;
        this.color = color;
        this.bgColor = bgColor;
        this.borderColor = borderColor;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getName() {
        return ResManager.loadKDString(text, resKey, "opmc-epa-business", new Object[0]);
    }

    public String getColor() {
        return color;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getBorderColor() {
        return borderColor;
    }
}
