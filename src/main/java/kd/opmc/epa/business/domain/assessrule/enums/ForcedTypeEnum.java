/*
 * How an area's score is forced (forcedtype): the area score is the lower or the upper limit.
 */
package kd.opmc.epa.business.domain.assessrule.enums;

public enum ForcedTypeEnum {
    MIN_LIMIT("10"),
    MAX_LIMIT("20");

    private final String value;

    ForcedTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
