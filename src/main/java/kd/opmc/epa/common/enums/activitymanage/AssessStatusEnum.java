/*
 * Status of an evaluator's task (taskstatus) as the evaluation page shows it, with the colours of
 * its status badge.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum AssessStatusEnum {

    /** 待评估 */
    ASSESS_WAITING("20", "#FF7D00", "#FFF4E5", "#FFC894"),
    /** 评估中 */
    ASSESSING("30", "#276FF5", "#EAF1FE", "#A3C1FA"),
    /** 已评估 */
    ASSESSED("40", "#1BA854", "#E8F6EE", "#A0DCB8"),
    /** 已失效 */
    EXPIRED("60", "#666666", "#F2F2F2", "#CCCCCC"),
    /** 已退回 */
    RETURNED("80", "#FB2323", "#FEE9E9", "#FDA7A7"),
    /** 已挂起 */
    PENDING("90", "#999999", "#F5F5F5", "#D9D9D9");

    private final String code;
    private final String foreColor;
    private final String bgColor;
    private final String borderColor;

    AssessStatusEnum(String code, String foreColor, String bgColor, String borderColor) {
        this.code = code;
        this.foreColor = foreColor;
        this.bgColor = bgColor;
        this.borderColor = borderColor;
    }

    public String getCode() {
        return code;
    }

    public String getForeColor() {
        return foreColor;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getBorderColor() {
        return borderColor;
    }
}
