/*
 * Evaluation mode of an area configuration or indicator ("evalmode"): direct scoring or scoring
 * options.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

public enum EvalModeEnum {
    FULL_IN("10"),
    MARK("10"),
    OPTION("20");

    private final String value;

    EvalModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getCode() {
        return value;
    }
}
